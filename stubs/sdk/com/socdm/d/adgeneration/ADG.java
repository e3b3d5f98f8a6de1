// Stand-in for the AdGeneration SDK (not served by any registry here): a plain view that shows no ad.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty ad frame. It takes the location id and frame size the app gives it and never shows an
 * ad: with no child it takes no room in a wrap_content layout. The app sets no ad listener, so
 * there is nobody to tell.
 */
public class ADG extends FrameLayout {

    /** The frame sizes the app asks for. */
    public enum AdFrameSize {
        LARGE,
        RECT
    }

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
    }
}
