/*
 * Shared base for search-result grids. Each subclass supplies the order, the age value and the
 * channel, and this class sends them, along with the stored search option's parameter map, to the
 * conditional list endpoint. The option travels as JSON in the fragment arguments: getBundle
 * writes it and onCreate parses it back.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class SearchCoordinateGridFragment extends CoordinateGridFragment {

    public static final String SEARCH_OPTION = "SEARCH_OPTION";
    /**
     * Parsed once in onCreate from the arguments and used for every request.
     */
    private SearchOption searchOption;

    @Nullable
    protected abstract Integer getAgeSearch();
    @Nullable
    protected abstract String getOrder();
    @Nullable
    protected abstract Integer getChannelId();

    @NonNull
    protected static Bundle getBundle(SearchOption searchOption) {
        final Bundle args = new Bundle();
        // Serialized so the option can be kept in a Bundle as a plain string.
        args.putString(SearchCoordinateGridFragment.SEARCH_OPTION, GsonUtil.toJSON(searchOption));
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        String json = getArguments().getString(SEARCH_OPTION);
        // An empty or missing JSON string leaves the option unset.
        if (StringUtils.isNotEmpty(json)) {
            searchOption = GsonUtil.fromJSON(json, SearchOption.class);
        }
        // The option is set before the parent's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void fetchAPI(final boolean clearList) {
        // The first page is sent with a null offset rather than 0, and later pages send the offset
        // as it stands. The three subclass getters are called again for each request.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .listConditions(offset == 0 ? null : offset, getOrder(), getAgeSearch(), getChannelId(), searchOption.getParameterMap(), new ApiCallback<CoordinateResultWithOffset>() {
                    @Override
                    public void success(CoordinateResultWithOffset coordinateResultWithOffset, Response response) {
                        apiOnSuccess(coordinateResultWithOffset, clearList);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        apiOnFailure(error);
                    }
                });
    }

}
