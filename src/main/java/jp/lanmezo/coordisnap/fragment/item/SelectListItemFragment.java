/*
 * Item grid for choosing the user's own items. Its host activity must be both an
 * ItemSelectActivity and an OnItemClickListener, because onAttach casts it to both and borrows its
 * selectItems list. The content view starts hidden with pull-to-refresh off. When fetching ends,
 * postFetch either reveals it or, if there is no category filter and no items, opens the upload
 * screen at once. An upload returns through onActivityResult, which adds the new item to the
 * selection, notifies the listener and fetches again.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.activity.ItemUpLoadActivity;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;

public class SelectListItemFragment extends ItemListFragment {

    /**
     * The same request code is used by SelectItemAdapter's add cell, so both launches return to
     * onActivityResult here.
     */
    public static final int REQUEST_ITEM_UPLOAD = 100;

    /**
     * 0 means no filter, and it is also a condition for opening the upload screen automatically.
     */
    private int selectCategoryId = 0;
    private View view;
    private OnItemClickListener listener;
    public List<CoordinateItem> selectItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These casts throw ClassCastException unless the host implements OnItemClickListener and
        // is an ItemSelectActivity.
        listener = (OnItemClickListener) activity;
        selectItems = ((ItemSelectActivity) activity).selectItems;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        view = super.onCreateContentView(inflater, container, savedInstanceState);
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        showProgress(true);
        GAHelper.sendScreenNameAndEvent(SelectListItemFragment.this, "select item show");
        // Stays hidden until postFetch or onActivityResult shows it, so an empty grid is not shown
        // before the upload screen opens.
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
    }

    @Override
    protected ListItemAdapter getAdapter(List<CoordinateItem> items) {
        return new SelectItemAdapter(this, items, selectItems, listener);
    }

    @Override
    protected String getApiUrl() {
        return "/items/mine/";
    }

    public void setSelectedCategoryId(int categoryId) {
        this.selectCategoryId = categoryId;
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = super.getParams();

        if (selectCategoryId != 0) {
            // For example, categoryId 3 adds item_main_category_id=3 to the request.
            params.put("item_main_category_id", Integer.toString(selectCategoryId));
        }

        return params;
    }

    @Override
    protected void itemTap(CoordinateItem item) {

        GAHelper.sendScreenNameAndEvent(SelectListItemFragment.this, "select item tap");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Shown for every result, so cancelling the upload still reveals the grid.
        view.setVisibility(View.VISIBLE);

        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_ITEM_UPLOAD) return;

        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return;

        // The uploaded item arrives as JSON under "item_detail" and is added to the selection as a
        // CoordinateItem.
        String jsonString = extras.getString("item_detail");
        if (jsonString != null) {
            CoordinateItemDetail itemDetail =
                GsonUtil.fromJSON(jsonString, CoordinateItemDetail.class);

            selectItems.add(itemDetail);
            listener.OnAddItem(itemDetail);
        }

        // Refetches so the new item appears in the grid; this runs only when the result carried
        // extras.
        fetch(true);
        listener.OnFetchFinish();

    }

    @Override
    protected void postFetch() {

        // Skipped once the fragment is detached, since both branches need the host.
        if (getActivity() == null) return;

        // With no items at all, go straight to the upload screen
        if (selectCategoryId == 0 && items.isEmpty()) {
            ItemUpLoadActivity.startItemUpLoadActivity(this,
                SelectListItemFragment.REQUEST_ITEM_UPLOAD,
                ItemUpLoadActivity.FromWhere.COORDI_COORDI_POST);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void changeData() {

        // Redraws the cells so their check marks match selectItems as it is now.
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the host activity to hear about selection changes and finished fetches.
     */
    public interface OnItemClickListener {

        public void OnAddItem(CoordinateItem coordinateItemDetail);

        public void OnDeleteItem(CoordinateItem coodinateItem);

        public void OnFetchFinish();
    }
}
