/*
 * Shows a grid of featured shop items loaded page by page from the shopSeeMore endpoint.
 * newInstance stores the arguments, onCreate turns them into path and queryMap, and fetchAPI sends
 * those two fields with the current offset. Results come back through apiOnSuccess, and
 * populateData turns each item into a FeaturedItemModel row. While the view exists, the fragment
 * listens for ChangeWantStatusEvent so it can update the wanted flag of an item that is already in
 * the list.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.event.ChangeWantStatusEvent;
import jp.lanmezo.coordisnap.event.EventHelper;
import jp.lanmezo.coordisnap.featured_item.FeaturedItemActivity;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.ItemsListResultWithOffset;
import jp.lanmezo.coordisnap.model.data.ShopParam;
import jp.lanmezo.coordisnap.recyclerview.model.FeaturedItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.FeaturedItemViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopFeaturedItemGridFragment extends GridFragment<ItemsListResultWithOffset> {
    public static final String PATH = "PATH";
    public static final String TITLE = "TITLE";
    public static final String QUERY = "QUERY";
    public static final String QUERY_MAP = "QUERY_MAP";
    public static final String SEARCH_OPTION_KEY = "SEARCH_OPTION_KEY";

    /**
     * Request path for shopSeeMore; it is the PATH argument, an empty string when the bundle lacks
     * that key, and stays null when the fragment has no arguments at all.
     */
    String path;
    /**
     * Query parameters sent with every request; it starts as an empty map, so a fragment created
     * without QUERY or QUERY_MAP sends no extra parameters.
     */
    Map<String, String> queryMap = new HashMap<>();

    /**
     * Null arguments are left out of the bundle, so getData treats them as absent; when both query
     * and queryMapString are given, the JSON string wins because getData applies it second.
     */
    public static ShopFeaturedItemGridFragment newInstance(String path, ArrayList<ShopParam> query, String queryMapString) {
        ShopFeaturedItemGridFragment fragment = new ShopFeaturedItemGridFragment();
        Bundle bundle = new Bundle();
        if (path != null) bundle.putString(PATH, path);
        if (query != null) bundle.putParcelableArrayList(QUERY, query);
        if (queryMapString != null) bundle.putString(QUERY_MAP, queryMapString);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are parsed before super.onCreate, so path and queryMap are already set when
        // the base class's creation code runs.
        getData(getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so events arrive only between view creation
        // and view destruction.
        EventHelper.register(this);
    }

    @Override
    public void onDestroyView() {
        EventHelper.unregister(this);
        super.onDestroyView();
    }

    /**
     * Updates only the first FeaturedItemModel whose item id equals event.id and then refreshes
     * the whole adapter; rows of other model types are skipped, later rows with the same id keep
     * their old status, and nothing is redrawn when no row matches.
     */
    public void onEvent(ChangeWantStatusEvent event) {
        for (RecyclerModel item : dataSet) {
            if (item instanceof FeaturedItemModel) {
                if (((FeaturedItemModel) item).itemDetail.id == event.id) {
                    ((FeaturedItemModel) item).itemDetail.wanted = event.status;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * QUERY, a list of key/value ShopParam, is read first; a non-empty QUERY_MAP, which is
     * SearchOption JSON, then replaces that map instead of merging with it. A null bundle leaves
     * both fields at their defaults.
     */
    private void getData(Bundle bundle) {
        if (bundle != null) {
            path = bundle.getString(PATH, "");
            ArrayList<ShopParam> query = bundle.getParcelableArrayList(QUERY);
            if (query != null) {
                queryMap = getQueryMap(query);
            }

            String queryMapString = bundle.getString(QUERY_MAP, "");
            if (StringUtils.isNotEmpty(queryMapString)) {
                queryMap = GsonUtil.fromJSON(queryMapString, SearchOption.class).getParameterMap(true);
            }
        }
    }

    @Override
    protected int getSpanCount() {
        // The column count comes from the grid_num_cols integer resource, so it can differ between
        // resource qualifiers.
        return getActivity().getResources().getInteger(R.integer.grid_num_cols);
    }

    @Override
    protected void fetchAPI(final boolean clearList) {
        // A refresh restarts paging at offset 1; otherwise the current offset is passed unchanged,
        // including 0, unlike the coordinate grids, which turn 0 into null.
        if (clearList) offset = 1;

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .shopSeeMore(path, queryMap, offset,
                        new ApiCallback<ItemsListResultWithOffset>() {
                            @Override
                            public void success(ItemsListResultWithOffset itemsListResultWithOffset, Response response) {
                                apiOnSuccess(itemsListResultWithOffset, clearList);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                apiOnFailure(error);
                            }
                        });
    }

    /**
     * Maps each ShopParam key to its value; a repeated key keeps the last value, e.g.
     * [(a,1),(a,2)] gives {a=2}.
     */
    private Map<String, String> getQueryMap(ArrayList<ShopParam> query) {
        Map<String, String> queryArray = new HashMap<>();
        for (ShopParam item : query) {
            queryArray.put(item.key, item.value);
        }
        return queryArray;
    }

    @Override
    protected void onShowEmptyView() {
        // Passes View.GONE where the watched grids pass a text resource, and adds a button that
        // opens FeaturedItemActivity.
        showEmptyView(R.string.tab_shop_empty_title, View.GONE, R.string.tab_shop_empty_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeaturedItemActivity.startActivity(getActivity());
            }
        });
    }

    @Nullable
    @Override
    protected RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType viewType) {
        // Only the FeaturedItem view type gets a holder and every other type yields null; this
        // class itself adds only FeaturedItemModel rows.
        return (viewType == RecyclerModel.ItemViewType.FeaturedItem) ? FeaturedItemViewHolder.create(parent, this) : null;
    }

    @Override
    protected void populateData(@NonNull ItemsListResultWithOffset data) {
        // A non-empty server message is shown as a short toast before the items are appended.
        showMessage(data.message);
        populateItems(data.items);
    }

    /**
     * Appends to dataSet without clearing it; a null list adds nothing.
     */
    private void populateItems(List<CoordinateItemDetail> items) {
        if (items != null) {
            for (CoordinateItemDetail itemDetail : items) {
                dataSet.add(new FeaturedItemModel(itemDetail));
            }
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean shouldSetData(@NonNull ItemsListResultWithOffset data) {
        // A null or empty item list counts as no data.
        return data.items != null && !data.items.isEmpty();
    }
}
