/*
 * Shows the logged-in user's own items in a grid so that some of them can be picked, with an
 * optional category filter. In onAttach it takes its click listener and the shared list of chosen
 * items from the hosting activity, so that activity must be an ItemSelectActivity that implements
 * OnItemClickListener. Each fetch asks the API for the user's items from the current offset. When
 * the first unfiltered page comes back empty, the upload screen opens. An item returned from that
 * screen is added to the shared selection and passed to the listener, and then the grid reloads.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.item.OnItemClickListener;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.ItemSelectionViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ItemSelectionGridFragment extends ItemGridFragment {

    /**
     * Request code for the upload screen; onActivityResult reacts only to results that carry it.
     */
    public static final int REQUEST_ITEM_UPLOAD = 100;

    private OnItemClickListener listener;
    /**
     * This is the activity's own list object, so the add in onActivityResult changes the
     * activity's selection, and the view holders read the same list.
     */
    private List<CoordinateItem> selectItems;
    /**
     * Zero means no category filter, and fetchAPI sends it to the API as null.
     */
    private int selectedCategoryId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnItemClickListener) context;
        selectItems = ((ItemSelectActivity)context).selectItems;
    }
    @Override
    protected void fetchAPI(final boolean clearList) {
        // A refresh restarts paging at the first page before the request is made.
        if (clearList) offset = 0;
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .itemsMine(selectedCategoryId == 0 ? null : selectedCategoryId, offset, new ApiCallback<CoordinateItemWrapper>() {
                    @Override
                    public void success(CoordinateItemWrapper coordinateItemWrapper, Response response) {
                        if (getActivity() == null) return; // Called after closing
                        // Only an empty, non-null first page with no category filter opens the
                        // upload screen; an empty page for a chosen category does not.
                        if (offset == 0 && coordinateItemWrapper.items != null && coordinateItemWrapper.items.size() == 0 && selectedCategoryId == 0) {
                            UpLoadItemActivity.startItemUpLoadActivity(ItemSelectionGridFragment.this, REQUEST_ITEM_UPLOAD, UpLoadItemActivity.FromWhere.COORDI_COORDI_POST);
                        }
                        if (clearList) setPosition(0);
                        apiOnSuccess(coordinateItemWrapper, clearList);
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

    @Override
    protected boolean shouldSetData(@NonNull CoordinateItemWrapper result) {
        // A response with a null item list is reported as not to be applied; an empty list still
        // is.
        return result.items != null;
    }

    @Override
    @Nullable
    protected RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType viewType) {
        // Only the Item view type gets a holder, which shares this fragment's listener and
        // selection list; every other type yields null.
        return viewType == RecyclerModel.ItemViewType.Item
                ? ItemSelectionViewHolder.create(parent, this, listener, selectItems) : null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ITEM_UPLOAD:
                    // A cancelled upload, or a result without extras, changes nothing.
                    if (data != null && data.getExtras() != null) {
                        String json = data.getStringExtra("item_detail");
                        if (json != null) {
                            CoordinateItemDetail item = GsonUtil.fromJSON(json, CoordinateItemDetail.class);
                            selectItems.add(item);
                            listener.onAddItem(item);
                        }
                        // The grid reloads and the listener is told whenever extras exist, even if
                        // no item JSON came back.
                        fetch(true);
                        listener.onFetchFinish();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    public void changeData() {
        adapter.notifyDataSetChanged();
    }
    public void setSelectedCategoryId(int id) {
        // Choosing the category already set does nothing; a real change refetches from the start.
        if (selectedCategoryId != id) {
            selectedCategoryId = id; fetch(true);
        }
    }
}
