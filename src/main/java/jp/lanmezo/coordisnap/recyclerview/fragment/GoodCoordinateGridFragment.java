/*
 * Coordinate grid for the "my-good" path. Its empty state offers a button that records a GAHelper
 * event and posts a ChangeHomeTabEvent switching home to the popular tab.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.event.ChangeHomeTabEvent;
import jp.lanmezo.coordisnap.event.EventHelper;
import jp.lanmezo.coordisnap.home.HomeTabPage;
import jp.lanmezo.coordisnap.util.GAHelper;

public class GoodCoordinateGridFragment extends SimplePathCoordinateGridFragment {


    @NonNull
    @Override
    protected String getPath() {
        return "my-good";
    }


    @Override
    protected void onShowEmptyView() {

        // The base class calls this when a first load or refresh returns no coordinates, and again
        // when the view is recreated while still empty.
        showEmptyView(R.string.empty_good_list_title, R.string.empty_good_list_text, R.string.see_popular_coordinates, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(GoodCoordinateGridFragment.this, "Suggest Good");
                EventHelper.post(new ChangeHomeTabEvent(new HomeTabPage(HomeTabPage.Type.POPULAR)));
            }
        });
    }
}
