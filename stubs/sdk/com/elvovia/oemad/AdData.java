// Stand-in for the Five OEM video ad SDK (not served by any registry here): a cached ad, with the fields AdSelector reads.
package com.elvovia.oemad;

import java.util.Set;

/** A cached ad. Nothing in the stand-ins caches ads; the fields are filled by whoever makes one. */
class AdData {

    /** The ad's id, the key of the frequency cap. */
    String id;
    /** The creatives per format; a format whose creative is null cannot be shown. */
    Creatives creatives;
    boolean disabled;
    /** Time in milliseconds after which the ad is stale. */
    long expiresAt;
    /** A package name (String) or a rule ({"op": "n"|"a"|"o", "v": [...]} as a JSONObject); null for every device. */
    Object targeting;
    /** Slots the ad must not go to, or null. */
    Set<String> excludedSlotIds;
    /** The only slots the ad may go to, or null for any. */
    Set<String> includedSlotIds;
    /** The size of the ad's video. */
    AdSize2 size;
    /** Whether the ad's media is in the cache. */
    boolean loaded;

    boolean isLoaded() {
        return loaded;
    }

    /** The creatives of one ad, one per format. */
    static class Creatives {
        Creative interstitialPortrait;
        Creative interstitialLandscape;
        Creative bounce;
        Creative w320H180;
        Creative w300H250;
        Creative customLayout;
        Creative inFeed;
    }

    /** One creative; landscapeLayout is its layout for a landscape video, or null. */
    static class Creative {
        Object landscapeLayout;
    }
}
