/*
 * Search-result grid that sends no age value, no sort order and no channel, so only the search
 * option stored in its arguments narrows the results.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.SearchOption;

public class NewSearchCoordinateGridFragment extends SearchCoordinateGridFragment {

    /**
     * The option is kept as JSON in the arguments, which the parent class parses back in onCreate.
     */
    public static Fragment newInstance(SearchOption searchOption) {
        final NewSearchCoordinateGridFragment fragment = new NewSearchCoordinateGridFragment();
        final Bundle args = getBundle(searchOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    protected Integer getAgeSearch() {
        return null;
    }

    @Override
    @Nullable
    protected String getOrder() {
        return null;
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
