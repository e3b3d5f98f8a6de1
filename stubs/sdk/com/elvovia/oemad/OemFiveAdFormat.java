// Stand-in for the Five OEM video ad SDK (not served by any registry here): the ad formats (the ones the app and AdSelector name).
package com.elvovia.oemad;

public enum OemFiveAdFormat {
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE,
    BOUNCE,
    W320_H180,
    W300_H250,
    CUSTOM_LAYOUT,
    IN_FEED
}
