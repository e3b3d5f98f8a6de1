/*
 * Grid of featured items that loads pages from the itemsForSale API and shows one
 * FeaturedItemModel per item. fetchAPI passes each response to GridFragment's apiOnSuccess or
 * apiOnFailure, which call back into populateData. While its view exists the fragment is
 * registered with EventHelper. Want-status changes posted elsewhere are then written into matching
 * items already in the dataSet.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.event.ChangeWantStatusEvent;
import jp.lanmezo.coordisnap.event.EventHelper;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.ItemsListResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.model.FeaturedItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.FeaturedItemViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeaturedItemGridFragment extends GridFragment<ItemsListResultWithOffset> {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // It is registered here and unregistered in onDestroyView, so events are only handled
        // while the view exists.
        EventHelper.register(this);
    }

    @Override
    public void onDestroyView() {
        EventHelper.unregister(this);
        super.onDestroyView();
    }

    public void onEvent(ChangeWantStatusEvent event) {

        // Only the first model whose item id matches is updated, then the whole adapter is redrawn
        // and the loop stops; items not loaded yet are left alone.
        for (RecyclerModel item : dataSet) {
            if (item instanceof FeaturedItemModel && ((FeaturedItemModel) item).itemDetail.id == event.id) {
                ((FeaturedItemModel) item).itemDetail.wanted = event.status;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    protected String getPath() {
        return "for-sale";
    }


    @Override
    protected int getSpanCount() {
        return getActivity().getResources().getInteger(R.integer.grid_num_cols);
    }

    protected boolean saleOnly() {
        return false;
    }

    @Override
    protected void fetchAPI(final boolean clearList) {

        if (clearList) {
            // A first load or refresh restarts at offset 1, replacing the 0 that onRefresh sets.
            offset = 1;
        }

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .itemsForSale(saleOnly() ? Integer.valueOf(1) : null, offset, new ApiCallback<ItemsListResultWithOffset>() {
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

    @Override
    protected void onShowEmptyView() {

    }


    @Nullable
    @Override
    protected RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType type) {

        if (type == RecyclerModel.ItemViewType.FeaturedItem) {
            return FeaturedItemViewHolder.create(parent, this);

        } else {

            return null;
        }
    }

    @Override
    protected void populateData(@NonNull final ItemsListResultWithOffset result) {

        showMessage(result.message);
        populateItems(result.items);
    }

    private void populateItems(List<CoordinateItemDetail> items) {

        for (CoordinateItemDetail itemDetail : items) {
            dataSet.add(new FeaturedItemModel(itemDetail));
        }
    }


    private void showMessage(final String message) {

        if (message != null && message.length() > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected boolean shouldSetData(@NonNull final ItemsListResultWithOffset result) {
        // Every non-null result goes to setData, so the empty-view branch of apiOnSuccess is never
        // taken. A refresh with no items leaves just the spacer row and any load-more row.
        return true;
    }
}
