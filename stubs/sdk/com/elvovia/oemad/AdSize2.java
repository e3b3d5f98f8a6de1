// Stand-in for the Five OEM video ad SDK (not served by any registry here): the size of an ad's video, as AdSelector reads it.
package com.elvovia.oemad;

class AdSize2 {

    /** The size classes an ad's video falls in. */
    enum AdSizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }

    AdSizeType type;
    int width;
    int height;

    /** Whether the video is wider than it is tall. */
    boolean isLandscape() {
        return width > height;
    }
}
