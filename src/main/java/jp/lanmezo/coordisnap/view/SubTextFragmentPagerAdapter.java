package jp.lanmezo.coordisnap.view;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A pager adapter whose pages may have a second line under the title; SlidingTabLayout shows it.
 */
public abstract class SubTextFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public SubTextFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * null: the page has no second line.
     */
    public CharSequence getPageSubTitle(int position) {
        return null;
    }
}
