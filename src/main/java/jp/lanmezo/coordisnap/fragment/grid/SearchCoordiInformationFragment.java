/*
 * Builds the coordinate search form: a text box with past-word suggestions plus brand, category,
 * colour, gender, height and prefecture filters, all written into one shared SearchOption. The
 * option may arrive pre-filled through the fragment arguments, in which case the form is filled
 * from it and, if the option allows, the results screen opens at once. Each filter change calls
 * startSearchCount, which asks the server how many results the current option matches and enables
 * the search button only for a non-zero count. Brand, category and colour pickers run as separate
 * activities whose answers return through onActivityResult, while height and prefecture use list
 * dialogs.
 */
package jp.lanmezo.coordisnap.fragment.grid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.activity.SearchBrandActivity;
import jp.lanmezo.coordisnap.activity.SelectCategoryActivity;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.CustomProgressIcon;

public class SearchCoordiInformationFragment extends BaseFragment {
	public static final String SEARCH_TEXT = "SEARCH_TEXT";
	/**
	 * Request codes that onActivityResult uses to tell the brand, category and colour picker
	 * answers apart; they must stay distinct.
	 */
	private static final int REQUEST_BRAND = 200;
	private static final int REQUEST_CATEGORY = 300;
	private static final int REQUEST_COLOR = 400;
	public static final String SEARCH_OPTION = "SEARCH_OPTION";

	private AutoCompleteTextView searchTextView;
	private ViewGroup rootView;
	private TextView infoText;
	private Button categoryButton;
	private Button colorButton;
	private Button brandButton;
	private Button heightButton;
	private Button searchButton;
	/* カテゴリー状態保存用 */
	private SelectCategoryInfo categoryInfo;
	/**
	 * Holds every filter in one place; listeners change it in place, and both the count request
	 * and the result screen read it.
	 */
	private SearchOption option = new SearchOption();
	/**
	 * Latest match count reported by the server; the search button only opens results while it is
	 * above zero.
	 */
	private int currentSearchCount = 0;
	/**
	 * Grows by one on every startSearchCount call; each request captures its value so that only
	 * the reply to the newest request updates the screen.
	 */
	private int countRequestId = 0;
	private CustomProgressIcon loadingImage;
	private LinearLayout categoryRemoveLayout;
	private LinearLayout colorRemoveLayout;
	private LinearLayout heightRemoveLayout;
	private LinearLayout brandRemoveLayout;

