/*
 * Binds a feed card that shows up to four recommended searches, each a thumbnail with a title and
 * coordinate count. The constructor collects the four cell slots into recommendCells in index
 * order. setData walks the same indices, filling a slot for each recommended entry and hiding the
 * rest. Tapping a thumbnail hands the entry's search conditions and tracking code to
 * SearchMoreOnClickListener.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedSearch;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendTextCell extends RecyclerView.ViewHolder {

    /**
     * Must match the number of cell_N containers in feed_card_text_recommends, since the
     * constructor looks up exactly this many.
     */
    public static final int CELL_COUNT = 4;

    final View header;
    final TextView mainTitle;
    final TextView subTitle;
    final List<RecommendCell> recommendCells = new ArrayList<>();

    private RecommendTextCell(View convertView, Activity activity) {
        super(convertView);

        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources resources = activity.getResources();
        String pkgName = activity.getPackageName();
        // Slots are found by building the names cell_0 through cell_3 and resolving them at
        // runtime with getIdentifier, so the list index equals the digit in the id.
        for (int i = 0; i < CELL_COUNT; ++i) {
            FrameLayout layout = (FrameLayout) convertView.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName));
            RecommendCell cell = new RecommendCell();
            cell.layout = layout;
            cell.imageView = (ImageView) layout.findViewById(R.id.recommend_image);
            cell.mainTitle = (TextView) layout.findViewById(R.id.main_title);
            cell.coordiCount = (TextView) layout.findViewById(R.id.coordinate_number_count);
            recommendCells.add(cell);
        }
    }

    public static RecommendTextCell getViewHolder(Fragment fragment, ViewGroup parent) {
        final Activity activity = fragment.getActivity();
        final View convertView = LayoutInflater.from(activity).inflate(R.layout.feed_card_text_recommends, parent, false);
        return new RecommendTextCell(convertView, activity);
    }

    public void setData(Fragment fragment, Recommend recommend) {
        // A null recommend or a null coordinate list leaves every view as the previous bind set
        // it.
        if (recommend == null || (recommend.recommendedCoordinates == null)) {
            return;
        }
        mainTitle.setText(recommend.title);
        // A null subtitle clears the previous text.
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        int recommendedCoordinateCount = recommend.recommendedCoordinates.size();
        // Loops over slots, not entries: with two entries slots 0 and 1 are shown and slots 2 and
        // 3 are set to GONE, and with six entries only the first four are used.
        for (int i = 0; i < CELL_COUNT; ++i) {
            RecommendCell cell = recommendCells.get(i);
            if (i < recommendedCoordinateCount) {
                cell.layout.setVisibility(View.VISIBLE);
                RecommendedSearch recommendedSearch = recommend.recommendedCoordinates.get(i);
                ImageLoader.loadImage(fragment.getActivity(),
                        cell.imageView,
                        recommendedSearch.thumbnail.url);

                cell.mainTitle.setText(recommendedSearch.title);
                cell.coordiCount.setText(String.format(fragment.getString(R.string.coordi_number_label), recommendedSearch.coordinateAllCount));
                // A new SearchMoreOnClickListener is made on each bind, so a reused slot searches
                // with the current entry's conditions.
                Dimmer.setDimmer(cell.imageView, false,
                        new SearchMoreOnClickListener(fragment, recommendedSearch.conditions, recommendedSearch.trackingCode));
            } else {
                cell.layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the four views of one slot so setData needs no view lookups.
     */
    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
        TextView mainTitle;
        TextView coordiCount;
    }
}
