// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a plain view that reports no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty banner frame. It takes the unit id, size and request the app gives it and never shows
 * an ad: with no child it takes no room in a wrap_content layout. The app sets no ad listener, so
 * there is nobody to tell.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
