/*
 * Search-result grid filtered by the channel inside its stored search option, with no age value or
 * sort order.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;

import org.apache.commons.lang3.StringUtils;

public class SearchChannelCoordinateGridFragment extends SearchCoordinateGridFragment {

    public static Fragment newInstance(SearchOption searchOption) {
        final SearchChannelCoordinateGridFragment fragment = new SearchChannelCoordinateGridFragment();
        final Bundle       args     = getBundle(searchOption);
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
    protected Integer getChannelId() {

        // Stays null when the arguments hold no option JSON, when that JSON parses to null, or
        // when the option has no channel.
        Integer channel = null;

        // The JSON is parsed again on each call because the parent's parsed option is private to
        // it.
        final String searchOptionJSON = getArguments().getString(SearchCoordinateGridFragment.SEARCH_OPTION);

        if (!StringUtils.isEmpty(searchOptionJSON)) {
            final SearchOption searchOption = GsonUtil.fromJSON(searchOptionJSON, SearchOption.class);
            if (searchOption != null && searchOption.getChannel() != null) {
                channel = searchOption.getChannel().channel;
            }

        }

        return channel;
    }

    @Override
    @Nullable
    protected String getOrder() {
        return null;
    }

    @Override
    protected void onShowEmptyView() {
        showEmptyView(R.string.empty_coordinate, View.GONE, View.GONE, null);
    }
}
