/*
 * List fragment fed from the /list/new endpoint; it supplies no empty-state view and returns null.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.View;

public class NewCoordinateFragment extends SectionedListViewFragment {

    @Override protected String getUrl() {
        return "/list/new";
    }

    @Override
    protected View getEmptyView() {
        return null;
    }
}
