/*
 * Builds the coordinate search screen, where a user sets a free-text word plus optional filters
 * for category, color, brand, height, gender and prefecture, all held in one SearchOption. Each
 * change to a filter updates that option and calls startSearchCount, which asks the API how many
 * results match and then enables or disables the search button. The option arrives as JSON in the
 * arguments or the saved state, is read back before any view is filled, and is saved again on each
 * state save. Pickers for brand, category and color are separate activities whose results come
 * back through onActivityResult.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CountWrapper;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.client.Response;

/**
 * Each filter row has a paired remove button whose enabled state marks whether that filter
 * currently holds a value, and the tap area around it either clears the value or opens the picker.
 */
public class SearchCoordiInformationFragment extends Fragment {

  /**
   * Key for the JSON form of the SearchOption, used both in the arguments and in the saved
   * instance state.
   */
  public final static String SEARCH_OPTION = "SEARCH_OPTION";
  public static final String SEARCH_TEXT = "SEARCH_TEXT";

  /**
   * Request codes passed to the picker activities and matched again in onActivityResult.
   */
  private static final int REQUEST_BRAND = 200;
  private static final int REQUEST_CATEGORY = 300;
  private static final int REQUEST_COLOR = 400;
  private TextView infoText;
  private Button searchButton;
  /**
   * Starts empty and is replaced by a parsed option in setInitialSearchQuery when the arguments or
   * saved state carry one.
   */
  private SearchOption option = new SearchOption();
  /**
   * Latest count reported by the API for the current option; the search button only launches a
   * search while it is above zero.
   */
  private int currentSearchCount = 0;
  /**
   * Grows by one on each startSearchCount call, so a reply can tell whether a newer request was
   * issued after it.
   */
  private int countRequestId = 0;

  private ViewGroup rootView;
  private ProgressBar loadingImage;
  private SelectCategoryInfo categoryInfo;
  private Button categoryButton;
  private Button colorButton;
  private Button brandButton;
  private Button heightButton;
  private AutoCompleteTextView searchTextView;

  /**
   * Serializes the option to JSON in the arguments; setInitialSearchQuery parses it back when
   * there is no saved state.
   */
  public static SearchCoordiInformationFragment searchWith(SearchOption option) {
    SearchCoordiInformationFragment fragment = new SearchCoordiInformationFragment();
    Bundle b = new Bundle();
    b.putString(SEARCH_OPTION, GsonUtil.toJSON(option));
    fragment.setArguments(b);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance keeps fields such as option and categoryInfo across configuration
    // changes, while onCreateView still runs again and rebuilds every view.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = (ViewGroup) inflater.inflate(R.layout.search, null);
    // The option must be restored before the views are wired, because setSearchContent fills the
    // rows from it.
    setInitialSearchQuery(savedInstanceState);
    setSearchText();
    setSearchContent();
    return rootView;
  }

