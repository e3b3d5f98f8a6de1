// Stand-in for the Five video ad SDK (not served by any registry here): the ad that a listener call is about.
package com.elvovia.ad;

public interface FiveAdInterface {
}
