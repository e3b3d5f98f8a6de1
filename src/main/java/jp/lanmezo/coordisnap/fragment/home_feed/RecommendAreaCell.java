/*
 * Fills a feed card that recommends up to three search areas under a shared title and subtitle.
 * The constructor looks up the three sub-cells by their generated id names and stores itself as
 * the view's tag. getView reuses that holder on recycled views. setData shows one sub-cell per
 * area and hides the leftovers; each shown cell gets a thumbnail, a title, a coordinate count and
 * a dimmed tap target that opens the area's search.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedSearch;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendAreaCell {

    /**
     * Number of sub-cells the layout provides; the ids cell_0 to cell_2 must exist, or the
     * constructor gets a null layout.
     */
    static public final int CELL_COUNT = 3;

    TextView mainTitle;

    TextView subTitle;

    View header;

    List<RecommendCell> recommendCells = new ArrayList<>();

    private RecommendAreaCell(View convertView, final Activity activity) {
        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources r = activity.getResources();
        String pkgName = activity.getPackageName();

        for (int i = 0; i < CELL_COUNT; i++) {
            // Ids are resolved by name at run time, so i becomes cell_0, cell_1 and cell_2.
            FrameLayout layout = (FrameLayout) convertView.findViewById(r.getIdentifier("cell_" + i, "id", pkgName));

            RecommendCell cell = new RecommendCell();

            cell.layout = layout;
            cell.imageView = (ImageView) layout.findViewById(R.id.recommend_image);
            cell.mainTitle = (TextView) layout.findViewById(R.id.main_title);
            cell.coordiCount = (TextView) layout.findViewById(R.id.coordinate_number_count);

            recommendCells.add(cell);
        }
        convertView.setTag(this);
    }

    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView) {
        RecommendAreaCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_area_recommends, null);
            cell = new RecommendAreaCell(convertView, fragment.getActivity());
        } else {
            cell = (RecommendAreaCell) convertView.getTag();
        }

        cell.setData(fragment, recommend);
        return convertView;
    }

    private void setData(final BaseFragment fragment, final Recommend recommend) {
        // Without areas the method returns early, so a recycled view keeps the titles and images
        // it had.
        if (recommend == null || recommend.recommendedAreas == null) {
            return;
        }
        mainTitle.setText(recommend.title);
        // A null subtitle clears the text.
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }
        int recommendedAreaCount = recommend.recommendedAreas.size();
        for(int i = 0; i < CELL_COUNT; i++) {
            RecommendCell cell = recommendCells.get(i);
            // Areas map to sub-cells by index: with two areas, cells 0 and 1 are shown and cell 2
            // is hidden. Areas past the third are not shown.
            if (i < recommendedAreaCount) {
                cell.layout.setVisibility(View.VISIBLE);
                RecommendedSearch recommendedSearch = recommend.recommendedAreas.get(i);

                ImageLoader.loadImage(fragment.getActivity(), cell.imageView, recommendedSearch.thumbnail.url);
                cell.mainTitle.setText(recommendedSearch.title);
                // The localized coordinate count label is a format string filled with the area's
                // total count.
                cell.coordiCount.setText(String.format(fragment.getString(R.string.coordi_number_label), recommendedSearch.coordinateAllCount));

                // The dimmed image opens more results for the area's search conditions and carries
                // its tracking code.
                Dimmer.setDimmer(cell.imageView, true, new SearchMoreOnClickListener(fragment, recommendedSearch.conditions, recommendedSearch.trackingCode));
            } else {
                cell.layout.setVisibility(View.GONE);
            }
        }

    }

    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
        TextView mainTitle;
        TextView coordiCount;
    }
}
