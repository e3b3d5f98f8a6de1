/*
 * Builds a shop-item search form in which every filter (keyword, category, color, brand, sale,
 * sort order, price) writes into one SearchOption held by the fragment. Most filter changes call
 * startSearchCount, which asks the CoordiSnap API how many items match; when the answer arrives,
 * the count is shown and the search button is enabled only if it is above zero. Brand, category
 * and color are chosen in other activities started for a result, and onActivityResult copies their
 * answer into the option and the labels. The option travels as JSON: newInstance puts it in the
 * arguments, onSaveInstanceState writes it back, and onCreateView restores it before wiring the
 * views. Pressing search with a positive count reads the price fields and opens the result list.
 */
package jp.lanmezo.coordisnap.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CountWrapper;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;

import retrofit.client.Response;

public class SearchShopItemFragment extends Fragment {
	private ViewGroup rootView;
	/**
	 * Request codes for the three picker activities; onActivityResult switches on them to know
	 * which filter the returned Intent fills.
	 */
	private static final int REQUEST_BRAND = 200;
	private static final int REQUEST_CATEGORY = 300;
	private static final int REQUEST_COLOR = 400;
	/**
	 * Bundle key used both for the arguments from newInstance and for the saved instance state, so
	 * one restore path reads either.
	 */
	public static final String SEARCH_OPTION = "SEARCH_OPTION";
	
	// search box
	private AutoCompleteTextView searchTextView;
	/**
	 * Price fields are not mirrored into option as the user types; only search() copies them.
	 */
	private EditText etPriceFrom;
	private EditText etPriceTo;
	private Switch switchSale;
	/**
	 * Remove buttons for the three picker filters. Their enabled state doubles as the marker that
	 * the filter is set, which the surrounding row layouts check to decide between clearing and
	 * opening the picker.
	 */
	private Button categoryButton, colorButton, brandButton;
	private Button searchButton;
	
	// count info
	private ProgressBar loadingImage;
	private TextView infoText;
	
	/**
	 * Shared search state read and written by every listener. Starts empty and is replaced only
	 * when a non-null option is decoded in setInitialSearchQuery.
	 */
	private SearchOption option = new SearchOption();
	/**
	 * Current category choice, handed back to the category picker so it can show it. Null when no
	 * category is chosen or after the remove button clears it.
	 */
	private SelectCategoryInfo categoryInfo;
	/**
	 * Last count returned by the API. It gates the search button click and is forced to 0 when the
	 * option has no query.
	 */
	private int currentSearchCount = 0;
	
	public static SearchShopItemFragment newInstance(SearchOption option) {
	    
		// The option is stored as a JSON string via GsonUtil, the same form that
		// setInitialSearchQuery decodes.
		SearchShopItemFragment fragment = new SearchShopItemFragment();
	    Bundle b = new Bundle();
	    b.putString(SEARCH_OPTION , GsonUtil.toJSON(option));
	    fragment.setArguments(b);
	    return fragment;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//画面回転時に再表示しないように変更
		setRetainInstance(true);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.search_item_shop, container, false);
		
		// Order matters: option must be restored first because setSearchContent reads it to refill
		// labels and fields. setSearchText must run before setSearchContent, which writes the
		// restored keyword into searchTextView.
		setInitialSearchQuery(savedInstanceState);
		setSearchText();
		setSearchContent();
		
