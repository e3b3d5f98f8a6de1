/*
 * Presents a searchable list of brand names and returns the chosen or typed name to the calling
 * screen as a result extra. The list starts with a "not set" row, then up to five recently used
 * names kept in preferences, then the brand catalogue in PropertiesInfo. Each edit in the search
 * field runs the adapter's filter, which rebuilds the displayed list from the unfiltered copy.
 * Tapping a row, or submitting non-blank text from the field, sets RESULT_OK, records the name in
 * the recent-name history and finishes.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Brand;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

import org.apache.commons.lang3.StringUtils;

public class SearchBrandActivity extends StandardFragmentBaseActivity {

    // 選択結果を返すためのKey
    public static final String INTENT_EXTRA_BRAND_NAME = "brand_name";

    // ブランドのリスト(フィルター未適用の元リスト)
    private List<BrandNameItems> brandNameAllList;

    // ブランドのリスト
    private List<BrandNameItems> brandNameFilterList;

    // リストの表示View
    private ListView listView;

    // アダプター
    private BrandNameRowAdapter adapter;

    /**
     * Starts this screen for a result; the picked name comes back in the caller's onActivityResult
     * under INTENT_EXTRA_BRAND_NAME.
     */
    public static void startSearchBrandActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchBrandActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment variant, so the result is delivered to the fragment's own onActivityResult rather
     * than only to its activity.
     */
    public static void startSearchBrandActivity(Fragment caller, int requestCode) {
        Intent intent = new Intent(caller.getActivity(), SearchBrandActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_brand);
        setTitle(R.string.brand_name);

        // ブランド名のリストを生成
        brandNameAllList = createBrandNameList();
        // フィルター適用後のリスト用にも別リストを生成
        brandNameFilterList = createBrandNameList();
        // リスト用アダプターの生成
        adapter = new BrandNameRowAdapter(this, brandNameFilterList);
        listView = (ListView) findViewById(R.id.searchList);
        // The adapter is backed by brandNameFilterList, which publishResults clears and refills;
        // because it is a separate list from brandNameAllList, that clear never empties the source
        // the filter reads from.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's backing list, so it matches the row shown even
                // after filtering; the "not set" row returns an empty name, which addBrandList
                // then ignores.
                BrandNameItems item = brandNameFilterList.get(position);
                Intent intent = new Intent();
                intent.putExtra(INTENT_EXTRA_BRAND_NAME, item.name);
                setResult(RESULT_OK, intent);
                addBrandList(item.name);
                finish();
            }
        });
        // フィルター入力用EditTextの文字変化Listenerを設定
        AutoCompleteTextView searchEdit = (AutoCompleteTextView) findViewById(R.id.searchText);
        // Every edit, including clearing the field, reruns the filter with the full current text.
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView searchEdit, int actionId, KeyEvent event) {
                // 文字送りが押下された場合
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_NULL)) {
                    // EditTextの入力値を取得
                    String brandName = searchEdit.getText().toString().trim();
                    Toast.makeText(SearchBrandActivity.this.getBaseContext(), brandName, Toast.LENGTH_SHORT).show();
                    // 入力値がある場合のみ
                    if (!StringUtils.isEmpty(brandName)) {
                        // Blank input keeps the screen open; otherwise the trimmed text is
                        // returned and saved to history even when no catalogue brand matches it.
                        Intent intent = new Intent();
                        intent.putExtra(INTENT_EXTRA_BRAND_NAME, brandName);
                        setResult(RESULT_OK, intent);
                        addBrandList(brandName);
                        finish();
                    }
                }
                // Returning false lets the framework go on with its default handling of the
                // action.
                return false;
            }
        });

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //アクションバーに戻るを設置
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.select_brand));

    }

    /**
     * ブランド名のリストを生成します。
     *
     * @return ブランド名リスト
     */
    private List<BrandNameItems> createBrandNameList() {
        // Rows are built in a fixed order: the "not set" row, history names, then catalogue
        // brands, so a history name that is also in the catalogue appears twice.
        List<BrandNameItems> list = new ArrayList<BrandNameItems>();
        // 未選択項目の追加
        list.add(new BrandNameItems("", getString(R.string.not_set)));

        // 直前まで検索に使用されたブランド名のリストを追加
        for (String searchLog : getBrandList()) {
            // Empty entries come from splitting an empty stored string, which yields one empty
            // element, and are dropped here.
            if (StringUtils.isNotEmpty(searchLog)) {
                list.add(new BrandNameItems(searchLog, ""));
            }
        }

        // アプリで管理されているブランド名のリストの追加
        for (Brand brand : PropertiesInfo.instance.brands) {
            // Catalogue rows carry their kana reading as the second line, which also lets the
            // filter match by reading.
            list.add(new BrandNameItems(brand.name, brand.kana));
        }
        return list;
    }

    /**
     * Reads the recent-name history, stored as one preference string joined by "####", and returns
     * at most its first five entries, newest first. Example: "A####B####" splits into [A, B],
     * because String.split drops trailing empty strings. The result is a fixed-size view backed by
     * an array, so callers that need to add entries must copy it first.
     */
    private List<String> getBrandList() {
        String searchListString = PreferencesUtils.getBrandName();
        List<String> finalList = Arrays.asList(searchListString.split("####"));
        int maxItem = 5;
        if (finalList.size() <= maxItem)
            maxItem = finalList.size();
        // subList throws if the end exceeds the size, hence the clamp to the list size above.
        return finalList.subList(0, maxItem);
    }

    // Add search list.
    private void addBrandList(String brand) {
        // Null or blank names are not recorded.
        if ((brand != null) && !brand.trim().isEmpty()) {
            List<String> previousList = getBrandList();
            boolean contain = false;
            for (String item : previousList) {
                // Duplicates are matched case-insensitively after trimming; on a match the history
                // is written back unchanged, so the name keeps its old position instead of moving
                // to the front.
                if (item.toLowerCase().trim().equals(brand.toLowerCase().trim()))
                    contain = true;
            }
            List<String> finalList = new ArrayList<String>();
            if (!contain)
                finalList.add(brand);
            finalList.addAll(previousList);
            StringBuilder sb = new StringBuilder();
            for (String item : finalList) {
                // A separator follows each non-empty entry. Example: previous [""] plus "X" gives
                // "X####"; previous [A, B] plus "X" gives "X####A####B####". Up to six names can
                // be stored, but getBrandList reads back only five, so the oldest falls off.
                sb.append(item);
                if (!item.isEmpty())
                    sb.append("####");
            }
            PreferencesUtils.putBrand(sb.toString().trim());
        }
    }

    /**
     * リスト行用のアダプタ
     */
    private class BrandNameRowAdapter extends ArrayAdapter<BrandNameItems> {

        /**
         * Created on the first getFilter call and reused afterwards.
         */
        private Filter filter;

        /**
         * コンストラクタ<br>
         *
         * @param context Context
         */
        BrandNameRowAdapter(Context context, List<BrandNameItems> objects) {
            // The layout resource is 0 because getView inflates its own row layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // With no recycled view a row is inflated and its ViewHolder is stored as the tag;
            // recycled rows reuse that holder and skip the view lookups.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.search_brand_row, null);
                holder = createHolder(view);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // 表示するデータの設定
            setDynamicData(position, holder);
            return view;
        }

        private void setDynamicData(int position, ViewHolder holder) {
            BrandNameItems item = getItem(position);
            holder.rowBrandName.setText(item.name);
            // History rows have an empty local name, so their second line is removed with GONE;
            // the "not set" row has an empty name and shows only its second line.
            if (item.localName.length() != 0) {
                holder.rowBrandLocalName.setVisibility(View.VISIBLE);
                holder.rowBrandLocalName.setText(item.localName);
            } else {
                holder.rowBrandLocalName.setVisibility(View.GONE);
            }
        }

        private ViewHolder createHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.rowBrandName = (TextView) view.findViewById(R.id.row_brand_name);
            holder.rowBrandLocalName = (TextView) view.findViewById(R.id.row_brand_local_name);
            view.setTag(holder);
            return holder;
        }

        /**
         * listの各行
         */
        private class ViewHolder {
            TextView rowBrandName;
            TextView rowBrandLocalName;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ModelFilter();
            }
            return filter;
        }

        private class ModelFilter extends Filter {

            /**
             * Runs on a worker thread, as Filter requires, and returns a new list instead of
             * touching the adapter's data.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                String trim = constraint.toString().trim();
                String filterString = trim.toLowerCase();
                List<BrandNameItems> filterList = new ArrayList<BrandNameItems>();
                // For non-blank input the typed text becomes the first row, so a name outside the
                // list can be picked, followed by every item whose combined text contains the
                // query. Example: " Ab " trims to "Ab" and is matched as "ab"; a blank query
                // restores the full list, "not set" row included.
                if ((filterString != null) && (trim.length() > 0)) {
                    // 表示用リストに入力値全体を追加
                    BrandNameItems fillterItem = new BrandNameItems(trim, "");
                    filterList.add(fillterItem);
                    int count = brandNameAllList.size();
                    for (int i = 0; i < count; i++) {
                        BrandNameItems filterableString = brandNameAllList.get(i);
                        // The query is not kana-converted: typed hiragana matches the hiragana
                        // copy of a reading, and typed katakana matches the reading itself.
                        if (filterableString.getTextData().toLowerCase().contains(filterString)) {
                            filterList.add(filterableString);
                        }
                    }
                } else {
                    filterList.addAll(brandNameAllList);
                }

                // 表示用リストに結果を設定
                result.count = filterList.size();
                result.values = filterList;
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; the backing list is refilled in place and the adapter is
                // then told to redraw.
                brandNameFilterList.clear();
                brandNameFilterList.addAll((ArrayList<BrandNameItems>) results.values);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * リスト表示とフィルタリング機能のためのオリジナルのオブジェクト
     */
    private class BrandNameItems {

        /**
         * 表示するブランド名
         */
        final String name;

        /**
         * 表示するかなか英字表記
         */
        final String localName;

        /**
         * 表示するかなか英字表記のカナ表示版
         */
        final String localNameKana;

        /**
         * コンストラクタ
         *
         * @param name       ブランド名
         * @param localNames 空文字、もしくはかなや英字での表記
         */
        BrandNameItems(String name, String localNames) {
            // localNames must not be null, because convertKana wraps it in a StringBuffer and
            // setDynamicData calls length on it.
            this.name = name;
            this.localName = localNames;
            this.localNameKana = convertKana(localNames);
        }

        /**
         * Joining the three fields lets a single contains check in the filter search the name, the
         * reading and its hiragana form together.
         */
        String getTextData() {
            return name + "#" + localName + "#" + localNameKana;
        }

        /**
         * かな文字をすべてひらがなに変換します。
         *
         * @param input カナ文字列
         * @return ひらがな文字列
         */
        private String convertKana(String input) {
            StringBuffer instream = new StringBuffer(input);
            // The length is read again on each pass because the ヴ case inserts a character and
            // makes the buffer longer.
            for (int i = 0; i < instream.length(); i++) {
                char input_c = instream.charAt(i);
                if (input_c >= 0x30A1 && input_c <= 0x30F3) {
                    // 'ァ'(0x30A1)〜'ン'(0x30F3)→'ぁ'(0x3041)〜'ん'(0x3093)
                    instream.setCharAt(i, (char) (input_c - 0x30A1 + 0x3041));
                } else if (input_c == 0x30F5) {// 'ヵ'(0x30F5)
                    instream.setCharAt(i, (char) 0x304B);
                } else if (input_c == 0x30F6) {// 'ヶ'(0x30F6)
                    instream.setCharAt(i, (char) 0x3051);
                } else if (input_c == 0x30F4) {// 'ヴ'(0x30F4)
                    instream.setCharAt(i, (char) 0x3046);// 'う'
                    instream.insert(i + 1, (char) 0x309B);// ゛
                    // Skips the inserted voiced mark so it is not examined again.
                    i++;
                }
            }
            return instream.toString();
        }
    }

    /**
     * フィルタリング用の文字入力変化Listener
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change hands the whole text to the filter; Filter cancels earlier requests that
            // have not run yet, so the last text typed decides the list.
            adapter.getFilter().filter(s.toString());
        }
    };
}