	/**
	 * Stores the option as JSON under SEARCH_OPTION so setInitialSearchQuery can rebuild it when
	 * the view is created.
	 */
	public static SearchCoordiInformationFragment searchWith(SearchOption option) {
		SearchCoordiInformationFragment fragment = new SearchCoordiInformationFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_OPTION, GsonUtil.toJSON(option));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The calls below run in a fixed order: the option is restored before the form reads it,
		// and setSearchText creates searchTextView and searchButton before setSearchContent and
		// initialSearch use them.
		rootView = (ViewGroup) inflater.inflate(R.layout.search, null);
		setInitialSearchQuery();
		setSearchText();
		setSearchContent();
		initialSearch();
		return rootView;
	}

	private void setInitialSearchQuery() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A plain search word is applied first, but a SEARCH_OPTION that parses to a non-null
			// value replaces the whole option, including that word.
			String searchText = bundle.getString("SEARCH_TEXT", "");
			if (!searchText.equals("")) {
				option.setText(searchText);
			}

			SearchOption searchQuery = GsonUtil.fromJSON(bundle.getString(SEARCH_OPTION), SearchOption.class);
			if (searchQuery != null) {
				option = searchQuery;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBarViewHelper.setTitle(this, R.string.coordi_search);
		// Refreshes the match count each time the fragment comes back to the foreground.
		startSearchCount();
	}

	@Override
	protected void removeListenersAndAdapters(View contentView) {
		// Detaches the editor listener, which holds this fragment, from the text view.
		if (searchTextView != null) {
			searchTextView.setOnEditorActionListener(null);
		}
	}

	private void initialSearch() {
		// Opens results straight away only when the restored option allows it; the text box is
		// filled first so it shows the query being searched.
		if (option.canStartInitialSearch()) {
			searchTextView.setText(option.getText());
			search();
			GAHelper.sendEvent(getActivity(), "SearchLinkClick", option.getPopularUrl());
		}
	}

	private void keyboardUp() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard attached to the search box's window.
		imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void setSearchText() {
		searchTextView = (AutoCompleteTextView) rootView.findViewById(R.id.searchText);
		searchTextView.setVisibility(View.VISIBLE);

		// Suggestions come from the saved search words, copied into an array for the adapter; a
		// threshold of one shows them after the first typed character.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>(PreferencesUtils.getSearchList("search_word_list")).toArray(new String[0]));
		searchTextView.setAdapter(adapter);
		searchTextView.setThreshold(1);
		searchTextView.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard action only copies the text and refreshes the count; it does not
				// open results, and returning false leaves further handling of the action to the
				// text view.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == KeyEvent.ACTION_DOWN) {
					option.setText(searchTextView.getText().toString());
					startSearchCount();
					keyboardUp();
					GAHelper.sendEvent(getActivity(), "searchKeyDown", option.getPopularUrl());
				}
				return false;
			}
		});
		searchTextView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				//検索に選択された単語文字列を入れている
				option.setText(searchTextView.getText().toString());
				GAHelper.sendEvent(getActivity(), "searchKeyDown", option.getPopularUrl());
			    startSearchCount();
			    keyboardUp();
			}
		});
		searchTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the box shows the suggestion list even before anything is typed.
				searchTextView.showDropDown();
			}
		});

		searchButton = (Button) rootView.findViewById(R.id.searchButton);
		// Stays disabled until setInfoText reports a non-zero count.
		searchButton.setEnabled(false);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option.setText(searchTextView.getText().toString());
				// The count guards against opening an empty result screen, but the text is still
				// copied into the option either way.
				if (currentSearchCount > 0) {
					search();
				}
				GAHelper.sendEvent(getActivity(), "OnClickSearchButton", option.getPopularUrl());
			}
		});
	}

	private void search() {
		GLog.d("SearchCoordiFragment", "search");
		keyboardUp();
		searchStart();
	}

	protected void searchStart() {
		// Pushes the result screen built from the current option.
		getFragmentStack().push(SearchCoordiResultFragment.newInstance(option));
	}

	private void setSearchContent() {
		loadingImage = (CustomProgressIcon) rootView.findViewById(R.id.loading_image);
		infoText = (TextView) rootView.findViewById(R.id.searchInfo);

		// ブランド
		final TableRow brandRow = (TableRow) rootView.findViewById(R.id.searchBrand);
		brandRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchBrandActivity.startSearchBrandActivity(SearchCoordiInformationFragment.this, REQUEST_BRAND);
			}
		});

		// カテゴリー
		final TableRow categoryRow = (TableRow) rootView.findViewById(R.id.searchItemCategory);
		categoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The previous category choice is handed to the picker; it is null when no
				// category is set.
				SelectCategoryActivity.startChooseCategoryActivity(SearchCoordiInformationFragment.this,
						SearchCoordiInformationFragment.REQUEST_CATEGORY, true, categoryInfo);
			}
		});

		// 色
		final TableRow colorRow = (TableRow) rootView.findViewById(R.id.searchItemColor);
		colorRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoordiColorPickerActivity.startCoordiColorPickerActivity(SearchCoordiInformationFragment.this,
						REQUEST_COLOR, option.getColor());
			}
		});

		// 性別
		RadioButton genderAll = (RadioButton) rootView.findViewById(R.id.searchGenderAll);
		RadioButton genderMan = (RadioButton) rootView.findViewById(R.id.searchGenderMan);
		RadioButton genderWoman = (RadioButton) rootView.findViewById(R.id.searchGenderWoman);
		genderAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gender codes written to the option: 0 for all, 1 for men, 2 for women; the
				// restore switch further down maps them back.
				option.setGender(0);
				startSearchCount();
			}
		});
		genderMan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option.setGender(1);
				startSearchCount();
			}
		});
		genderWoman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option.setGender(2);
				startSearchCount();
			}
		});

		// The height resource's first entry is dropped for the dialog, so dialog index which is
		// stored as which + 1: picking the second listed height (which = 1) stores 2, the position
		// of that text in the full resource array.
		String[] heights = getResources().getStringArray(R.array.height);
		ArrayList<String> heightList = new ArrayList<String>(Arrays.asList(heights));
		heightList.remove(0); // 先頭の項目を除く

		// 身長
		final TableRow heightRow = setClickEventListener(R.id.searchHeight, R.id.searchHeightText, heightList
				.toArray(new String[0]), R.string.height);

		final TextView category = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
		categoryRemoveLayout = (LinearLayout) rootView.findViewById(R.id.categoryRemoveButton);
		categoryButton = (Button) categoryRemoveLayout.findViewById(R.id.remove_button);
		// Each filter row has a remove area whose inner button's enabled state marks whether a
		// value is set, so a tap clears the value when enabled and otherwise opens that filter's
		// picker as a tap on the row would.
		categoryRemoveLayout.setOnClickListener(new OnClickListener() {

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
				// Clears both category fields and the saved picker state, since either main or sub
				// category may be the one in use.
				categoryButton.setEnabled(false);
				category.setText("");
				option.setMainCategory("");
				option.setSubCategory("");
				categoryInfo = null;
				startSearchCount();
			}
		});

		final TextView color = (TextView) rootView.findViewById(R.id.searchItemColorText);
		colorRemoveLayout = (LinearLayout) rootView.findViewById(R.id.colorRemoveButton);
		colorButton = (Button) colorRemoveLayout.findViewById(R.id.remove_button);
		colorRemoveLayout.setOnClickListener(new OnClickListener() {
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
				// Colour 0 means no colour, which the restore check below also treats as unset.
				option.setColor(0);
				colorButton.setEnabled(false);
				startSearchCount();
			}
		});

		final TextView brand = (TextView) rootView.findViewById(R.id.searchBrandText);
		brandRemoveLayout = (LinearLayout) rootView.findViewById(R.id.brandRemoveButton);
		brandButton = (Button) brandRemoveLayout.findViewById(R.id.remove_button);
		brandRemoveLayout.setOnClickListener(new OnClickListener() {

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

		final TextView height = (TextView) rootView.findViewById(R.id.searchHeightText);
		heightRemoveLayout = (LinearLayout) rootView.findViewById(R.id.heightRemoveButton);
		heightButton = (Button) heightRemoveLayout.findViewById(R.id.remove_button);
		heightRemoveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (heightButton.isEnabled()) {
					heightButton.performClick();
				} else {
					heightRow.performClick();
				}
			}
		});
		heightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				height.setText("");
				// Height 0 means no height; dialog picks always store 1 or more.
				option.setHeightWhich(0);
				heightButton.setEnabled(false);
				startSearchCount();
			}
		});

		setPrefectureRow();

		TextView searchHint = (TextView) rootView.findViewById(R.id.search_hint);
		// The how-to hint and its web page appear only for the Japanese locale.
		if (CustomLocale.isJapanese()) {
			searchHint.setVisibility(View.VISIBLE);
			searchHint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GAHelper.sendEvent("SEARCH_HINT_TAP");
					getFragmentStack().push(
							WebViewFragment.newInstance("http://fashion-search.example/mode/campaign/page/search-howto",
									"着回しが簡単に見つかる検索テク"));
				}
			});
		}

		// Fills the controls from a restored option; each remove button is enabled only when its
		// value is present so the remove areas clear or open pickers as appropriate.
		if (option.hasQuery()) {
			searchTextView.setText(option.getText());
			// Main category is checked first, so when both ids are set only the main one is shown;
			// ids are kept as decimal strings and parsed back for the lookup.
			if (!option.getMainCategory().equals("")) {
				ItemCategory setMainCategory = PropertiesInfo.getItemCategory(Integer.parseInt(option.getMainCategory()));
				categoryInfo = new SelectCategoryInfo(setMainCategory, null);
				category.setText(setMainCategory.name);
				categoryButton.setEnabled(true);
			} else if (!option.getSubCategory().equals("")) {
				ItemSubCategory setSubCategory = PropertiesInfo.getItemSubCategory(Integer
						.parseInt(option.getSubCategory()));
				categoryInfo = new SelectCategoryInfo(null, setSubCategory);

				category.setText(setSubCategory.name);
				categoryButton.setEnabled(true);
			}

			// The colour name is shown only when the lookup finds it, so an unknown id leaves the
			// field blank and its remove button disabled.
			if (option.getColor() != 0 && PropertiesInfo.getItemColor(option.getColor()) != null) {
				color.setText(PropertiesInfo.getItemColor(option.getColor()).name);
				colorButton.setEnabled(true);
			}

			if (!option.getBrand().equals("")) {
				brand.setText(option.getBrand());
				brandButton.setEnabled(true);
			}

			// Any gender other than 0 or 1 checks the women's button.
			switch (option.getGender()) {
			case 0:
				genderAll.setChecked(true);
				break;
			case 1:
				genderMan.setChecked(true);
				break;
			default:
				genderWoman.setChecked(true);
				break;
			}

			if (!option.getHeight().equals("")) {
				height.setText(option.getHeight());
				heightButton.setEnabled(true);
			}

		}
	}

	private void setPrefectureRow() {
		TableRow prefectureRow = (TableRow) rootView.findViewById(R.id.search_area);
		// Prefecture filtering is hidden entirely for the English locale, so none of its listeners
		// are set.
		if (CustomLocale.isEnglish()) {
			prefectureRow.setVisibility(View.GONE);
		} else {
			final TextView prefectureText = (TextView) prefectureRow.findViewById(R.id.searchPlaceText);
			LinearLayout buttonLayout = (LinearLayout) prefectureRow.findViewById(R.id.placeRemoveButton);
			final ImageView buttonImage = (ImageView) buttonLayout.findViewById(R.id.button_image);
			buttonLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Prefecture id 0 means none chosen: the button then opens the dialog,
					// otherwise it clears the choice.
					if (option.getPrefectureId() == 0) {
						showPrefectureSelectionDialog(prefectureText, buttonImage);
					} else {
						resetPrefectureButton(prefectureText, buttonImage);
					}
				}
			});
			prefectureRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrefectureSelectionDialog(prefectureText, buttonImage);
				}
			});
			// Shows a preset prefecture and switches the icon to its remove form.
			if (option.getPrefectureId() != 0) {
				prefectureText.setText(PropertiesInfo.getPrefectureName(option.getPrefectureId()));
				setImageArrowOrRemove(buttonImage, true);
			}
		}
	}

	private void resetPrefectureButton(TextView prefectureText, ImageView buttonImage) {
		// Resets to id 0 and the arrow icon, so the next tap on the button opens the dialog again.
		option.setPrefectureId(0);
		prefectureText.setText("");
		setImageArrowOrRemove(buttonImage, false);
		startSearchCount();
	}

	private void showPrefectureSelectionDialog(final TextView prefectureText, final ImageView buttonImage) {
		final List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;
		// Names are copied in list order, so the dialog index which picks the matching prefecture
		// id.
		final String[] prefectureStrings = new String[rowPrefectures.size()];
		for (int i = 0; i < rowPrefectures.size(); i++) {
			prefectureStrings[i] = rowPrefectures.get(i).name;
		}
		Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.place);
		builder.setItems(prefectureStrings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				option.setPrefectureId(rowPrefectures.get(which).id);
				prefectureText.setText(prefectureStrings[which]);
				setImageArrowOrRemove(buttonImage, true);
				startSearchCount();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void setImageArrowOrRemove(ImageView image, boolean removable) {
		// The remove icon marks a set value; the arrow marks an empty one whose tap opens a
		// picker.
		if (removable) {
			image.setImageResource(R.drawable.arrow_remove_button_bg);
		} else {
			image.setImageResource(R.drawable.icon_prof_arrow);
		}
	}

	/**
	 * Wires a row to a list dialog that writes the picked entry into the row's text, and returns
	 * the row so its remove area can call performClick on it.
	 */
	private TableRow setClickEventListener(final int clickRow, final int textViewId, final String[] list,
			final int titleId) {
		TableRow clickable = (TableRow) rootView.findViewById(clickRow);
		final TextView textView = (TextView) rootView.findViewById(textViewId);

		final String title = getString(titleId);
		clickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setItems(list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(list[which]);
						// Only the height row has a case here, so it alone updates the option,
						// enables its remove button and refreshes the count.
						switch (clickRow) {
						case R.id.searchHeight:
							option.setHeightWhich(which + 1);
							heightButton.setEnabled(true);
							startSearchCount();
							break;
						}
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
		switch (requestCode) {
		case REQUEST_BRAND:
			// Each answer is used only on RESULT_OK with data; a cancelled picker leaves the
			// option unchanged.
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
				String categoryJson = data.getStringExtra("category_info");
				// The picker returns its choice as JSON, kept in categoryInfo so the next picker
				// launch is given it.
				categoryInfo = GsonUtil.fromJSON(categoryJson, SelectCategoryInfo.class);
				setCategoryInfoToOption();
				categoryButton.setEnabled(true);
				startSearchCount();
			}
			break;
		case REQUEST_COLOR:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// A missing extra yields colour id 0.
				int colorId = data.getIntExtra("color_id", 0);
				TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemColorText);
				categoryTextView.setText(PropertiesInfo.getItemColor(colorId).name);
				option.setColor(colorId);
				colorButton.setEnabled(true);
				startSearchCount();
			}
			break;
		}
		// Every request code, including ones not handled above, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setCategoryInfoToOption() {
		if (categoryInfo != null) {
			TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
			// Sub category wins over main category, and the two are kept exclusive in the option
			// by emptying the unused one; ids are stored as decimal strings.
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
	}

	private void startSearchCount() {
		// Incremented before either branch so even a cleared query invalidates requests in flight:
		// if request 3 is pending and the user clears every filter (id becomes 4), the late reply
		// for 3 is ignored.
		final int requestId = ++countRequestId;
		// With no filter set, no request is made and searching stays disabled.
		if (!option.hasQuery()) {
			currentSearchCount = 0;
			infoText.setText("");
			searchButton.setEnabled(false);
			loadingImage.gone();
		} else {
			loadingImage.show();
			infoText.setVisibility(View.GONE);
			new APITypedClient<CountWrapper>() {

				@Override
				protected void onSuccess(CountWrapper result) {
					// Drops replies that arrive after the fragment has left its activity or after
					// a newer request started.
					if (getActivity() == null || requestId != countRequestId) {
						return;
					}

					// A null result keeps the previous count.
					if (result != null) {
						currentSearchCount = result.count;
						setInfoText();
					}
				}

				@Override
				protected void onFailure(Throwable error, String content) {
					// Only the newest request may hide the loading icon; the count and button keep
					// their earlier state.
					if (requestId == countRequestId) {
						loadingImage.gone();
					}
				}
			}.get(option.getCountUrl(), CountWrapper.class);
		}

	}

	private void setInfoText() {
		loadingImage.gone();
		infoText.setVisibility(View.VISIBLE);
		// Zero matches show the not-found message and keep searching disabled; otherwise the count
		// fills the result-count format string.
		if (currentSearchCount == 0) {
			infoText.setText(R.string.search_not_found);
			searchButton.setEnabled(false);
		} else {
			searchButton.setEnabled(true);
			infoText.setText(String.format(getString(R.string.result_count), currentSearchCount));
		}
	}

	/**
	 * Shape of the count response; onSuccess reads only count.
	 */
	private class CountWrapper extends JsonObject {
		public int count = 0;

	}
}
