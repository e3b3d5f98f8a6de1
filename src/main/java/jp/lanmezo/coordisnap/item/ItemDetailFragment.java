/*
 * Builds the item detail screen as an inherited grid of coordinates that use the item, with an
 * item header above the grid and a footer below it. The item arrives as JSON in the arguments and
 * is parsed in onCreate. The adapter asks for the header, which is then inflated, filled from the
 * item, and starts a detail request whose reply adds the coordinate count, the tags and the edit
 * button. fetchAPI loads pages of coordinates into the grid. Taps on brand, category, color, tag
 * or similar search open a coordinate search scoped to the item's sub-category. After an edit,
 * onActivityResult forwards the result to the host activity and redraws the header.
 */
package jp.lanmezo.coordisnap.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.squareup.picasso.Callback;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.event.ChangeWantStatusEvent;
import jp.lanmezo.coordisnap.event.EventHelper;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.ItemTag;
import jp.lanmezo.coordisnap.recyclerview.HeaderFooterAdapter;
import jp.lanmezo.coordisnap.recyclerview.fragment.CoordinateGridFragment;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.FlowLayout;
import jp.lanmezo.coordisnap.view.ScreenHelper;
import jp.lanmezo.coordisnap.view.TwoStateButton;
import jp.lanmezo.coordisnap.view.WantButton;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

import retrofit.client.Response;

public class ItemDetailFragment extends CoordinateGridFragment {
	public static final String COORDINATE_ITEM = "coordinate_item";
	/**
	 * Parsed in onCreate and replaced by the edited detail in onActivityResult. Click handlers
	 * read this field when clicked, so searches use the latest edited values.
	 */
	private CoordinateItem item;

	/**
	 * Header views, assigned only in getItemInformationHeader; every method below that touches
	 * them relies on the header having been built first.
	 */
	private ImageView imageView;
	private ImageView imageViewSale;
	private LinearLayout commentLayout;
	private LinearLayout colorLayout;
	private LinearLayout tagLayout;
	private LinearLayout brandLayout;
	private LinearLayout categoryLayout;
	private LinearLayout headerRootView;
	private LinearLayout itemsCoordiLabel;
	private LinearLayout priceLayout;
	private View buyButton;
	private Button editButton;
	private WantButton wantButton;
	/**
	 * Told after a successful edit result; when null, no one is told.
	 */
	private OnEditListener editListener;
	/**
	 * Request code for the edit flow in UpLoadItemActivity, checked in onActivityResult.
	 */
	public static final int REQUEST_CODE_ITEM_EDIT = 100;

	public interface OnEditListener {
		void onEdit();
	}

	public static ItemDetailFragment newInstance(CoordinateItem item) {
		return newInstance(item, false);
	}

	public static ItemDetailFragment newInstance(CoordinateItem item, boolean isShopItem) {
		ItemDetailFragment fragment = new ItemDetailFragment();
		Bundle args = new Bundle();
		// Stored as JSON so the item survives fragment recreation; the shop flag reuses the
		// activity's key.
		args.putString(COORDINATE_ITEM, GsonUtil.toJSON(item));
		args.putBoolean(ItemDetailActivity.IS_SHOP_ITEM, isShopItem);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * When true, selects the shop header (want button and sale badge) and hides the progress bar
	 * at once.
	 */
	boolean isShopItem = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Set before super.onCreate so that item and isShopItem are ready if the inherited
		// onCreate calls back into this class, for example into fetchAPI, which reads item.id.
		item = GsonUtil.fromJSON(getArguments().getString(COORDINATE_ITEM), CoordinateItem.class);
		isShopItem = getArguments().getBoolean(ItemDetailActivity.IS_SHOP_ITEM, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The adapter asks for the header through this listener; each call inflates a new header
		// and sends a new detail request.
		adapter.setHeaderListener(new HeaderFooterAdapter.FooterGenerateListener() {
			@Override
			public View getView(ViewGroup parent) {
				getItemInformationHeader(parent);
				// The response callback writes into header views, so the fetch starts once they
				// exist.
				getItemDetail();
				return headerRootView;
			}
		});
		// The footer holds the similar-item search button.
		adapter.setFooterListener(new HeaderFooterAdapter.FooterGenerateListener() {
			@Override
			public View getView(ViewGroup parent) {
				return getFooterView(parent);
			}
		});
		if (isShopItem) {
			// Shop items skip the inherited progress indicator.
			hideProgressBar();
		}
		return view;
	}

	/**
	 * Inflates one of two header layouts and stores its child views in fields. Both layouts must
	 * contain every id looked up here, because each result is dereferenced here or in
	 * setHeaderLayout.
	 */
	private void getItemInformationHeader(ViewGroup parent) {
		if (isShopItem) {
			headerRootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
					R.layout.item_shop_detail_header, parent, false);

			wantButton = (WantButton) headerRootView.findViewById(R.id.wantButton);
			wantButton.set(item);
			// The send and remove callbacks post the same event with item.id and item.wanted as
			// read at that moment; they differ only in which state change fired them.
			wantButton.setTwoStateListener(new TwoStateButton.TwoStateListener() {
				@Override
				public void onSendState() {
					EventHelper.post(new ChangeWantStatusEvent(item.id, item.wanted));
				}

				@Override
				public void onRemoveState() {
					EventHelper.post(new ChangeWantStatusEvent(item.id, item.wanted));
				}
			});
		} else {
			headerRootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_detail_header,
					parent, false);
		}