  /**
   * Prefers the saved state over the arguments. The text under SEARCH_TEXT is applied first, but a
   * parsed SEARCH_OPTION then replaces the whole option object, text included. The saved state
   * only ever holds SEARCH_OPTION, so there the text lookup yields "".
   */
  private void setInitialSearchQuery(Bundle initialSearchQuery) {
    Bundle b;
    if (initialSearchQuery != null) {
      b = initialSearchQuery;
    } else {
      b = getArguments();
    }
    if (b != null) {
      String searchText = b.getString(SEARCH_TEXT, "");
      if (!searchText.equals("")) {
        option.setText(searchText);
      }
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
    startSearchCount();
  }

  /**
   * Hides the soft keyboard by using the window token of the search field.
   */
  private void keyboardUp() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  private void setSearchText() {
    searchTextView = (AutoCompleteTextView) rootView.findViewById(R.id.searchText);
    searchTextView.setVisibility(View.VISIBLE);
    // Suggestions come from the stored search word list, and a threshold of 1 opens the dropdown
    // after a single typed character.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, PreferencesUtils.getSearchList("search_word_list").toArray(new String[0]));
    searchTextView.setAdapter(adapter);
    searchTextView.setThreshold(1);
    searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only these two action ids copy the text and refresh the count. Returning false lets the
        // default editor handling go on as well.
        if (actionId == 3 || actionId == 0) {
          option.setText(searchTextView.getText().toString());
          startSearchCount();

          keyboardUp();
          GAHelper.sendEvent("searchKeyDown", option.getPopularUrl());
        }
        return false;
      }
    });
    searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Takes the field text after the suggestion was picked, then refreshes the count and hides
        // the keyboard.
        option.setText(searchTextView.getText().toString());

        GAHelper.sendEvent("searchKeyDown", option.getPopularUrl());

        startSearchCount();

        keyboardUp();
      }
    });
    searchTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchTextView.showDropDown();
      }
    });

    searchButton = (Button) rootView.findViewById(R.id.searchButton);
    // Starts disabled; only setInfoText enables it, once a count above zero has arrived.
    searchButton.setEnabled(false);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        option.setText(searchTextView.getText().toString());

        // Guards against a stale count; with zero matches the click only logs the event and starts
        // no search.
        if (currentSearchCount > 0) {
          search();
        }

        GAHelper.sendEvent("OnClickSearchButton", option.getPopularUrl());
      }
    });
  }

  /**
   * Hides the keyboard before handing the current option to the results activity.
   */
  private void search() {
    GLog.d("SearchCoordiFragment", "search");

    keyboardUp();

    searchStart();
  }

  /**
   * Protected, so a subclass may replace how the results screen is launched.
   */
  protected void searchStart() {
    SearchCoordinateActivity.startActivity(getActivity(), option);
  }

  private void setSearchContent() {
    loadingImage = (ProgressBar) rootView.findViewById(R.id.loading_image);
    infoText = (TextView) rootView.findViewById(R.id.searchInfo);

    final TableRow brandRow = (TableRow) rootView.findViewById(R.id.searchBrand);
    brandRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SearchBrandActivity.startSearchBrandActivity(SearchCoordiInformationFragment.this, REQUEST_BRAND);
      }
    });

    final TableRow categoryRow = (TableRow) rootView.findViewById(R.id.searchItemCategory);
    categoryRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The current categoryInfo is passed in so the picker can show the existing choice; it is
        // null when no category is set.
        SelectCategoryActivity.startChooseCategoryActivity(SearchCoordiInformationFragment.this, REQUEST_CATEGORY, true, categoryInfo);
      }
    });

    final TableRow colorRow = (TableRow) rootView.findViewById(R.id.searchItemColor);
    colorRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CoordiColorPickerActivity.startCoordiColorPickerActivity(SearchCoordiInformationFragment.this, REQUEST_COLOR, option.getColor());
      }
    });

    final RadioButton genderAll = (RadioButton) rootView.findViewById(R.id.searchGenderAll);
    RadioButton genderMan = (RadioButton) rootView.findViewById(R.id.searchGenderMan);
    RadioButton genderWoman = (RadioButton) rootView.findViewById(R.id.searchGenderWoman);

    genderAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Gender codes are 0 for all, 1 for men and 2 for women, matching the switch that restores
        // the radio buttons further down.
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

    String[] heights = getResources().getStringArray(R.array.height);
    ArrayList<String> heightList = new ArrayList<String>(Arrays.asList(heights));
    // The first entry of the height array is dropped, so a dialog index is one less than its index
    // in the resource array; setClickEventListener adds one back.
    heightList.remove(0); // 身長指定をやめるを省く
    // The returned row is kept so the height remove layout can open the same dialog through
    // performClick.
    final TableRow heightRow = setClickEventListener(R.id.searchHeight, R.id.searchHeightText, heightList.toArray(new String[0]), R.string.height);


    // カテゴリーの設定
    final TextView category = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
    LinearLayout categoryRemoveLayout = (LinearLayout) rootView.findViewById(R.id.categoryRemoveButton);
    categoryButton = (Button) categoryRemoveLayout.findViewById(R.id.remove_button);
    categoryRemoveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {      
        // An enabled remove button means a category is set, so a tap clears it; otherwise the tap
        // opens the picker as if the row itself were tapped.
        if (categoryButton.isEnabled()) {
          categoryButton.performClick();
        }else {
          categoryRow.performClick();
        }
      }
    });
    categoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        categoryButton.setEnabled(false);
        category.setText("");
        // Main and sub category are cleared together and categoryInfo is dropped, so a later
        // picker call starts with no preselection.
        option.setMainCategory("");
        option.setSubCategory("");
        categoryInfo = null;
        startSearchCount();
      }
    });

    // 色の設定
    final TextView color = (TextView) rootView.findViewById(R.id.searchItemColorText);
    LinearLayout colorRemoveLayout = (LinearLayout) rootView.findViewById(R.id.colorRemoveButton);
    colorButton = (Button) colorRemoveLayout.findViewById(R.id.remove_button);
    colorRemoveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (colorButton.isEnabled()) {
          colorButton.performClick();
        }else {
          colorRow.performClick();
        }
      }
    });
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        color.setText("");
        // Color 0 stands for no color, which is also what the restore code checks before showing a
        // name.
        option.setColor(0);
        colorButton.setEnabled(false);
        startSearchCount();
      }
    });

    // ブランドの設定
    final TextView brand = (TextView) rootView.findViewById(R.id.searchBrandText);
    LinearLayout brandRemoveLayout = (LinearLayout) rootView.findViewById(R.id.brandRemoveButton);
    brandButton = (Button) brandRemoveLayout.findViewById(R.id.remove_button);
    brandRemoveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (brandButton.isEnabled()) {
          brandButton.performClick();
        }else {
          brandRow.performClick();
        }
      }
    });
    brandButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        brand.setText("");
        option.setBrand("");
        brandButton.setEnabled(false);
        startSearchCount();
      }
    });

    // 身長の設定
    final TextView height = (TextView) rootView.findViewById(R.id.searchHeightText);
    LinearLayout heightRemoveLayout = (LinearLayout) rootView.findViewById(R.id.heightRemoveButton);
    heightButton = (Button) heightRemoveLayout.findViewById(R.id.remove_button);
    heightRemoveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (heightButton.isEnabled()) {
          heightButton.performClick();
        } else {
          heightRow.performClick();
        }
      }
    });
    heightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        height.setText("");
        // Height index 0 means no height, since picked values start at 1.
        option.setHeightWhich(0);
        heightButton.setEnabled(false);
        startSearchCount();
      }
    });
    setPrefectureRow();

    TextView searchHint = (TextView) rootView.findViewById(R.id.search_hint);
    // The hint link is shown only for the Japanese locale and opens a web page in the app's web
    // view.
    if (CustomLocale.isJapanese()) {
      searchHint.setVisibility(View.VISIBLE);
      searchHint.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GAHelper.sendScreenNameAndEvent(SearchCoordiInformationFragment.this, "SEARCH_HINT_TAP");
          WebViewActivity.startActivity(getActivity(), "http://fashion-app.example/mode/campaign/page/search-howto", "着回しが簡単に見つかる検索テク");
        }
      });
    } else {
      searchHint.setVisibility(View.GONE);
    }

    // 再開時
    if (option.hasQuery()) {
      searchTextView.setText(option.getText());
      if (!option.getMainCategory().equals("")) {
        // Category ids are stored as strings in the option and parsed back to int here to look up
        // the category.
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

      // The lookup result is checked for null so an unknown color id leaves the row empty instead
      // of failing.
      if (option.getColor() != 0 && PropertiesInfo.getItemColor(option.getColor()) != null) {
        color.setText(PropertiesInfo.getItemColor((option.getColor())).name);
        colorButton.setEnabled(true);
      }

      if (!option.getBrand().equals("")) {
        brand.setText(option.getBrand());
        brandButton.setEnabled(true);
      }

      switch (option.getGender()) {
        case 0:
          genderAll.setChecked(true);
          break;
        case 1:
          genderMan.setChecked(true);
          break;
        // Any gender value other than 0 or 1 checks the women button.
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

  /**
   * The prefecture row is hidden for the English locale. Otherwise prefecture id 0 means none, and
   * the button image switches between an arrow and a remove icon to show whether one is set.
   */
  private void setPrefectureRow() {
    final TableRow prefectureRow = (TableRow) rootView.findViewById(R.id.search_area);
    if (CustomLocale.isEnglish()) {
      prefectureRow.setVisibility(View.GONE);
    } else {
      final TextView prefectureText = (TextView) prefectureRow.findViewById(R.id.searchPlaceText);
      LinearLayout buttonLayout = (LinearLayout) prefectureRow.findViewById(R.id.placeRemoveButton);
      final ImageView buttonImage = (ImageView) buttonLayout.findViewById(R.id.button_image);
      buttonLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // 未選択なら選択ダイアログ、選択済みなら県の選択をクリアする
          if (option.getPrefectureId() == 0) {
            showPrefectureSelectionDialog(prefectureText, buttonImage);
          } else {
            resetPrefectureButton(prefectureText, buttonImage);
          }
        }
      });
      prefectureRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPrefectureSelectionDialog(prefectureText, buttonImage);
        }
      });
      if (option.getPrefectureId() != 0) {
        prefectureText.setText(PropertiesInfo.getPrefectureName(option.getPrefectureId()));
        setImageArrowOrRemove(buttonImage, true);
      }
    }
  }

  /**
   * Clears the prefecture, puts the arrow image back and refreshes the count.
   */
  private void resetPrefectureButton(TextView prefectureText, ImageView buttonImage) {
    option.setPrefectureId(0);
    prefectureText.setText("");
    setImageArrowOrRemove(buttonImage, false);
    startSearchCount();
  }

  /**
   * Lists every prefecture by name in list order, so the dialog index picks the matching
   * prefecture id from the same list.
   */
  private void showPrefectureSelectionDialog(final TextView prefectureText, final ImageView buttonImage) {
    final List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;
    final String[] prefectureStrings = new String[rowPrefectures.size()];
    // ダイアログに選択肢リストとして並べる
    for (int i = 0; i < rowPrefectures.size(); i++) {
      prefectureStrings[i] = rowPrefectures.get(i).name;
    }

    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder(getActivity());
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

  /**
   * True shows the remove icon for a set value, false the arrow for an empty one.
   */
  private void setImageArrowOrRemove(ImageView image, boolean removable) {
    if (removable) {
      image.setImageResource(R.drawable.arrow_remove_button_bg);
    } else {
      image.setImageResource(R.drawable.icon_prof_arrow);
    }
  }

  /**
   * Wires a row to open a list dialog titled by titleId that writes the chosen entry into the
   * given text view. Only the height row also updates the option; for example, picking the first
   * shown height sets heightWhich to 1.
   */
  private TableRow setClickEventListener(final int clickRow, final int textViewId, final String[] list, final int titleId) {
    TableRow clickable = (TableRow) rootView.findViewById(clickRow);
    final TextView textView = (TextView) rootView.findViewById(textViewId);
    final String title = getString(titleId);

    clickable.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(list, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            textView.setText(list[which]);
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
        // Cancelled pickers and results without data leave the option unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
          TextView brandNameTextView = (TextView) rootView.findViewById(R.id.searchBrandText);
          // The brand name is stored as the option value itself, so the restore code can show it
          // without any lookup.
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
          // The picker returns its choice as JSON, which is parsed and copied into the option.
          categoryInfo = GsonUtil.fromJSON(categoryJson, SelectCategoryInfo.class);
          setCategoryInfoToOption();
          categoryButton.setEnabled(true);
          startSearchCount();
        }
        break;
      case REQUEST_COLOR:
        if (resultCode == Activity.RESULT_OK && data != null) {
          // The returned color id is looked up for its display name and stored as the option's
          // color.
          int colorId = data.getIntExtra("color_id", 0);
          TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemColorText);
          categoryTextView.setText(PropertiesInfo.getItemColor(colorId).name);
          option.setColor(colorId);
          colorButton.setEnabled(true);
          startSearchCount();
        }
        break;
    }
    // The base implementation is called after the request codes handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Keeps main and sub category exclusive: a sub category sets its id and clears the main one, and
   * otherwise the main id is set and the sub cleared. Ids are written with Long.toString and read
   * back with Integer.parseInt on restore.
   */
  private void setCategoryInfoToOption() {
    if (categoryInfo != null) {
      TextView categoryTextView = (TextView) rootView.findViewById(R.id.searchItemCategoryText);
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

  /**
   * The request id is taken even when no request is sent, so an empty option also makes any reply
   * still in flight stale.
   */
  private void startSearchCount() {
    final int requestId = ++countRequestId;
    // With no filters and no text, no request is sent and the button is disabled at once.
    if (!option.hasQuery()) {
      currentSearchCount = 0;
      infoText.setText("");
      searchButton.setEnabled(false);
      loadingImage.setVisibility(View.GONE);
    } else {
      loadingImage.setVisibility(View.VISIBLE);
      infoText.setVisibility(View.GONE);

      ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).listCountByConditions(option.getParameterMap(),
          new ApiCallback<CountWrapper>() {
            @Override
            public void success(CountWrapper result, Response response) {
              // An answer to an older request is dropped; only the latest filters count.
              if (requestId != countRequestId) {
                return;
              }
              currentSearchCount = result.count;
              // A reply can arrive after the fragment has left its activity, and the views are
              // then left untouched.
              if (getActivity() != null) {
                setInfoText();
              }
            }
          });
    }
  }

  /**
   * Swaps the spinner for the text and enables search only for a positive count, formatting the
   * count into the result string.
   */
  private void setInfoText() {
    loadingImage.setVisibility(View.GONE);
    infoText.setVisibility(View.VISIBLE);
    if (currentSearchCount == 0) {
      infoText.setText(R.string.search_not_found);
      searchButton.setEnabled(false);
    } else {
      searchButton.setEnabled(true);
      infoText.setText(String.format(getString(R.string.result_count), currentSearchCount));
    }
  }
}
