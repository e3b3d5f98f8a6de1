/*
 * Supplies tag suggestions to an auto-complete view by querying the keyword-suggest API with what
 * the user has typed. Android's Filter calls performFiltering on a worker thread, where the API
 * call is made synchronously, then publishResults on the UI thread, which swaps resultList and
 * notifies the view. With disableFiltering set, the filter passes back the current list without
 * calling the API, and publishResults changes nothing.
 */
package jp.lanmezo.coordisnap.upload.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.SuggestKeywords;

public class TagAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * The list the adapter shows; getCount reads its size, so it has to be set through
     * setInputedTagList or a published result before the view asks for a count.
     */
    public ArrayList<String> resultList;
    public ArrayList<String> inputedTagList;
    /**
     * When true, performFiltering skips the API call and publishResults leaves the shown list
     * unchanged.
     */
    public boolean disableFiltering = false;
    CoordiSnapAPI api;

    public TagAutoCompleteAdapter(Context context, int layout) {
        super(context, layout);
        api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

    public void setInputedTagList(ArrayList<String> tags) {
        inputedTagList = tags;
        // The given tags become the shown list until a filter result replaces it.
        this.setResultList(tags);
    }

    public void setDisableFiltering(boolean disableFiltering) {
        this.disableFiltering = disableFiltering;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        // Indexes past the end yield an empty string instead of throwing.
        return index < resultList.size() ? resultList.get(index) : "";
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            FilterResults filterResults;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                filterResults = new FilterResults();
                if (disableFiltering && resultList != null) {
                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                } else if (constraint != null) {

                    // A blocking network call, run on the filter's worker thread; a null
                    // constraint skips it and returns empty results.
                    SuggestKeywords result = api.keywordSuggest(String.valueOf(constraint));
                    // An empty keyword list leaves count at 0, so publishResults invalidates the
                    // view rather than showing an empty list.
                    if (!result.keywords.isEmpty()) {
                        filterResults.values = result.keywords;
                        filterResults.count = result.keywords.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                if (!disableFiltering) {
                    if (results != null && results.count > 0) {
                        // Replaces the shown list with the suggestions; when there are no results
                        // the old list is kept and the view is only told its data is invalid.
                        setResultList((ArrayList<String>) results.values);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        };
    }

    public void setResultList(ArrayList<String> resultList) {
        this.resultList = resultList;
    }
}
