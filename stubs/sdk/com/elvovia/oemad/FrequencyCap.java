// Stand-in for the Five OEM video ad SDK (not served by any registry here): the frequency cap AdSelector asks.
package com.elvovia.oemad;

interface FrequencyCap {

    /** The time in milliseconds until which the ad may not be shown again, or null when it is not capped. */
    Long getExpiry(String adId);
}
