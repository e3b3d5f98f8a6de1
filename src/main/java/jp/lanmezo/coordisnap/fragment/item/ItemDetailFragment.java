/*
 * Shows the details of one item: a list header with its image, category, brand, description,
 * color, tags and price, a list of the coordinates that use it, and a footer button for a similar
 * search. The item arrives as JSON in the arguments. onCreateContentView decodes it, fills the
 * header from it, then calls getDetail, whose ItemDetailAPIClient fills in the coordinates, count,
 * tags and the owner's edit button. Further pages of coordinates come through loadMoreIfNecessary,
 * fetch and CoordiListClient; the shared offset and canLoad fields decide when a page may be
 * requested. An edit result comes back through onActivityResult, which either resets the fragment
 * stack to the profile item grid or redraws the header, possibly leaving needsToReloadItemList set
 * for onBackPressed.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.ItemUpLoadActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.ItemTag;
import jp.lanmezo.coordisnap.sectionedlistview.LoadMore;
import jp.lanmezo.coordisnap.sectionedlistview.SectionedListViewAdapter;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.FlowLayout;
import jp.lanmezo.coordisnap.view.ScreenHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ItemDetailFragment extends BaseFragment implements LoadMore {
    /**
     * Bundle key under which newInstance stores the item as JSON and onCreateContentView reads it
     * back.
     */
    public static final String COORDINATE_ITEM = "coordinate_item";

    /**
     * Request code handed to the edit activity; it is the only code onActivityResult acts on.
     */
    public static final int REQUEST_CODE_ITEM_EDIT = 100;

    private SectionedListViewAdapter adapter;
    private ListView listView;
    private LinearLayout headerRootView;
    private LinearLayout tagLayout;
    private LinearLayout categoryLayout;
    private LinearLayout brandLayout;
    private LinearLayout commentLayout;
    private LinearLayout colorLayout;

    private Button editButton;
    private ImageView imageView;

    private CoordinateItem item;
    private LinearLayout itemsCoordiLabel;

    /**
     * Cleared when fetch starts a page request and set again by CoordiListClient on success or
     * failure, so only one page request runs at a time.
     */
    private boolean canLoad = true;
    /**
     * Paging cursor for this item's coordinates: the detail response sets it to 2 or 0, and each
     * page response replaces it with the server's value. loadMoreIfNecessary fetches only while it
     * is above zero, so 0 ends paging.
     */
    private int offset = 0;

    private View buyButton;

    /**
     * Set when an edit succeeded but no OnEditListener was registered; onBackPressed then rebuilds
     * the profile item grid instead of handling back normally.
     */
    private boolean needsToReloadItemList;

    /**
     * The item is serialized into the arguments so the fragment can be rebuilt from its Bundle;
     * edits made later replace the field, not this stored JSON.
     */
    public static ItemDetailFragment newInstance(CoordinateItem item) {
        ItemDetailFragment fragment = new ItemDetailFragment();
        Bundle bundle = new Bundle();

        String itemJson = GsonUtil.toJSON(item);
        bundle.putString(COORDINATE_ITEM, itemJson);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.header_grid_view, null);

        // If parsing yields null, no view fields are bound, no request is made and the bare layout
        // is returned.
        item = GsonUtil.fromJSON(
                getArguments().getString(COORDINATE_ITEM),
                CoordinateItem.class);

        if (item != null) {
            listView = (ListView) view.findViewById(R.id.list_view);

            headerRootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_detail_header, null);
            imageView = (ImageView) headerRootView.findViewById(R.id.item_image);
            categoryLayout = (LinearLayout) headerRootView.findViewById(R.id.category_layout);
            brandLayout = (LinearLayout) headerRootView.findViewById(R.id.brand_layout);
            commentLayout = (LinearLayout) headerRootView.findViewById(R.id.comment_layout);
            colorLayout = (LinearLayout) headerRootView.findViewById(R.id.color_layout);
            tagLayout = (LinearLayout) headerRootView.findViewById(R.id.tag_layout);
            // Tags keep their space but stay hidden until the detail response lets setTags show or
            // collapse them.
            tagLayout.setVisibility(View.INVISIBLE);
            editButton = (Button) headerRootView.findViewById(R.id.edit_button);
            itemsCoordiLabel = (LinearLayout) headerRootView.findViewById(R.id.items_coordinates);
            // Stays hidden unless the detail response reports a coordinate count above zero.
            itemsCoordiLabel.setVisibility(View.GONE);

            buyButton = (LinearLayout) headerRootView.findViewById(R.id.btn_buy);
            buyButton.setVisibility(View.GONE);

            // priceLayout has to be bound before setHeaderLayout, which reaches it through
            // setProductInformation.
            priceLayout = (LinearLayout) headerRootView.findViewById(R.id.price_layout);

            // The header is filled from the argument item right away; tags, count and edit button
            // wait for the detail response.
            setHeaderLayout();

            LinearLayout footerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_detail_footer, null);
            Button similarSearchButton = (Button) footerView.findViewById(R.id.item_similar_search_button);
            similarSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_SIMILAR_ITEM");

                    // Searches coordinates with this item's sub-category and color; item is read
                    // at click time, so after an edit the edited values are used.
                    SearchOption searchOption = new SearchOption();
                    searchOption.setSubCategory(Integer.toString(item.itemSubCategoryId));
                    searchOption.setColor(item.colorId);
                    pushCoordiSearch(searchOption);
                }
            });

            getDetail();

            // Passing false as isSelectable keeps the header and footer rows from acting as list
            // items.
            listView.addHeaderView(headerRootView, null, false);
            listView.addFooterView(footerView, null, false);
        }

        return view;
    }

    /**
     * Notified after a successful edit; when it is null the fragment instead marks
     * needsToReloadItemList.
     */
    private OnEditListener editListener;

    public void setEditListener(OnEditListener editListener) {
        this.editListener = editListener;
    }

    /**
     * Fills the header from the current item. It runs at creation and again after an edit, which
     * is why most rows set both their visible and hidden states.
     */
    private void setHeaderLayout() {
        // With a thumbnail the middle-size image is shown and a tap opens the large URL in
        // PhotoViewActivity; without one a placeholder is shown and any old tap listener is
        // removed.
        if (item.thumbnail != null) {
            ImageLoader.loadImage(getActivity(), imageView, item.thumbnail.middle.url);
            Dimmer.setDimmer(imageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "gestureimage_item");
                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    intent.putExtra("url", item.thumbnail.large.url);
                    startActivityForResult(intent, 0);
                }
            });
        } else {
            imageView.setImageResource(R.drawable.nophoto);
            imageView.setOnClickListener(null);
        }

        // ブランドを表示
        if (item.brand.length() > 0) {
            brandLayout.setVisibility(View.VISIBLE);
            TextView brandTextView = (TextView) brandLayout.findViewById(R.id.brand_name);
            brandTextView.setText(item.brand);
            brandLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_BRAND_TEXT");

                    SearchOption searchOption = new SearchOption();
                    searchOption.setSubCategory(Integer.toString(item.itemSubCategoryId));
                    searchOption.setBrand(item.brand);
                    pushCoordiSearch(searchOption);
                }
            });
        } else {
            brandLayout.setVisibility(View.GONE);
        }

        TextView categoryName = (TextView) categoryLayout.findViewById(R.id.sub_category_name);
        categoryName.setText(item.getItemSubCategoryName());
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_SUB_CATEGORY_TEXT");

                SearchOption searchOption = new SearchOption();
                searchOption.setSubCategory(Integer.toString(item.itemSubCategoryId));
                pushCoordiSearch(searchOption);
            }
        });
        // The main category is found through the sub-category's main-category id. An unknown
        // sub-category falls back to id 0, and if no category matches, the label is blank.
        ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
        TextView mainCategoryName = (TextView) categoryLayout.findViewById(R.id.main_category_name);
        int mainCategoryId = 0;
        if (subCategory != null) { mainCategoryId = subCategory.itemMainCategoryId; }
        ItemCategory mainCategory = PropertiesInfo.getItemCategory(mainCategoryId);
        mainCategoryName.setText(mainCategory != null ? mainCategory.name : "");

        TextView comment = (TextView) headerRootView.findViewById(R.id.comment);
        if (item.description.length() > 0) {
            comment.setText(item.description);
            commentLayout.setVisibility(View.VISIBLE);
        } else {
            commentLayout.setVisibility(View.GONE);
        }

        // 色を表示
        final CoordiColor color = PropertiesInfo.getItemColor(item.colorId);
        if (color == null) {
            colorLayout.setVisibility(View.GONE);
        } else {
            colorLayout.setVisibility(View.VISIBLE);
            TextView colorTextView = (TextView) headerRootView.findViewById(R.id.color);
            ImageView colorImage = (ImageView) headerRootView.findViewById(R.id.color_image);
            colorTextView.setText(color.name);
            ImageLoader.loadImage(getActivity(), colorImage, color.image);
            colorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_COLOR");

                    SearchOption searchOption = new SearchOption();
                    searchOption.setSubCategory(Integer.toString(item.itemSubCategoryId));
                    searchOption.setColor(color.id);
                    pushCoordiSearch(searchOption);
                }
            });
        }

        if (item.hasProductUrl()) {
            setProductInformation();
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }

    private LinearLayout priceLayout;

    /**
     * Shows the buy button, which logs two events and then pushes a WebViewFragment for
     * productUrl. The price row is filled only when usualPrice is above zero.
     */
    private void setProductInformation() {
        buyButton.setVisibility(View.VISIBLE);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("coordinate detail item cell", "open production url", item.productUrl);
                Apsalar.event("EC遷移");
                getFragmentStack().push(WebViewFragment.newInstance(item.productUrl));
            }
        });

        if (item.usualPrice > 0) {
            priceLayout.setVisibility(View.VISIBLE);

            TextView price = (TextView) priceLayout.findViewById(R.id.price);
            price.setText("¥" + TextUtils.getFormat3SeparatorComma(item.usualPrice));

            String reducedText = item.getReducedText();
            // When reduced-price text exists, the usual price is greyed and struck through, and
            // the reduced text is shown next to it.
            if (StringUtils.isNotEmpty(reducedText)) {
                price.setTextColor(getResources().getColor(R.color.dark_gray));
                TextView reducedPrice = (TextView) priceLayout.findViewById(R.id.reduced_price);
                reducedPrice.setText(reducedText);
                TextUtils.setStrike(price);
            }
        }
    }

    private void pushCoordiSearch(SearchOption searchOption) {
        Fragment fragment = SearchCoordiResultFragment.newInstance(searchOption);
        getFragmentStack().push(fragment);
    }

    /**
     * Requests the full detail by id, for example "/items/get/42" for id 42. The response is
     * parsed as CoordinateItemDetailWrapper and handled by ItemDetailAPIClient.onSuccess.
     */
    private void getDetail() {
        final ItemDetailAPIClient client = new ItemDetailAPIClient();

        client.get("/items/get/" + Long.toString(item.id), CoordinateItemDetailWrapper.class);
    }

    @Override
    protected void removeListenersAndAdapters(View view) { }

    /**
     * The given detail is captured for the edit screen; it is rebound after each edit so the next
     * edit starts from the latest data.
     */
    private void setEditButtonListener(final CoordinateItemDetail itemDetail) {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemUpLoadActivity.startItemUpLoadActivityToEdit(ItemDetailFragment.this, REQUEST_CODE_ITEM_EDIT, itemDetail);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is the item's own title if set, else its sub-category name; if neither exists,
        // the action bar title is left as it was.
        if (StringUtils.isNotEmpty(item.title)) {
            ActionBarViewHelper.setTitle(this, item.title);
        } else {
            ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
            if (subCategory != null) {
                ActionBarViewHelper.setTitle(this, subCategory.name);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and so is any request code other than
        // REQUEST_CODE_ITEM_EDIT, such as the 0 used for the photo viewer.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_ITEM_EDIT:
                Bundle bundle = data.getExtras();

                boolean deleted = bundle.getBoolean("item_delete", false);
                if (deleted) {
                    reloadItemList();
                } else {
                    String json = bundle.getString("item_detail");
                    // Without an "item_detail" extra nothing on screen is updated.
                    if (json == null) break;

                    if (editListener != null) {
                        editListener.onEdit();
                    } else {
                        needsToReloadItemList = true;
                    }

                    CoordinateItemDetail itemDetailTmp = GsonUtil.fromJSON(json, CoordinateItemDetail.class);
                    setTags(itemDetailTmp.itemTags);
                    setEditButtonListener(itemDetailTmp);
                    // CoordinateItemDetail is assignable to the CoordinateItem field, so the
                    // edited detail becomes the item, and setHeaderLayout then redraws every row
                    // from it.
                    item = itemDetailTmp;
                    setHeaderLayout();
                }
                break;
        }
    }

    /**
     * Empties the whole fragment stack and pushes the logged-in user's profile with the item grid
     * tab selected.
     */
    private void reloadItemList() {
        FragmentStack stack = getFragmentStack();
        stack.popAll();
        stack.push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.ITEM, LoginUser.getUserInfo()));
    }


    /**
     * Shape of the detail response: its item field carries the CoordinateItemDetail.
     */
    private class CoordinateItemDetailWrapper extends JSONObject {
        public CoordinateItemDetail item;
    }

    private class ItemDetailAPIClient extends APITypedClient<ItemDetailFragment.CoordinateItemDetailWrapper> {
        ItemDetailAPIClient() {
            super(ItemDetailFragment.this);
        }

        @Override
        protected void onSuccess(CoordinateItemDetailWrapper result) {
            if (result != null) {
                CoordinateItemDetail itemDetail = result.item;

                // The first batch replaces any list content (clearList is true).
                if (itemDetail.coordinates != null) {
                    prepareAdapter(itemDetail.coordinates, true);

                    // If the total count exceeds the batch, for example 30 against 10 returned,
                    // offset becomes 2 and paging is enabled; otherwise 0 disables it.
                    if (itemDetail.coordinatesCount > itemDetail.coordinates.size()) {
                        offset = 2;
                    } else {
                        offset = 0;
                    }
                }

                if (itemDetail.coordinatesCount > 0) {
                    itemsCoordiLabel.setVisibility(View.VISIBLE);
                    TextView countText = (TextView) itemsCoordiLabel.findViewById(R.id.coordinate_count);
                    countText.setText(getActivity().getString(R.string.coordi_number_label, itemDetail.coordinatesCount));
                }

                setTags(itemDetail.itemTags);

                // The edit button is shown and bound only when the logged-in user owns the item.
                if (LoginUser.isLoginUser(itemDetail.user.userId)) {
                    editButton.setVisibility(View.VISIBLE);
                    setEditButtonListener(itemDetail);
                }

                ItemDetailFragment.this.showProgress(false);
                // Clears the inherited showProgress flag as well as hiding the indicator.
                ItemDetailFragment.this.showProgress = false;
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }

    }

    /**
     * Loads a further page of coordinates; clearList is passed to the adapter, and fetch from
     * loadMoreIfNecessary uses false.
     */
    private class CoordiListClient extends APITypedClient<CoordinateResultWithOffset> {
        private final boolean clearList;

        public CoordiListClient(boolean clearList) {
            super(ItemDetailFragment.this);
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(CoordinateResultWithOffset result) {
            // canLoad is restored before the result is checked, so a null result still allows a
            // later request.
            canLoad = true;

            if (result != null) {
                offset = result.offset;

                if (result.coordinates != null) {
                    prepareAdapter(result.coordinates, clearList);
                }
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            canLoad = true;
        }
    }

    /**
     * Does nothing while a request is running. With offset 2 and id 42 it requests
     * "/items/coordinates/42" with offset=2; a zero offset sends no parameters.
     */
    protected void fetch(boolean clearList) {
        if (canLoad) {
            canLoad = false;

            RequestParams params = offset > 0 ? new RequestParams("offset", offset) : null;
            new CoordiListClient(clearList).get("/items/coordinates/" + item.id, params, CoordinateResultWithOffset.class);
        }
    }

    @Override
    public void loadMoreIfNecessary() {
        if (offset > 0) {
            fetch(false);
        }
    }

    /**
     * Skipped once the fragment is detached. The adapter is created on the first data and attached
     * to the list then; later calls reuse it.
     */
    private void prepareAdapter(List<Coordinate> coordinates, boolean clearList) {
        if (getActivity() == null) { return; }
        if (adapter == null) {
            adapter = new SectionedListViewAdapter(this, this, false);
            listView.setAdapter(adapter);
        }
        adapter.setData(coordinates, clearList, null, null);
    }

    public interface OnEditListener {
        public void onEdit();
    }

    /**
     * Rebuilds the tag buttons on each call; removeAllViews keeps a second call after an edit from
     * duplicating them. Each tag searches by sub-category and tag text, and a null or empty list
     * hides the section.
     */
    private void setTags(List<ItemTag> itemTags) {
        if (itemTags != null && !itemTags.isEmpty()) {
            tagLayout.setVisibility(View.VISIBLE);
            FlowLayout list = (FlowLayout)headerRootView.findViewById(R.id.keywordsList);
            list.removeAllViews();
            for (final ItemTag tag : itemTags) {
                TextView keyword = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.keyword_button, null);
                keyword.setText(tag.tag);
                // 5 dp is converted to pixels and used for both spacing values of each tag.
                int space = ScreenHelper.dpToPx(getActivity(), 5);
                keyword.setLayoutParams(new FlowLayout.LayoutParams(space, space));
                keyword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchOption searchOption = new SearchOption();
                        searchOption.setSubCategory(Integer.toString(item.itemSubCategoryId));
                        searchOption.setText(tag.tag);
                        pushCoordiSearch(searchOption);
                    }
                });
                list.addView(keyword);
            }
        } else {
            tagLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // Back is consumed here while a reload is pending, so the user lands on the rebuilt
        // profile item grid.
        if (needsToReloadItemList) {
            reloadItemList();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }
}
