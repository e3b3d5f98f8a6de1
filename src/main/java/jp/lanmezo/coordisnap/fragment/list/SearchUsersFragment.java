/*
 * Lets the user search for other users by keyword, gender and prefecture, and shows the matches in
 * a list that replaces the search form. A search can start from the keyboard's search key or from
 * the button. It trims and URL-encodes the keyword, resets offset to zero and calls fetch, which
 * turns the current genderId and prefectureId into a request path. The superclass callbacks
 * OnEmpty and OnExist decide what is shown: either a not-found message below the form, or the
 * results with the form hidden and a title summarizing the criteria. While results are shown, the
 * back button returns to the form instead of leaving.
 */
package jp.lanmezo.coordisnap.fragment.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.AbstractUsersListFragment;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.util.GLog;

/**
 * ユーザー検索ＵＩ.
 *
 */
@SuppressLint("ValidFragment")
public class SearchUsersFragment extends AbstractUsersListFragment {
    /**
     * URL-encoded, trimmed keyword of the last search; it is empty until a search runs and is used
     * as a path segment in fetch.
     */
    private String searchText = "";
    /**
     * 0 for any gender, 1 for men and 2 for women, set by the radio buttons; it also indexes
     * R.array.gender when the title is built.
     */
    private int genderId = 0;
    /**
     * 1 stands for the unspecified choice and adds no prefecture filter; larger values filter by
     * that prefecture's id.
     */
    private int prefectureId = 1;
    /**
     * Last title passed to setTitle, restored in onResume; empty means the form title is shown.
     */
    private String title = "";
    private TextView searchTextView;
    private LinearLayout layout;
    private ListView results;
    private boolean isResultShown;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must exist before any call to getListView, which looks the list up inside it,
        // so it is inflated before the superclass call.
        layout = (LinearLayout) inflater.inflate(R.layout.search_users, null);

        super.onCreateContentView(inflater, container, savedInstanceState);

        setSearchText();
        setSearchButton();
        setSearchContent();

