/*
 * Collection list tab that requests the base collections endpoint plus a fixed favorites path,
 * sending only the paging offset.
 */
package jp.lanmezo.coordisnap.fragment.collection;

import com.loopj.android.http.RequestParams;

public class FavoriteCollectionsFragment extends AbstractCollectionsListFragment {

    @Override
    protected RequestParams getParams() {
        return new RequestParams();
    }

    @Override
    protected String getApiUrl() {
        return super.getApiUrl() + "/my-favorite-list/";
    }
}
