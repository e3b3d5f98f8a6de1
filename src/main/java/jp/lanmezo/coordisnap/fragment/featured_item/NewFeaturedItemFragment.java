/*
 * The new items tab, which requests /items/for-sale with only the paging offset and no filter.
 */
package jp.lanmezo.coordisnap.fragment.featured_item;

import android.support.annotation.NonNull;

import com.loopj.android.http.RequestParams;

public class NewFeaturedItemFragment extends AbstractFeaturedItemFragment {

    @Override
    @NonNull
    protected RequestParams getRequestParams() {
        return new RequestParams();
    }

}