        return layout;
    }

    /**
     * 検索ボックス処理.
     */
    private void setSearchText() {
        searchTextView = (TextView)layout.findViewById(R.id.searchText);
        searchTextView.setHint(R.string.search_hint_user);
        searchTextView.setVisibility(View.VISIBLE);

        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the search action and IME_NULL, which an Enter key press reports, start a
                // search; false is returned so the event is not consumed.
                switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_NULL:
                    searchStart();
                    break;
                }
                return false;
            }

        });
    }

    /**
     * ボタンの処理.
     */
    private void setSearchButton() {
        Button searchButton = (Button)layout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchStart();
            }
        });
    }

    /**
     * 検索開始.
     */
    private void searchStart(){
        search();

        /** キーボードを閉じる */
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
    }

    /**
     * 検索キーワードはEditTextに追加された物を使う.
     * offsetを0にして取得する
     */
    private void search() {
        // offset is reset to 0 and fetch(true) clears the list, so a new search always starts from
        // the first page.
        searchText = getUrlEncodedText(searchTextView.getText());
        offset = 0;
        fetch(true);
    }

    /** 検索テキストを前後の空白を除いてURLエンコードする. */
    private String getUrlEncodedText(CharSequence inputText) {
        // Trims and encodes: "  blue shirt " becomes "blue+shirt", while blank input stays empty
        // and skips encoding.
        String outputText = inputText.toString().trim();

        if (!outputText.isEmpty()) {
            try {
                outputText = URLEncoder.encode(outputText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                GLog.e("", "Search Text Encode Exception", e);
            }
        }

        return outputText;
    }

    /**
     * 検索キーワード以外の設定各要素.
     */
    private void setSearchContent() {
        RadioButton genderAll = (RadioButton)layout.findViewById(R.id.searchGenderAll);
        RadioButton genderMan = (RadioButton)layout.findViewById(R.id.searchGenderMan);
        RadioButton genderWoman = (RadioButton)layout.findViewById(R.id.searchGenderWoman);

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

        TableRow searchPrefectureRow = (TableRow) layout.findViewById(R.id.searchPrefecture);
        final TextView searchPrefectureTextView = (TextView) layout.findViewById(R.id.searchPrefectureText);
        List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;
        final List<String> prefectureStrings = new ArrayList<String>();
        final List<Prefecture> prefectures = new ArrayList<Prefecture>();

        // 「指定なし」をID 1で先頭に追加する
        Prefecture noChoicePrefecture = new Prefecture(1, getString(R.string.unspecified));
        // Index i in the dialog's list of names matches index i in prefectures, so the chosen
        // position can be mapped back to an id.
        prefectures.add(noChoicePrefecture);
        prefectureStrings.add(noChoicePrefecture.name);

        for (Prefecture prefecture : rowPrefectures) {
        	prefectures.add(prefecture);
        	prefectureStrings.add(prefecture.name);
        }

        searchPrefectureRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder choicePrefectureDialogBuilder = null;
                choicePrefectureDialogBuilder =
                        new AlertDialog.Builder(SearchUsersFragment.this.getActivity());

                choicePrefectureDialogBuilder.setTitle(R.string.place);
                choicePrefectureDialogBuilder.setItems(
                        prefectureStrings.toArray(new String[]{}),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchPrefectureTextView.setText(prefectureStrings.get(which));
                        // Choosing a prefecture only records the label and id; the search runs
                        // only when the user starts it.
                        prefectureId = prefectures.get(which).id;
                    }
                });

                AlertDialog dialog = choicePrefectureDialogBuilder.create();
                dialog.show();
            }
        });

    }

    /**
     * 検索対象表現テキスト生成.
     * @return 検索対象表現テキスト
     */
    public String createSearchTargetRow() {
        // Joins the raw keyword, the gender name and the prefecture name with commas, skipping
        // unset parts. For example, keyword "abc" with genderId 2 and prefectureId 1 gives "abc,"
        // followed by the entry at index 2 of R.array.gender.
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
    protected ListView getListView(LayoutInflater inflater) {
        results = (ListView)layout.findViewById(R.id.searchList);
        return results;
    }

    @Override
	protected void fetch(boolean clearList) {
		// mBusy works as a gate: a request starts only when it is true, and it is cleared at once
		// so another call does nothing until it is set again.
		if (mBusy) {
			// 読み込み進行アイコンを表示します
			this.visibleFooter();
			mBusy = false;

			RequestParams params = null;
			// The offset parameter is sent only for later pages; the first page has no parameters
			// at all.
			if (offset > 0) {
				params = new RequestParams("offset", Integer.valueOf(offset));
			}

			String searchQuery = null;
			// Unset filters keep their segment with an empty value: searchText "abc", genderId 1
			// and prefectureId 1 build "/user/search/word/abc/sex/1/prefecture/".
			if (genderId > 0) {
				searchQuery = "/sex/" + genderId;
			} else {
				searchQuery = "/sex/";
			}
			if (prefectureId > 1) {
				searchQuery = searchQuery + "/prefecture/" + prefectureId;
			} else {
				searchQuery = searchQuery + "/prefecture/";
			}
			new MyAPIClient(clearList).get(
					"/user/search/word/" + searchText + searchQuery, params,
					UserAndCoordinatesWithOffset.class);
		}
	}

    @Override
    protected void OnEmpty() {
        ((TextView)layout.findViewById(R.id.searchInfo)).setText(R.string.search_not_found);
        layout.findViewById(R.id.searchInfo).setVisibility(View.VISIBLE);
    }

    @Override
    protected void OnExist() {
        showSearchFormOrResult(false);
    }

    private void showSearchFormOrResult(boolean formVisible) {
        // The same switch serves both ways: formVisible true shows the gender, prefecture, header
        // and button rows and hides the list, and false does the reverse.
        layout.findViewById(R.id.searchInfo).setVisibility(View.GONE);
        layout.findViewById(R.id.searchGender).setVisibility(formVisible ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.searchPrefecture).setVisibility(formVisible ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.searchHeader).setVisibility(formVisible ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.searchButton).setVisibility(formVisible ? View.VISIBLE : View.GONE);
        results.setVisibility(formVisible ? View.GONE : View.VISIBLE);
        isResultShown = !formVisible;
        setTitle(formVisible ? titleForForm() : createSearchTargetRow());
    }

    private String titleForForm() {
        return getString(R.string.user_search);
    }

    private void setTitle(String title) {
        this.title = title;
        // An empty title falls back to the form title, for instance the summary of a search with
        // no keyword, any gender and no prefecture.
        getActivity().getActionBar().setTitle(this.title.isEmpty() ? titleForForm() : this.title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The custom action bar view is turned off while this screen is showing and turned back on
        // in onPause.
        if (getActivity() != null) {
            setTitle(title);
            getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * 戻るボタン処理.
     * 検索結果表示中なら検索フォームに戻す。でなければスーパークラスの処理に任せる
     *
     * @return true:検索フォームに戻した　それ以外はスーパークラスの結果
     */
    @Override
    public boolean onBackPressed() {
        boolean retVal = false;

        // Back first leaves the results for the form and reports the press as handled.
        if (isResultShown) {
            reshowSearchForm();
            retVal = true;
        } else {
            retVal = super.onBackPressed();
        }

        return retVal;
    }

    /** 検索結果戻るボタン処理.フォーム表示 */
    private void reshowSearchForm() {
        showSearchFormOrResult(true);
    }

}
