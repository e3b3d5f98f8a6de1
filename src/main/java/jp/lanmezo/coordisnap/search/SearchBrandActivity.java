/*
 * Lets the user pick a brand name and returns it to the caller as an activity result under
 * INTENT_EXTRA_BRAND_NAME. onCreate builds two equal lists of rows: a not-set row, up to five
 * recent picks from preferences, then the brands from PropertiesInfo. It shows one list through
 * the adapter and keeps the other as the filter source. Each text edit runs the adapter's filter,
 * which rebuilds the shown list in place. Tapping a row, or pressing search with non-empty text,
 * sets the result, records the name in the history and finishes.
 */
package jp.lanmezo.coordisnap.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

import org.apache.commons.lang3.StringUtils;

public class SearchBrandActivity extends AppCompatActivity  {

    /**
     * Result extra key; it holds the chosen name, which is empty when the not-set row is picked.
     */
    public static final String INTENT_EXTRA_BRAND_NAME = "brand_name";
    /**
     * Intent extra key; when true, only brands with isOfficial are listed after the history rows.
     */
    public static final String SELECT_OFFICIAL="select_official";

    private boolean selectOfficial = false;
    private BrandNameRowAdapter adapter;

    /**
     * Unfiltered rows that the filter searches; only assigned in onCreate.
     */
    private List<BrandNameItems> brandNameAllList;
    /**
     * Backing list of the adapter. publishResults clears and refills it in place, so item-click
     * positions index this list directly.
     */
    private List<BrandNameItems> brandNameFilterList;

    /**
     * Sends no extras, so selectOfficial stays false; the result goes to the activity's
     * onActivityResult with requestCode.
     */
    public static void startSearchBrandActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchBrandActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
    public static void startSearchBrandActivity(Fragment caller, int requestCode) {
        startSearchBrandActivity(caller, requestCode, false);
    }
    /**
     * Started from the fragment, so the result is delivered to the fragment's onActivityResult.
     */
    public static void startSearchBrandActivity(Fragment caller, int requestCode, boolean selectOfficial) {
        Intent intent = new Intent(caller.getActivity(), SearchBrandActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(SELECT_OFFICIAL, selectOfficial);
        intent.putExtras(bundle);
        caller.startActivityForResult(intent, requestCode);
    }

    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //なにもなし
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //なにもなし
        }
        @Override
        public void afterTextChanged(Editable s) {

            // Runs on every edit. Filter calls performFiltering off the UI thread and
            // publishResults on it, so the list updates asynchronously.
            adapter.getFilter().filter(s.toString());

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());

        // Extras are absent when the Activity overload was used, so the flag then keeps its
        // default of false.
        if (getIntent().getExtras() != null) {
            selectOfficial = getIntent().getExtras().getBoolean(SELECT_OFFICIAL, false);
        }

        setContentView(R.layout.search_brand);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        setTitle(R.string.brand_name);

        // Built twice to get two separate lists. publishResults clears brandNameFilterList, which
        // would also empty the source if both fields pointed at one list.
        brandNameAllList = createBrandNameList();
        brandNameFilterList = createBrandNameList();

        adapter = new BrandNameRowAdapter(this, brandNameFilterList);

