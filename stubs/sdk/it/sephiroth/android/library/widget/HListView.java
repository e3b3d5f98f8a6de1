// Stand-in for it.sephiroth's HListView (not served by any registry here): a list view that lays its adapter's items out in a row and scrolls sideways.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one view per adapter item, left to right, and rebuilds them when the adapter reports a
 * change. Item views of the same view type are handed back to the adapter for reuse.
 */
public class HListView extends HorizontalScrollView {

    private final LinearLayout row;
    /** The view type of each view in row, by position. */
    private final List<Integer> rowTypes = new ArrayList<>();
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void populate() {
        View[] old = new View[row.getChildCount()];
        int[] oldTypes = new int[old.length];
        for (int i = 0; i < old.length; i++) {
            old[i] = row.getChildAt(i);
            oldTypes[i] = i < rowTypes.size() ? rowTypes.get(i) : -1;
        }
        row.removeAllViews();
        rowTypes.clear();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            int type = adapter.getItemViewType(position);
            View convertView = null;
            for (int i = 0; i < old.length; i++) {
                if (old[i] != null && oldTypes[i] == type && type >= 0) {
                    convertView = old[i];
                    old[i] = null;
                    break;
                }
            }
            View item = adapter.getView(position, convertView, row);
            rowTypes.add(type);
            ViewGroup.LayoutParams params = item.getLayoutParams();
            LinearLayout.LayoutParams rowParams = params == null
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(params);
            row.addView(item, rowParams);
        }
    }
}
