/*
 * Searches users by free text, gender and prefecture, reusing the shared user list code for paging
 * and showing results. The gender radio buttons and the prefecture dialog only record genderId and
 * prefectureId. A search starts from the keyboard's search or Enter action or from the search
 * button; it copies the typed text, resets the offset and fetches with the list cleared. The
 * defaults of 0 for gender and 1 for prefecture mean no filter and are sent as null. When results
 * arrive, the form is hidden, the list is shown and the activity title becomes a summary of the
 * criteria.
 */
package jp.lanmezo.coordisnap.user_list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("ValidFragment")
public class SearchUsersFragment extends AbstractUsersListFragment {

  private LinearLayout layout;
  private TextView searchTextView;
  private RecyclerView results;

  /**
   * searchText is read from the text box only when a search starts, so edits made later do not
   * change the pages fetched after that.
   */
  private String searchText = "";
  /**
   * 0 means any gender, and 1 and 2 come from the man and woman radio buttons. The same value
   * indexes the gender string array in createSearchTargetRow.
   */
  private int genderId = 0;
  /**
   * 1 is the id given to the inserted unspecified choice and means no prefecture filter.
   */
  private int prefectureId = 1;

  @Override
  protected String getGAEvent() {
    return "SearchUserList";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // layout must be inflated before super.onCreateView, because getListView looks up the result
    // list inside it.
    layout = (LinearLayout) inflater.inflate(R.layout.search_users, null);
    super.onCreateView(inflater, container, savedInstanceState);
    setSearchText();
    setSearchButton();
    setSearchContent();
    return layout;
  }

  private void setSearchText() {
    searchTextView = (TextView) layout.findViewById(R.id.searchText);
    searchTextView.setHint(R.string.search_hint_user);
    searchTextView.setVisibility(View.VISIBLE);
    searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 検索キーまたはEnterで検索を開始する
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
          searchStart();
        }
        // Returning false also leaves the event to the default editor handling.
        return false;
      }
    });
  }

  private void setSearchButton() {
    Button searchButton = (Button) layout.findViewById(R.id.searchButton);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchStart();
      }
    });
  }

  /**
   * Runs the search first, then hides the soft keyboard using the text box's window token.
   */
  private void searchStart() {
    search();
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
  }

  private void search() {
    searchText = searchTextView.getText().toString();
    // Starting at offset 0 with clearList true makes a new search replace the previous results
    // instead of adding to them.
    offset = 0;
    fetch(true);
  }

  private void setSearchContent() {
    // 性別
    RadioButton genderAll = (RadioButton) layout.findViewById(R.id.searchGenderAll);
    RadioButton genderMan = (RadioButton) layout.findViewById(R.id.searchGenderMan);
    RadioButton genderWoman = (RadioButton) layout.findViewById(R.id.searchGenderWoman);

    // The radio buttons only record the choice, and nothing is fetched until a search starts.
    genderAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderId = 0;
      }
    });
    genderMan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderId = 1;
      }
    });
    genderWoman.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderId = 2;
      }
    });

    // 居住地
    TableRow searchPrefectureRow = (TableRow) layout.findViewById(R.id.searchPrefecture);
    final TextView searchPrefectureTextView = (TextView) layout.findViewById(R.id.searchPrefectureText);

    // 居住地(先頭に「指定しない」を追加する)
    final List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;
    final List<String> prefectureStrings = new ArrayList<>();
    final List<Prefecture> prefectures = new ArrayList<>();

    // The unspecified entry sits at index 0 with id 1, so a dialog index maps straight into
    // prefectures. Picking index 0 sets prefectureId back to 1, which fetch sends as null.
    Prefecture noChoicePrefecture = new Prefecture(1, getString(R.string.unspecified));
    prefectures.add(noChoicePrefecture);
    prefectureStrings.add(noChoicePrefecture.name);
    for (Prefecture prefecture : rowPrefectures) {
      prefectures.add(prefecture);
      prefectureStrings.add(prefecture.name);
    }

    searchPrefectureRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.place);
        builder.setItems(prefectureStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            searchPrefectureTextView.setText(prefectureStrings.get(which));
            prefectureId = prefectures.get(which).id;
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });

  }

  /**
   * Joins the current text box contents, the gender label when genderId is above 0, and the
   * prefecture name when prefectureId is above 1, separated by commas. For example, text abc with
   * genderId 2 and prefectureId 13 gives abc, then gender entry 2, then the name for 13. With
   * nothing set, the result is empty.
   */
  public String createSearchTargetRow() {
    // 性別や居住地を入力した場合タイトルをバーに表示する
    String target = "";

    if (searchTextView.getText().length() > 0) {
      target = searchTextView.getText().toString();
    }

    if (genderId > 0) {
      if (target.length() > 0) {
        target += ",";
      }

      target += getResources().getStringArray(R.array.gender)[genderId];
    }

    if (prefectureId > 1) {
      if (target.length() > 0) {
        target += ",";
      }
      target += PropertiesInfo.getPrefectureName(prefectureId);
    }

    return target;
  }

  @Override
  protected RecyclerView getListView(LayoutInflater inflater) {
    results = (RecyclerView) layout.findViewById(R.id.searchList);
    return results;
  }

  @Override
  protected void fetch(final boolean clearList) {
    // mBusy is true when a request may start. It is cleared before sending, so another call cannot
    // start a second request, and failure sets it back. The success path passes the result to
    // setResult and does not reset the flag here.
    if (mBusy) {
      mBusy = false;
      CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
      // Empty text, prefecture 1 and gender 0 become null, so those filters are left out. The
      // offset is passed as it is, including 0.
      coordiSnapAPI.userSearch(StringUtils.isNotEmpty(searchText) ? searchText : null, prefectureId > 1 ? prefectureId : null, genderId > 0 ? genderId : null, offset, new ApiCallback<UserAndCoordinatesWithOffset>() {
        @Override
        public void success(UserAndCoordinatesWithOffset result, Response response) {
          setResult(result, clearList);
        }

        @Override
        public void failure(RetrofitError error) {
          mBusy = true;
        }
      });
    }
  }

  @Override
  protected void OnEmpty() {
    ((TextView) layout.findViewById(R.id.searchInfo)).setText(R.string.search_not_found);
    layout.findViewById(R.id.searchInfo).setVisibility(View.VISIBLE);
  }

  @Override
  protected void OnExist() {
    showSearchFormOrResult(false);
  }

  /**
   * true shows the form, hides the results and uses the plain search title; false does the
   * opposite and titles the activity with the criteria summary.
   */
  private void showSearchFormOrResult(boolean isSearch) {
    layout.findViewById(R.id.searchInfo).setVisibility(View.GONE);
    layout.findViewById(R.id.searchGender).setVisibility(isSearch ? View.VISIBLE : View.GONE);
    layout.findViewById(R.id.searchPrefecture).setVisibility(isSearch ? View.VISIBLE : View.GONE);
    layout.findViewById(R.id.searchHeader).setVisibility(isSearch ? View.VISIBLE : View.GONE);
    layout.findViewById(R.id.searchButton).setVisibility(isSearch ? View.VISIBLE : View.GONE);
    results.setVisibility(isSearch ? View.GONE : View.VISIBLE);
    // The callback can arrive after the fragment has left its activity, when getActivity returns
    // null.
    if (null != getActivity()) {
      getActivity().setTitle(isSearch ? titleForForm() : createSearchTargetRow());
    }
  }

  private String titleForForm() {
    return getString(R.string.user_search);
  }
}