        ListView listView = (ListView) findViewById(R.id.searchList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position matches because the adapter's rows are this list. Picking the
                // not-set row returns an empty name, which addBrandList skips.
                BrandNameItems items = brandNameFilterList.get(arg2);

                Intent intent = new Intent();
                intent.putExtra(INTENT_EXTRA_BRAND_NAME, items.name);

                setResult(Activity.RESULT_OK, intent);
                addBrandList(items.name);

                finish();
            }
        });

        AutoCompleteTextView searchEdit = (AutoCompleteTextView)findViewById(R.id.searchText);
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what arrives when Enter is pressed rather than an IME action. Blank
                // input only shows a toast and leaves the screen open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    String text = v.getText().toString().trim();
                    Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();

                    if (!StringUtils.isEmpty(text)) {

                        Intent intent = new Intent();
                        intent.putExtra(INTENT_EXTRA_BRAND_NAME, text);
                        setResult(Activity.RESULT_OK, intent);

                        addBrandList(text);

                        finish();
                    }
                }
                // Returning false lets the editor's default handling still run.
                return false;
            }
        });

        // Keeps the keyboard closed when the screen opens, so the list is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(getResources().getString(R.string.select_brand));
    }

    /**
     * Row order is the not-set row (empty name, not_set label), then history names with no local
     * name, skipping empty entries from the stored string, then catalog brands with their kana as
     * the local name. The condition reduces to !selectOfficial || brand.isOfficial.
     */
    private List<BrandNameItems> createBrandNameList() {

        List<BrandNameItems> items = new ArrayList<>();
        items.add(new BrandNameItems("", getString(R.string.not_set)));
        for (String brand : getBrandList()) {
            if (StringUtils.isNotEmpty(brand)) {
                items.add(new BrandNameItems(brand, ""));
            }
        }

        for (Brand brand : PropertiesInfo.instance.brands) {
            if (selectOfficial && brand.isOfficial || !selectOfficial) {
                items.add(new BrandNameItems(brand.name, brand.kana));
            }
        }
        return items;
    }

    /**
     * Splits the stored history on the #### separator and keeps at most the first five entries.
     * With six stored names, the newest five are returned, because addBrandList puts new names
     * first.
     */
    private List<String> getBrandList() {
        //最大５件をログとして保持する
        final int keepLogCount = 5;

        String[] brands = PreferencesUtils.getBrandName().split("####");
        List<String> brandList = Arrays.asList(brands);
        return brandList.subList(0, brandList.size() <= keepLogCount ? brandList.size() : keepLogCount);
    }

    /**
     * Saves the history with the new name first unless it is already there. Duplicates are found
     * by a case-insensitive, trimmed comparison, and an existing name keeps its place rather than
     * moving up. For example, stored "A####B####" plus "C" becomes "C####A####B####", while adding
     * "a" leaves it unchanged.
     */
    private void addBrandList(String brand) {

        if (brand != null && !brand.trim().isEmpty()) {
            //現在の履歴を取得する
            List<String> searchLog = getBrandList();
            boolean found = false;

            //登録しようとしている単語が履歴にすでにあるかないか？
            for (String s : searchLog) {
                if (s.toLowerCase().trim().equals(brand.toLowerCase().trim())) {
                    found = true;
                }
            }
            List<String> searchSave = new ArrayList<>();
            //単語がまだ履歴にない場合は、現在の履歴のトップに追加する
            if (!found) {
                searchSave.add(brand);
            }
            // The saved string may list six names; the five-name cap is applied when getBrandList
            // reads it back.
            searchSave.addAll(searchLog);

            //保存用に加工
            StringBuilder sb = new StringBuilder();
            for (String set : searchSave) {
                //ここで区切り用の記号を付与
                sb.append(set);
                // Empty entries get no separator, so they drop out of the saved string.
                if (!set.isEmpty()) {
                    sb.append("####");
                }
            }
            //保存
            PreferencesUtils.putBrand(sb.toString().trim());
        }
    }

    /**
     * One list row: name is what gets returned and localName is the second line. localNameKana
     * adds a hiragana form so that queries typed in hiragana also match katakana readings.
     */
    private class BrandNameItems {

        final String name;
        final String localName;
        final String localNameKana;

        BrandNameItems(String name, String localName) {
            this.name = name;
            this.localName = localName;
            localNameKana = convertKana(localName);
        }

        /**
         * Joined search text; the filter lowercases it and looks for the query anywhere in the
         * name, local name or kana.
         */
        String getTextData() {
            return name + "#" + localName + "#" + localNameKana;
        }

        /**
         * Maps full-width katakana ァ through ン to hiragana by the fixed offset between the two
         * blocks, e.g. "ブランド" becomes "ぶらんど". ヵ and ヶ are mapped one by one, and ヴ becomes う
         * followed by a separate ゛ mark.
         */
        private String convertKana(String data) {
            StringBuilder sb = new StringBuilder(data);

            for (int i = 0; i < sb.length(); i++) {
                char ch = sb.charAt(i);
                if (ch >= 'ァ' && ch <= 'ン') {
                    sb.setCharAt(i, (char) (ch - 'ァ' + 'ぁ'));
                } else if (ch == 'ヵ') {
                    sb.setCharAt(i, 'か');
                } else if (ch == 'ヶ') {
                    sb.setCharAt(i, 'け');
                } else if (ch == 'ヴ') {
                    sb.setCharAt(i, 'う');
                    sb.insert(i + 1, '゛');
                    // Skips the inserted mark; the loop re-reads sb.length(), so the longer string
                    // is still scanned to its end.
                    i++;
                }
            }
            return sb.toString();
        }
    }

    private class BrandNameRowAdapter extends ArrayAdapter<BrandNameItems> {
        private Filter filter;

        BrandNameRowAdapter(Context context, List<BrandNameItems> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: a new view gets a holder stored in its tag, and a reused view
            // hands that holder back, which avoids repeating findViewById.
            if (convertView == null) {
                //インフレート
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_brand_row, null);

                //ViewHolder生成
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // データの張り付け
            setDynamicData(position, holder);

            return convertView;

        }

        private void setDynamicData(int position, ViewHolder holder) {

            //データ張り付け
            BrandNameItems items = getItem(position);

            holder.rowBrandName.setText(items.name);
            // The second line shows only when there is a local name and is set to GONE otherwise,
            // so the row shrinks. History rows and typed-text rows have none.
            if (items.localName.length() != 0) {
                holder.rowBrandLocalName.setVisibility(View.VISIBLE);
                holder.rowBrandLocalName.setText(items.localName);
            } else {
                holder.rowBrandLocalName.setVisibility(View.GONE);
            }
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();

            holder.rowBrandName = (TextView) convertView.findViewById(R.id.row_brand_name);
            holder.rowBrandLocalName = (TextView) convertView.findViewById(R.id.row_brand_local_name);

            convertView.setTag(holder);
            return holder;
        }

        private class ViewHolder {
            TextView rowBrandName;
            TextView rowBrandLocalName;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused for all later queries.
            if (filter == null) {
                filter = new ModelFilter();
            }

            return filter;
        }

        private class ModelFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults result = new FilterResults();
                String filterString = constraint.toString().trim();
                String filterPattern = filterString.toLowerCase();

                List<BrandNameItems> filterList = new ArrayList<>();
                // A non-empty query first adds itself as a row, so the user can pick a name not in
                // the list. It then adds each source row whose joined text contains the lowercased
                // query. An empty or blank query restores every source row.
                if ((filterPattern != null) && (filterString.length() > 0)) {
                    filterList.add(new BrandNameItems(filterString, ""));

                    for (int i = 0, l = brandNameAllList.size(); i < l; i++) {
                        BrandNameItems m = brandNameAllList.get(i);
                        if (m.getTextData().toLowerCase().contains(filterPattern)) {
                            filterList.add(m);
                        }
                    }

                } else {
                    filterList.addAll(brandNameAllList);
                }
                result.count = filterList.size();
                result.values = filterList;

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread: the shown list is replaced in place, then the adapter is
                // told to redraw.
                brandNameFilterList.clear();
                brandNameFilterList.addAll((ArrayList<BrandNameItems>) results.values);
                adapter.notifyDataSetChanged();
            }

        }

    }


}
