/*
 * The sale tab, which limits /items/for-sale results to items on sale.
 */
package jp.lanmezo.coordisnap.fragment.featured_item;

import android.support.annotation.NonNull;

import com.loopj.android.http.RequestParams;

public class SaleFeaturedItemFragment extends AbstractFeaturedItemFragment {

    @Override
    @NonNull
    protected RequestParams getRequestParams() {
        RequestParams requestParams = new RequestParams();
        // Adds the sale_items_only=1 filter; fetch then adds the offset to this same object.
        requestParams.put("sale_items_only", "1");
        return requestParams;
    }
}