		return rootView;
	}

	private void setInitialSearchQuery(Bundle initialSearchQuery) {
		
		// create from saved instance state, otherwise from arguments
		Bundle b = null;
		// Saved state takes priority over the arguments, so edits made after creation survive
		// recreation. If neither bundle yields an option, the default empty one stays.
		if (initialSearchQuery != null) {
			b = initialSearchQuery;
		} else {
			b = getArguments();
		}
		if (b != null) {
			SearchOption searchQuery = GsonUtil.fromJSON(b.getString(SEARCH_OPTION), SearchOption.class); 
			if (searchQuery != null) {
				option = searchQuery;
			}
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SEARCH_OPTION, GsonUtil.toJSON(option));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recounts on every resume, for example after coming back from the result list, so the
		// shown count follows the current option.
		startSearchCount();
	}
	
	private void keyboardUp() {
		// Hides the soft keyboard for the search box's window. HIDE_NOT_ALWAYS leaves it open if
		// it was shown with SHOW_FORCED.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * サーチキーワード
	 */
	private void setSearchText() {
		
		searchTextView = (AutoCompleteTextView) rootView.findViewById(R.id.searchText);
		searchTextView.setVisibility(View.VISIBLE);

		// Suggestions come from the saved "search_word_list" preference, read once when the view
		// is created.
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
				PreferencesUtils.getSearchList("search_word_list").toArray(new String[0]));
		searchTextView.setAdapter(adapter);
		// A threshold of 1 makes suggestions appear after the first typed character.
		searchTextView.setThreshold(1);

		//Enterキーを押したときの動作を設定
		searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//アクションがSEARCHか、もしくはEnterキーが押されたときのみ処理する
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					// The keyword is committed to option only here, on a suggestion pick or on the
					// search button; plain typing does not change the count.
					option.setText(searchTextView.getText().toString());
					startSearchCount();
					keyboardUp();
					GAHelper.sendEvent("searchKeyDown", option.getPopularUrl());
				}
				// Returning false lets the editor's default handling of the action still run.
				return false;
			}
		});
		
		searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int i, long l) {
				// By the time this fires the text view already holds the picked suggestion, so
				// reading it gives the chosen word.
				option.setText( searchTextView.getText().toString() );
				GAHelper.sendEvent("searchKeyDown", option.getPopularUrl());
				startSearchCount();
				keyboardUp();
			}
		});
		
		searchTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the box shows the whole suggestion list, without waiting for typed
				// input.
				searchTextView.showDropDown();
			}
		});
		
		searchButton = (Button) rootView.findViewById(R.id.searchButton);
		// Stays disabled until setInfoText receives a positive count.
		searchButton.setEnabled(false);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is copied without a recount, so the gate below uses the count from the
				// last committed query.
				option.setText( searchTextView.getText().toString() );
				
				if (currentSearchCount > 0) {
					search();
				}
				
				GAHelper.sendEvent("OnClickSearchButton", option.getPopularUrl());
			}
		});
	}

	/**
	 * 検索をかける
	 * Price検索内容は変更をSEARCH時チェック
	 */
	private void search() {
		//価格を設定
		int price;
		// Prices are read only here, when searching, so editing a price field does not refresh the
		// count. An empty field clears the price in option to 0, the no-price value.
		if (!etPriceFrom.getText().toString().isEmpty()) {
        	// Example: "5000" in the from field sets priceFrom to 5000 before the result screen
        	// opens.
        	price = Integer.parseInt( etPriceFrom.getText().toString() );
        	option.setPriceFrom(price);
	    } else {
	    	option.setPriceFrom(0);
	    }
	
	    if (!etPriceTo.getText().toString().isEmpty()) {
	    	price = Integer.parseInt( etPriceTo.getText().toString() );
	    	option.setPriceTo(price);
	    } else {
	    	option.setPriceTo(0);
	    }
	    
	    keyboardUp();
        // Runs only after both prices are written, so the result activity receives the complete
        // option.
        searchStart();
	}
	
	protected void searchStart() {
		// Hands the whole option to ShopFeaturedItemActivity under the "search" tag, with the
		// search title as the screen title.
		ShopFeaturedItemActivity.startActivity(getActivity(), 
				getString(R.string.search_item_title),
				"search", option);
		
	}

	/**
	 * サーチコンテンツ
	 */
	private void setSearchContent() {
		
		loadingImage = (ProgressBar) rootView.findViewById(R.id.loading_image);
		infoText = (TextView) rootView.findViewById(R.id.searchInfo);
		etPriceFrom = (EditText) rootView.findViewById(R.id.searchPriceFrom);
		etPriceTo = (EditText) rootView.findViewById(R.id.searchPriceTo);
		switchSale = (Switch)rootView.findViewById(R.id.searchSaleSwitch);
		
		switchSale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Applies immediately. setChecked during the restore below also fires this when
				// the switch changes state, starting a count.
				option.setOnSale(b);
				startSearchCount();
				keyboardUp();
			}
		});
		
		//ブランド選択
		final LinearLayout brandRow = (LinearLayout) rootView.findViewById(R.id.searchBrand);
		brandRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchBrandActivity.startSearchBrandActivity(SearchShopItemFragment.this, REQUEST_BRAND, true);
			}
		});
		
		final LinearLayout categoryRow = (LinearLayout) rootView.findViewById(R.id.searchItemCategory);
		categoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing categoryInfo lets the picker start from the current choice; it is null
				// when nothing is chosen.
				SelectCategoryActivity.startChooseCategoryActivity(SearchShopItemFragment.this, REQUEST_CATEGORY, true, categoryInfo);
			}
		});

		final LinearLayout colorRow = (LinearLayout) rootView.findViewById(R.id.searchItemColor);
		colorRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current color id goes to the picker; 0 means no color is set.
				CoordiColorPickerActivity.startCoordiColorPickerActivity(SearchShopItemFragment.this, REQUEST_COLOR, option.getColor());
			}
		});
		
		final TextView category = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
		final LinearLayout categoryRemoveLayout = (LinearLayout) rootView.findViewById(R.id.categoryRemoveButton);
		categoryButton = (Button)categoryRemoveLayout.findViewById(R.id.remove_button);
		// The same area either clears the filter or opens the picker, depending on whether the
		// remove button is enabled. The color and brand rows below follow the same pattern.
		categoryRemoveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (categoryButton.isEnabled()) {
					categoryButton.performClick();
				} else {
					categoryRow.performClick();
				}
			}
		});
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryButton.setEnabled(false);
				category.setText("");
				// Both ids are cleared because setCategoryInfoToOption may have set either one.
				option.setMainCategory("");
				option.setSubCategory("");
				categoryInfo = null;
				startSearchCount();
			}
		});
		
		final TextView color = (TextView) rootView.findViewById(R.id.searchItemColorText);
		final LinearLayout colorRemoveLayout = (LinearLayout) rootView.findViewById(R.id.colorRemoveButton);
		colorButton = (Button)colorRemoveLayout.findViewById(R.id.remove_button);
		colorRemoveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (colorButton.isEnabled()) {
					colorButton.performClick();
				} else {
					colorRow.performClick();
				}
			}
		});
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color.setText("");
				// 0 is the no-color value, matching the getColor() != 0 check used on restore.
				option.setColor(0);
				colorButton.setEnabled(false);
				startSearchCount();
			}
		});
		
		final TextView brand = (TextView) rootView.findViewById(R.id.searchBrandText);
		final LinearLayout brandRemoveLayout = (LinearLayout) rootView.findViewById(R.id.brandRemoveButton);
		brandButton = (Button) brandRemoveLayout.findViewById(R.id.remove_button);
		brandRemoveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (brandButton.isEnabled()) {
					brandButton.performClick();
				} else {
					brandRow.performClick();
				}
			}
		});
		brandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brand.setText("");
				option.setBrand("");
				brandButton.setEnabled(false);
				startSearchCount();
			}
		});
		
		// Sets the order label before the restore block so the label reflects the restored option
		// too.
		setOrderLayout();
		
		// restore checked view
		if (option.hasQuery()) {
			// text
			searchTextView.setText(option.getText());
			
			// category
			if (!option.getMainCategory().equals("")) {
				ItemCategory setMainCategory = PropertiesInfo.getItemCategory(Integer.parseInt(option.getMainCategory()));
				categoryInfo = new SelectCategoryInfo(setMainCategory, null);
				category.setText(setMainCategory.name);
				categoryButton.setEnabled(true);
			} else if (!option.getSubCategory().equals("")) {
				ItemSubCategory setSubCategory = PropertiesInfo.getItemSubCategory(Integer.parseInt(option.getSubCategory()));
				categoryInfo = new SelectCategoryInfo(null, setSubCategory);
				category.setText(setSubCategory.name);
				categoryButton.setEnabled(true);
			}
			
			// color
			if (option.getColor() != 0) {
				// An id that PropertiesInfo does not know leaves the label empty and the remove
				// button disabled.
				if (PropertiesInfo.getItemColor(option.getColor()) != null) {
					color.setText(PropertiesInfo.getItemColor(option.getColor()).name);
					colorButton.setEnabled(true);
				}
			}
			
			// brand
			if (!option.getBrand().equals("")) {
				brand.setText(option.getBrand());
				brandButton.setEnabled(true);
			}
			
			switchSale.setChecked(option.isOnsale());
			
			// price
			if (option.getPriceFrom() > 0) {
				etPriceFrom.setText(Integer.toString(option.getPriceFrom()));
			}
			
			if (option.getPriceTo() > 0) {
				etPriceTo.setText(Integer.toString(option.getPriceTo()));
			}
			
		}
	}
	
	/**
	 * 新着順ｖ等の表示エリア
	 * @return 並び順選択エリア
	 */
	private LinearLayout setOrderLayout() {
		final String[] list = getResources().getStringArray(R.array.order);
		LinearLayout clickable = (LinearLayout) rootView.findViewById(R.id.searchOrder);
		
		final TextView searchOrderText = (TextView) rootView.findViewById(R.id.searchOrderText);
		final String title = getString(R.string.search_item_shop_order);
		
		// The stored order is treated as 1-based: order 2 shows list[1]. A value past the array
		// end leaves the label untouched.
		if (option.getOrder() <= list.length) {
			searchOrderText.setText(list[option.getOrder() -1]);
		}
		
		clickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchOrderText.setText(list[which]);
                        // which is the 0-based dialog index; setOrderWhich receives it as is,
                        // unlike the 1-based getOrder read above.
                        option.setOrderWhich(which);
                        startSearchCount();
                    }
                });
                builder.create();
                builder.show();
			}
		});
		
		return clickable;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String jsonStr;
		
		switch (requestCode) {
		case REQUEST_BRAND:
			// A cancelled picker or a missing Intent leaves the filter unchanged; the same check
			// is used for category and color.
			if (resultCode == Activity.RESULT_OK && data != null) {
				TextView brandNameTextView = (TextView) rootView.findViewById(R.id.searchBrandText);
				String brandName = data.getStringExtra("brand_name");
				brandNameTextView.setText(brandName);
				option.setBrand(brandName);
				brandButton.setEnabled(true);
				startSearchCount();
			}
			break;
		case REQUEST_CATEGORY:
			if (resultCode == Activity.RESULT_OK && data != null) {
				jsonStr = data.getStringExtra("category_info");
				// The picker returns its SelectCategoryInfo as JSON; setCategoryInfoToOption does
				// nothing if decoding yields null.
				categoryInfo = GsonUtil.fromJSON(jsonStr, SelectCategoryInfo.class);
				setCategoryInfoToOption();
				categoryButton.setEnabled(true);
				startSearchCount();
			}
			break;
		case REQUEST_COLOR:
			if (resultCode == Activity.RESULT_OK && data != null) {			
				// A missing "color_id" extra defaults to 0, the no-color value.
				int colorId = data.getIntExtra("color_id",0);
				TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemColorText);
				categoryTextView.setText(PropertiesInfo.getItemColor(colorId).name);
				option.setColor(colorId);
				colorButton.setEnabled(true);
				startSearchCount();
			}
			break;
	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * カテゴリーの設定
	 */
	private void setCategoryInfoToOption(){
		if (categoryInfo != null) {
			final TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
			
			// Only one of the two ids is ever set, and the other is cleared. Example: sub-category
			// id 12 gives subCategory "12" and mainCategory "", which the restore in
			// setSearchContent relies on.
			if (categoryInfo.hasSubCategory()) {
				String subCategoryId = Long.toString(categoryInfo.subCategory.id);
				categoryTextView.setText(categoryInfo.subCategory.name);
				option.setSubCategory(subCategoryId);
				option.setMainCategory("");
			} else {
				String mainCategoryId = Long.toString(categoryInfo.mainCategory.id);
				categoryTextView.setText(categoryInfo.mainCategory.name);
				option.setMainCategory(mainCategoryId);
				option.setSubCategory("");
			}
		}
	};
	
	/**
	 * 検索数を取得し表示
	 */
	private void startSearchCount() {
		
		// With nothing to search, the UI resets without calling the API.
		if (!option.hasQuery()) {
			// 何も検索ワードがない場合
			currentSearchCount = 0;
			
			infoText.setText("");
			searchButton.setEnabled(false);
			loadingImage.setVisibility(View.GONE);
		} else {
			// The spinner replaces the count text until the callback calls setInfoText.
			loadingImage.setVisibility(View.VISIBLE);
			infoText.setVisibility(View.GONE);
					
			// Only success is overridden, so the spinner stays visible until a success arrives.
			// The answer may come after the fragment has left its activity: the count is still
			// stored, but the UI update is skipped.
			ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).shopSearchCount(option.getParameterMap(true), new ApiCallback<CountWrapper>() {
				@Override
				public void success(CountWrapper result, Response response) {
					currentSearchCount = result.count;
	
					if (getActivity() != null) {
						setInfoText();
					}
				}
			});
		}
	}
	
	/**
	 * 検索結果数を反映
	 */
	private void setInfoText(){
		loadingImage.setVisibility(View.GONE);
		infoText.setVisibility(View.VISIBLE);
		
		// Zero shows the not-found message and keeps search disabled. Otherwise the count is
		// formatted into result_count, for example 35 fills its placeholder with 35.
		if (currentSearchCount == 0) {
			infoText.setText(R.string.search_not_found);
			searchButton.setEnabled(false);
		} else {
			searchButton.setEnabled(true);
			infoText.setText(String.format(getString(R.string.result_count), currentSearchCount));
		}
	}
	

}
