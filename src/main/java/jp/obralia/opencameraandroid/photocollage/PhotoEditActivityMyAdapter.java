package jp.obralia.opencameraandroid.photocollage;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.util.layout.LayoutUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;

/**
 * The photo editor's tab bar (the horizontal list R.id.listview): add photo, stamps, backgrounds,
 * in PhotoEditActivityConsts order, each an equal share of the bar's width.
 *
 * <p>Tapping the stamp or background tab opens its panel and marks the tab; tapping the marked tab
 * again closes the panel. The add-photo tab closes any panel and opens the photo chooser.
 */
public class PhotoEditActivityMyAdapter extends BaseAdapter {

    private final PhotoEditActivity mActivity;
    private final List<PhotoEditActivityConsts.TAB_ID> mTabs;
    private PhotoEditActivityConsts.TAB_ID mSelectedTab = null;

    public PhotoEditActivityMyAdapter(PhotoEditActivity activity) {
        mActivity = activity;
        mTabs = PhotoEditActivityConsts.getTabIdList();
    }

    /** The width the tabs share: the screen width. */
    public static int getSeparatedWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    /**
     * The bar's height for the shared width: half of one tab's width (tabs are twice as wide as
     * tall, about 60 dp on a phone).
     */
    public static int getViewHeight(int separatedWidth) {
        return separatedWidth / (getTabCount() * 2);
    }

    private static int getTabCount() {
        return Math.max(1, PhotoEditActivityConsts.getTabIdList().size());
    }

    /** The tab whose panel is open, or null. */
    public PhotoEditActivityConsts.TAB_ID getSelectedTab() {
        return mSelectedTab;
    }

    /**
     * Acts as if the marked tab were tapped again, which closes its panel (after a stamp was
     * chosen). Does nothing when no panel is open.
     */
    public void emulateSelect() {
        if (mSelectedTab != null) {
            onTabClick(mSelectedTab);
        }
    }

    /** A tap on the tab. */
    public void onTabClick(PhotoEditActivityConsts.TAB_ID tab) {
        TrackUtils.GAEvent(mActivity, "PHOTO_EDIT_TAB", tab.getId());
        if (tab == PhotoEditActivityConsts.TAB_ID.ADD_IMAGE) {
            mSelectedTab = null;
            notifyDataSetChanged();
            mActivity.switchTabContent(tab.getId(), false);
            return;
        }
        boolean dismiss = tab == mSelectedTab;
        mSelectedTab = dismiss ? null : tab;
        notifyDataSetChanged();
        mActivity.switchTabContent(tab.getId(), dismiss);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public PhotoEditActivityConsts.TAB_ID getItem(int position) {
        return mTabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null || cell.findViewById(R.id.tabContent) == null) {
            cell = LayoutUtils.inflate(mActivity, R.layout.cell_view_menu_tab, null);
        }
        final PhotoEditActivityConsts.TAB_ID tab = getItem(position);
        TextView content = (TextView) cell.findViewById(R.id.tabContent);
        content.setText(tab.getName());
        content.setBackgroundResource(getTabBackground(tab, tab == mSelectedTab));
        content.setSelected(tab == mSelectedTab);
        int separatedWidth = getSeparatedWidth(mActivity.getResources());
        LayoutUtils.View.setSize(content, separatedWidth / getTabCount(), getViewHeight(separatedWidth));
        cell.setTag(tab);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(tab);
            }
        });
        return cell;
    }

    private static int getTabBackground(PhotoEditActivityConsts.TAB_ID tab, boolean selected) {
        switch (tab) {
            case STAMP:
                return selected ? R.drawable.oc_menu_tab_stamp_highlighted : R.drawable.oc_menu_tab_stamp_normal_touchable;
            case ADD_BACKGROUND_IMAGE:
                return selected ? R.drawable.oc_menu_tab_bg_highlighted : R.drawable.oc_menu_tab_bg_normal_touchable;
            case ADD_IMAGE:
            default:
                return R.drawable.oc_menu_tab_photo;
        }
    }
}
