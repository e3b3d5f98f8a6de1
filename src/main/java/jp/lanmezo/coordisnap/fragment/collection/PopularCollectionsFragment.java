/*
 * Collection list tab that requests the base endpoint with order set to "popular"; paging and
 * display come from the parent class.
 */
package jp.lanmezo.coordisnap.fragment.collection;

import com.loopj.android.http.RequestParams;

public class PopularCollectionsFragment extends AbstractCollectionsListFragment {

    @Override
    protected RequestParams getParams() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("order", "popular");
        return requestParams;
    }
}