		imageView = (ImageView) headerRootView.findViewById(R.id.item_image);
		imageViewSale = (ImageView) headerRootView.findViewById(R.id.sale_image);

		categoryLayout = (LinearLayout) headerRootView.findViewById(R.id.category_layout);
		ViewUtils.addRippleEffectView(categoryLayout);

		brandLayout = (LinearLayout) headerRootView.findViewById(R.id.brand_layout);
		ViewUtils.addRippleEffectView(brandLayout);

		commentLayout = (LinearLayout) headerRootView.findViewById(R.id.comment_layout);
		colorLayout = (LinearLayout) headerRootView.findViewById(R.id.color_layout);
		ViewUtils.addRippleEffectView(colorLayout);

		tagLayout = (LinearLayout) headerRootView.findViewById(R.id.tag_layout);
		// INVISIBLE keeps the row's space until the detail reply arrives; setTags then makes it
		// VISIBLE or GONE.
		tagLayout.setVisibility(View.INVISIBLE);
		editButton = (Button) headerRootView.findViewById(R.id.edit_button);
		itemsCoordiLabel = (LinearLayout) headerRootView.findViewById(R.id.items_coordinates);
		// Shown only when the detail reply reports more than zero coordinates.
		itemsCoordiLabel.setVisibility(View.GONE);

		buyButton = (View) headerRootView.findViewById(R.id.btn_buy);
		// Hidden by default; setHeaderLayout shows it only when the item has a product URL.
		buyButton.setVisibility(View.GONE);

		priceLayout = (LinearLayout) headerRootView.findViewById(R.id.price_layout);

