/*
 * Search-result grid sorted by the "popular_rate" order, with no age value or channel; the other
 * conditions come from the search option stored in its arguments.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.SearchOption;

public class PopularSearchCoordinateGridFragment extends SearchCoordinateGridFragment {

    /**
     * The option is stored only as JSON in the fragment arguments, which Android keeps when it
     * recreates the fragment.
     */
    public static Fragment newInstance(SearchOption searchOption) {
        final PopularSearchCoordinateGridFragment fragment = new PopularSearchCoordinateGridFragment();
        final Bundle args = getBundle(searchOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    protected Integer getAgeSearch() {

        return null;}


    @Override
    @Nullable
    protected String getOrder() {
        return "popular_rate";
    }

    @Override
    @Nullable
    protected Integer getChannelId() {
        return null;
    }

    @Override
    protected void onShowEmptyView() {
        showEmptyView(R.string.empty_coordinate, View.GONE, View.GONE, null);
    }
}
