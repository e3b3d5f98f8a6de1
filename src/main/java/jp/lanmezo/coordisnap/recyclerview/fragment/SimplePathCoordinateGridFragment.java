/*
 * Base class for coordinate grids that load pages from the list endpoint, using a path that each
 * subclass supplies through getPath. Every fetch sends the current offset and hands the result or
 * the error, together with clearList, to the shared success and failure handlers.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class SimplePathCoordinateGridFragment extends CoordinateGridFragment {

    @Override
    protected void fetchAPI(final boolean clearList) {
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .list(getPath(),
                        offset != 0 ? offset : null,
                        new ApiCallback<CoordinateResultWithOffset>() {
                            @Override
                            public void success(CoordinateResultWithOffset result, Response response) {
                                apiOnSuccess(result, clearList);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                apiOnFailure(error);
                            }
                        });
    }

    /**
     * Marked non-null because the value is passed directly as the request path.
     */
    @NonNull
    protected abstract String getPath();
}
