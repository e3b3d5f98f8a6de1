// Stand-in for the Five video ad SDK (not served by any registry here): the ad formats the app asks for.
package com.elvovia.ad;

public enum FiveAdFormat {
    IN_FEED
}
