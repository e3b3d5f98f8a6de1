/*
 * Builds one TextView tab per adapter page in a horizontally scrolling strip and keeps the tabs
 * and the ViewPager in step both ways. A tab click sets the pager's current item, and the
 * page-change listener selects the matching tab and scrolls to it. setViewPager can be called
 * again: it detaches the listener from the previous pager and rebuilds every tab. The adapter must
 * therefore be set, with its pages, before the call.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, from the adapter's page titles (and sub titles of a
 * SubTextFragmentPagerAdapter). Tapping a tab shows its page; the tab of the shown page is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as the scroll view, which lets evenly distributed tabs
        // share the whole width.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(ViewPager viewPager) {
        setViewPager(viewPager, true);
    }

    /**
     * distributeEvenly: the tabs share the width; otherwise each is as wide as its title.
     */
    public void setViewPager(final ViewPager viewPager, boolean distributeEvenly) {
        // Detaching the old listener stops a previous pager from selecting tabs of the new one.
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (adapter instanceof SubTextFragmentPagerAdapter) {
                CharSequence sub = ((SubTextFragmentPagerAdapter) adapter).getPageSubTitle(i);
                if (sub != null) {
                    // The sub title becomes a second line of the same tab text. A null sub title
                    // leaves the title as it is.
                    title = title + "\n" + sub;
                }
            }
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with zero width splits the strip equally among the tabs. wrap_content makes
            // each tab as wide as its text.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Marks the starting tab here, because the listener only hears about later page changes.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // A position with no tab gives null, and then there is no scroll.
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }
}
