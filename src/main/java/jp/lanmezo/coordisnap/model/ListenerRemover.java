/*
 * Walks a view tree depth-first, clearing click listeners from clickable views and detaching
 * adapters from AdapterViews, children before their parent. The public single-view entry handles
 * one root and all its descendants, while the ListView overload also walks header and footer views
 * passed in separately as their own trees. All work is static, and each view that is changed is
 * logged.
 */
package jp.lanmezo.coordisnap.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.lanmezo.coordisnap.util.GLog;

/**
 * Clickリスナーとアダプタを削除する
 */
public enum ListenerRemover {
    INSTANCE;

    public static void removeOnClickListenersAndAdapters(final View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                // The cast selects the private ViewGroup overload, which clears only the
                // descendants; the root itself is handled on the next line.
                removeOnClickListenersAndAdapters((ViewGroup) view);
            }
            removeOnClickListenerAndAdapter(view);
        }
    }

    public static void removeOnClickListenersAndAdapters(final ListView view, final View header, final View footer) {
        if (view != null) {
            // Without the cast a ListView would bind to the private ViewGroup overload and the
            // ListView itself would be skipped; casting to View clears it as well as its children.
            removeOnClickListenersAndAdapters((View) view);
        }
        if (header != null) {
            removeOnClickListenersAndAdapters(header);
        }
        if (footer != null) {
            removeOnClickListenersAndAdapters(footer);
        }
    }

    private static void removeOnClickListenersAndAdapters(final ViewGroup v) {
        if (v != null) {
            int childcount = v.getChildCount();
            // Recursion depth equals the depth of the tree, and each child's subtree is cleared
            // before the child itself.
            for (int i = 0; i <childcount; i++) {
                final View child = v.getChildAt(i);

                if (child instanceof ViewGroup) {
                    removeOnClickListenersAndAdapters((ViewGroup) child);
                }

                removeOnClickListenerAndAdapter(child);
            }
        }
    }

    private static void removeOnClickListenerAndAdapter(View v) {
        if (v != null) {
            // AdapterView rejects setOnClickListener with an exception, so these views only lose
            // their adapter, and only when one is set.
            if (v instanceof AdapterView<?>) {
                final Adapter adapter = ((AdapterView<?>) v).getAdapter();
                if (adapter != null) {
                    ((AdapterView<?>) v).setAdapter(null);
                    GLog.d("REMOVED ADAPTERS", v.toString());
                }
            } else if (v.isClickable()) {
                v.setOnClickListener(null);
                GLog.d("REMOVED LISTENERS", v.toString());
            }
        }
    }

}
