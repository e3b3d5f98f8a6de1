/*
 * A sectioned list fragment whose data URL is supplied through newInstance and returned by getUrl,
 * with no empty-state view.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchNewCoordinateListFragment extends SectionedListViewFragment {

    public static final String NEW_SEARCH_API_URL = "NEW_SEARCH_API_URL";
    private String apiUrl;

    /**
     * Keeps the URL in the arguments Bundle so it survives fragment recreation.
     */
    public static Fragment newInstance(String apiUrl) {
        Fragment f = new SearchNewCoordinateListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NEW_SEARCH_API_URL, apiUrl);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before super builds the content view, so getUrl returns it from then on.
        apiUrl = getArguments().getString(NEW_SEARCH_API_URL);
        return super.onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrl() {
        return apiUrl;
    }

    @Override
    protected View getEmptyView() {
        return null;
    }

}
