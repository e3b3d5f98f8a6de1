/*
 * Requests the collectionsMyFavoriteList endpoint, passing a null offset for the first page so no
 * offset is sent, and the positive offset for later pages.
 */
package jp.lanmezo.coordisnap.collection;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;

public class FavoriteCollectionsFragment extends AbstractCollectionsListFragment {

    @Override
    protected void fetchApi(int offset, ApiCallback callback) {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        api.collectionsMyFavoriteList(offset > 0 ? offset : null, callback);
    }
}
