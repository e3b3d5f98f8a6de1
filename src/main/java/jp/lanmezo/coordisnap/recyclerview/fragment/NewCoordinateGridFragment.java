/*
 * Grid of outfits from the "new" path; when empty it shows one message and hides both other
 * empty-view parts.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;
import android.view.View;

import jp.lanmezo.coordisnap.R;

public class NewCoordinateGridFragment extends SimplePathCoordinateGridFragment {
    @Override
    @NonNull
    protected String getPath() {
        return "new";
    }

    @Override
    protected void onShowEmptyView() {
        showEmptyView(R.string.empty_coordinate, View.GONE, View.GONE, null);
    }
}
