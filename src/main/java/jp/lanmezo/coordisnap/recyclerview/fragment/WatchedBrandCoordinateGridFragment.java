/*
 * Follower grid for the brand path: its empty view opens the BRAND page of FeaturedUserActivity
 * and labels the button with the popular-brands string instead of the inherited popular-users
 * label.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;

public class WatchedBrandCoordinateGridFragment extends WatchedCoordinateGridFragment {

    @NonNull
    @Override
    protected String getPath() {
        return "brand";
    }

    @Override
    protected FeaturedUserActivity.Page getPage() {
        return FeaturedUserActivity.Page.BRAND;
    }

    @Override
    protected int getSeeUserLabel() {
        return R.string.see_popular_brands;
    }
}