		setHeaderLayout();
	}

	@NonNull
	private LinearLayout getFooterView(ViewGroup parent) {
		LinearLayout footerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.item_detail_footer, parent, false);
		// クリックした時のイベントを登録
		Button similarSearchButton = (Button) footerView.findViewById(R.id.item_similar_search_button);
		// Searches for coordinates with the same sub-category and color as the item, using the raw
		// item.colorId.
		similarSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_SIMILAR_ITEM");
				SearchOption option = new SearchOption();
				// The sub-category is passed as a string, so an id of 12 becomes "12".
				option.setSubCategory(String.valueOf(item.itemSubCategoryId));
				option.setColor(item.colorId);
				pushCoordiSearch(option);
			}
		});

		return footerView;
	}

	public void setEditListener(OnEditListener listener) {
		editListener = listener;
	}

	/**
	 * Fills the header from item. It runs when the header is built and again after an edit
	 * replaces item. The brand, comment and color sections set visibility both ways, so the second
	 * run reflects the new values.
	 */
	private void setHeaderLayout() {

		// 商品の情報を設定する
		// 画像をクリックしたら拡大できるようにする
		if (item.thumbnail != null) {
			if (isShopItem) {
				// Shop items load the large image, with the middle URL as the second source. The
				// sale badge is set only after a successful load; on error it keeps the layout's
				// default.
				ImageLoader.loadImage(getActivity(), imageView, item.thumbnail.large.url, item.thumbnail.middle.url,
						new Callback() {
							@Override
							public void onSuccess() {
								if (item.isOnSale()) {
									imageViewSale.setVisibility(View.VISIBLE);
								} else {
									imageViewSale.setVisibility(View.GONE);
								}
							}

							@Override
							public void onError() {

							}
						});
			} else {
				ImageLoader.loadImage(getActivity(), imageView, item.thumbnail.middle.url);
			}
			// Tapping the image opens the large URL in PhotoViewActivity; its request code 0 is
			// ignored by onActivityResult.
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
			// With no thumbnail, a placeholder is shown and any click listener on the image is
			// removed.
			imageView.setImageResource(R.drawable.nophoto);
			imageView.setOnClickListener(null);
		}

		// brand is dereferenced without a null check; an empty string hides the brand row.
		if (item.brand.length() > 0) {
			brandLayout.setVisibility(View.VISIBLE);
			TextView brandText = (TextView) brandLayout.findViewById(R.id.brand_name);
			// A brand tap searches the same sub-category filtered by brand name.
			brandText.setText(item.brand);
			// クリックした時のイベントを登録
			brandLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_BRAND_TEXT");
					SearchOption option = new SearchOption();
					option.setSubCategory(String.valueOf(item.itemSubCategoryId));
					option.setBrand(item.brand);
					pushCoordiSearch(option);
				}
			});
		} else {
			brandLayout.setVisibility(View.GONE);
		}

		TextView subCategoryName = (TextView) categoryLayout.findViewById(R.id.sub_category_name);
		ItemSubCategory itemSubCategory = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
		// An unknown sub-category id leaves both category names empty, because the main category
		// id then becomes 0.
		String subCategoryText = (itemSubCategory != null) ? itemSubCategory.name : "";
		subCategoryName.setText(subCategoryText);
		// サブカテゴリをクリックした時のイベントを登録
		categoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_SUB_CATEGORY_TEXT");
				SearchOption option = new SearchOption();
				option.setSubCategory(String.valueOf(item.itemSubCategoryId));
				pushCoordiSearch(option);
			}
		});

		// 0 stands in when the sub-category is unknown, and the result of getItemCategory is
		// null-checked before use.
		int mainCategoryId = itemSubCategory != null ? itemSubCategory.itemMainCategoryId : 0;
		ItemCategory itemCategory = PropertiesInfo.getItemCategory(mainCategoryId);
		TextView mainCategoryText = (TextView) categoryLayout.findViewById(R.id.main_category_name);
		String mainCategoryName = (itemCategory != null) ? itemCategory.name : "";
		mainCategoryText.setText(mainCategoryName);

		TextView comment = (TextView) headerRootView.findViewById(R.id.comment);
		// description is dereferenced without a null check; an empty string hides the comment row.
		if (item.description.length() > 0) {
			comment.setText(item.description);
			commentLayout.setVisibility(View.VISIBLE);
		} else {
			commentLayout.setVisibility(View.GONE);
		}

		// An unknown color id hides the color row. A color tap searches with the looked-up
		// color.id.
		final CoordiColor color = PropertiesInfo.getItemColor(item.colorId);
		if (color == null) {
			colorLayout.setVisibility(View.GONE);
		} else {
			colorLayout.setVisibility(View.VISIBLE);
			TextView colorText = (TextView) headerRootView.findViewById(R.id.color);
			ImageView colorImage = (ImageView) headerRootView.findViewById(R.id.color_image);
			colorText.setText(color.name);
			ImageLoader.loadImage(getActivity(), colorImage, color.image);

			colorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GAHelper.sendScreenNameAndEvent(ItemDetailFragment.this, "SEARCH_FROM_COLOR");
					SearchOption option = new SearchOption();
					option.setSubCategory(String.valueOf(item.itemSubCategoryId));
					option.setColor(color.id);
					pushCoordiSearch(option);
				}
			});
		}

		// Without a product URL the buy button is hidden and the price is left as it is.
		if (item.hasProductUrl()) {
			setProductInformation();
		} else {
			buyButton.setVisibility(View.GONE);
		}

	}

	/**
	 * ECサイトへのボタンとか、価格とか、商品説明の設定.
	 */
	private void setProductInformation() {
		// The buy button logs a GA event and an Apsalar event, then opens productUrl in
		// WebViewActivity with the item title.
		buyButton.setVisibility(View.VISIBLE);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// GAへ送信
				GAHelper.sendEvent(
						"EC_ITEM",
						"ITEM_DETAIL",
						item.productUrl
				);
				// Apsalarへ送信
				Apsalar.event("EC遷移");

				WebViewActivity.startActivity(getActivity(), item.productUrl, item.title, true);
			}
		});

		// The price is set only when usualPrice is above zero, prefixed with the yen sign and
		// formatted by TextUtils.
		if (item.usualPrice > 0) {
			priceLayout.setVisibility(View.VISIBLE);

			TextView price = (TextView) priceLayout.findViewById(R.id.price);
			price.setText("¥" + TextUtils.getFormat3SeparatorComma(item.usualPrice));

			String reducedPrice = item.getReducedText();
			// When there is reduced-price text, the usual price is grayed and struck through, and
			// the reduced text is shown beside it.
			if (StringUtils.isNotEmpty(reducedPrice)) {
				price.setTextColor(getResources().getColor(R.color.dark_gray));
				TextView reducedText = (TextView) priceLayout.findViewById(R.id.reduced_price);
				reducedText.setText(reducedPrice);
				TextUtils.setStrike(price);
			}
		}
	}

	private void pushCoordiSearch(SearchOption option) {
		SearchCoordinateActivity.startActivity(getActivity(), option);
	}

	/**
	 * Requests the full detail for item.id. The reply is dropped if it is null or the fragment is
	 * detached, since views and string resources need an attached context.
	 */
	private void getItemDetail() {
		CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);

		api.itemsGet(item.id, new ApiCallback<CoordinateItemDetailWrapper>() {
			@Override
			public void success(CoordinateItemDetailWrapper wrapper, Response response) {
				Context context = getContext();
				if (wrapper == null || context == null) {
					return;
				}
				CoordinateItemDetail itemDetail = wrapper.item;
				if (getActivity() == null) {
					return;
				}
				// コーデ数設定
				if (itemDetail.coordinatesCount > 0) {
					itemsCoordiLabel.setVisibility(View.VISIBLE);
					TextView textView = (TextView) itemsCoordiLabel.findViewById(R.id.coordinate_count);
					textView.setText(context.getString(R.string.coordi_number_label, itemDetail.coordinatesCount));
				}
				// タグ設定
				setTags(itemDetail.itemTags);

				// 編集ボタン設定
				if (LoginUser.isLoginUser(itemDetail.user.userId)) {
					editButton.setVisibility(View.VISIBLE);
					setEditButtonListener(itemDetail);
				}

			}
		});

	}

	/**
	 * Captures the detail so the upload screen opens pre-filled. It is replaced after each edit so
	 * the next edit starts from the saved values.
	 */
	private void setEditButtonListener(final CoordinateItemDetail itemDetail) {
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 再度アイテム登録遷移
				UpLoadItemActivity.startItemUpLoadActivityToEdit(ItemDetailFragment.this, REQUEST_CODE_ITEM_EDIT, itemDetail);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a successful edit result; the extras are assumed present whenever the
		// result is OK.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ITEM_EDIT) {
			Bundle extras = data.getExtras();
			// After a deletion, the data is passed back through the host activity to the screen
			// that opened it, and this screen closes.
			if (extras.getBoolean("item_delete", false)) {
				// アイテムから抹消
				// 前画面に戻す
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			} else {
				// After a save, the updated detail arrives as JSON under "item_detail"; the result
				// is forwarded while this screen stays open.
				String jsonData = extras.getString("item_detail");
				if (jsonData != null) {
					// 再設定
					getActivity().setResult(Activity.RESULT_OK, data);
					if (editListener != null) {
						editListener.onEdit();
					}

					CoordinateItemDetail itemDetailTmp = GsonUtil.fromJSON(jsonData, CoordinateItemDetail.class);
					// Tags and the edit listener come from the new detail first, because
					// setHeaderLayout touches neither of them.
					setTags(itemDetailTmp.itemTags);
					setEditButtonListener(itemDetailTmp);
					// The detail is assigned to the CoordinateItem field, so CoordinateItemDetail
					// has to be a subtype of it. setHeaderLayout then redraws the header from the
					// edited values.
					item = itemDetailTmp;
					setHeaderLayout();
				}
			}
		}
	}

	@Override
	protected void onShowEmptyView() {
		// emptyViewの設定は行わない
	}

	@Override
	protected void fetchAPI(final boolean clearList) {
		CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
		// An offset of 0 is sent as null, so the first page request has no offset. A null result
		// is ignored, and clearList is passed through to apiOnSuccess.
		api.itemsCoordinates(item.id, offset > 0 ? offset : null, new ApiCallback<CoordinateResultWithOffset>() {
			@Override
			public void success(CoordinateResultWithOffset coordinateResult, Response response) {
				if (coordinateResult != null) {
					apiOnSuccess(coordinateResult, clearList);
				}
			}
		});
	}

	private void setTags(final List<ItemTag> itemTags) {
		// Null or empty tags hide the row. Otherwise the chips are rebuilt after removeAllViews,
		// so calling this again after an edit doesn't duplicate them.
		if (itemTags == null || itemTags.isEmpty()) {
			tagLayout.setVisibility(View.GONE);
		} else {
			tagLayout.setVisibility(View.VISIBLE);
			FlowLayout list = (FlowLayout) headerRootView.findViewById(R.id.keywordsList);
			list.removeAllViews();

			for (final ItemTag tag : itemTags) {
				TextView keyword = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.keyword_button, null);
				keyword.setText(tag.tag);
				// Each chip gets a 5dp margin, converted to pixels for the current screen density.
				int margin = ScreenHelper.dpToPx(getActivity(), 5);
				keyword.setLayoutParams(new FlowLayout.LayoutParams(margin, margin));
				keyword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tag tap searches the item's sub-category with the tag text as the
						// query.
						SearchOption option = new SearchOption();
						option.setSubCategory(String.valueOf(item.itemSubCategoryId));
						option.setText(tag.tag);
						pushCoordiSearch(option);
					}
				});
				list.addView(keyword);
			}
		}
	}

}
