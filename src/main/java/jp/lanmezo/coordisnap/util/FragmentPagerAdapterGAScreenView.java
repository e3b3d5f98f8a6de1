/*
 * Base pager adapter that sends a Google Analytics screen view each time the primary page changes.
 * For home feed pages it adds the feed's channel name; subclasses supply the pages.
 */
package jp.lanmezo.coordisnap.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;

public abstract class FragmentPagerAdapterGAScreenView extends FragmentPagerAdapter {

    /**
     * Starts at Integer.MAX_VALUE so the first real position always differs, and the first page
     * shown is reported.
     */
    private int beforePosition = Integer.MAX_VALUE;

    public FragmentPagerAdapterGAScreenView(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The pager calls setPrimaryItem repeatedly for the same page. Comparing with the last
        // reported position sends one view per change.
        if (this.beforePosition != position && object != null) {
            this.beforePosition = position;

            if (object instanceof HomeFeedFragment) {
                GAHelper.sendView("Tab - " + object.getClass().getSimpleName() + " channel - " + ((HomeFeedFragment)object).getGAEventName());
            }
            else {
                GAHelper.sendView("Tab - " + object.getClass().getSimpleName());
            }
        }
    }
}
