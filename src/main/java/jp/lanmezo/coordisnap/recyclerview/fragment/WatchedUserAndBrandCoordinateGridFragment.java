/*
 * Follower grid that passes an empty path to listFollower; its empty view opens the POPULAR page
 * and keeps the inherited popular-users label.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;

import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;

public class WatchedUserAndBrandCoordinateGridFragment extends WatchedCoordinateGridFragment {

    @NonNull
    @Override
    protected String getPath() {
        return "";
    }

    @Override
    protected FeaturedUserActivity.Page getPage() {
        return FeaturedUserActivity.Page.POPULAR;
    }
}
