// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the banner sizes the app picks from.
package com.google.android.gms.ads;

/** A banner size in density-independent pixels. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
