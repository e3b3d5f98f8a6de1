/*
 * Builds and fills a home-feed card that shows up to four recommended searches below a title and
 * subtitle. getView inflates the layout only when no recycled view is passed; the private
 * constructor then looks up every child view once and stores itself as the view's tag. On reuse,
 * getView reads that tag back instead. setData writes the header and fills one slot per
 * recommended search, hiding the rest. Tapping a slot's image goes through
 * SearchMoreOnClickListener, built with that search's conditions and tracking code.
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

/**
 * おすすめ検索セルの実装
 */
public class RecommendTextCell {
    /**
     * Number of slots. The layout must define the ids cell_0 to cell_3, because the constructor
     * finds them by building those names.
     */
    public static final int CELL_COUNT = 4;

    /**
     * One holder per slot in index order, so slot i in setData shows recommendedCoordinates entry
     * i.
     */
    List<RecommendCell> recommendCells = new ArrayList<>();

    // UI
    View header;
    TextView mainTitle;
    TextView subTitle;

    private RecommendTextCell(View convertView, Activity activity) {
        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources resources = activity.getResources();
        String pkgName = activity.getPackageName();
        for (int i = 0; i < CELL_COUNT; i++) {
            // getIdentifier turns "cell_" plus i into a resource id at runtime, so the inflated
            // layout must contain every cell_i up to CELL_COUNT - 1 for the lookups below to find
            // a view.
            FrameLayout layout = (FrameLayout) convertView.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName));

            RecommendCell cell = new RecommendCell();
            cell.layout = layout;
            cell.imageView = (ImageView) layout.findViewById(R.id.recommend_image);
            cell.mainTitle = (TextView) layout.findViewById(R.id.main_title);
            cell.coordiCount = (TextView) layout.findViewById(R.id.coordinate_number_count);

            recommendCells.add(cell);
        }

        // The tag lets getView get this holder back from a recycled view without searching the
        // view tree again.
        convertView.setTag(this);
    }

    /**
     * A non-null convertView must have come from this method, because its tag is cast straight to
     * RecommendTextCell.
     */
    public static View getView(BaseFragment fragment, Recommend recommend, View convertView) {
        final RecommendTextCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_text_recommends, null);
            cell = new RecommendTextCell(convertView, fragment.getActivity());
        }
        else {
            cell = (RecommendTextCell) convertView.getTag();
        }
        cell.setData(fragment, recommend);

        return convertView;
    }

    // ============ データ反映部分
    private void setData(BaseFragment fragment, final Recommend recommend) {
        // When there is no data, nothing is written, so a recycled view keeps its previous
        // content.
        if(recommend == null || recommend.recommendedCoordinates == null) {
            return;
        }
        mainTitle.setText(recommend.title);
        if(recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        }
        else {
            // The subtitle is cleared explicitly, because a recycled view could still show the
            // previous card's subtitle.
            subTitle.setText("");
        }

        // With 2 coordinates, slots 0 and 1 are shown and slots 2 and 3 are hidden. Entries beyond
        // CELL_COUNT are never shown.
        int recommendedCoordinateCount = recommend.recommendedCoordinates.size();

        for (int i = 0; i < CELL_COUNT; i++) {
            RecommendCell cell = recommendCells.get(i);

            if (i < recommendedCoordinateCount) {
                cell.layout.setVisibility(View.VISIBLE);
                final RecommendedSearch recommendedSearch = recommend.recommendedCoordinates.get(i);

                ImageLoader.loadImage(fragment.getActivity(), cell.imageView, recommendedSearch.thumbnail.url);
                cell.mainTitle.setText(recommendedSearch.title);
                cell.coordiCount.setText(String.format(fragment.getString(R.string.coordi_number_label), recommendedSearch.coordinateAllCount));

                // A new listener is built on every bind, so a recycled slot opens the search for
                // the item bound now, not the one bound earlier.
                Dimmer.setDimmer(cell.imageView, true, new SearchMoreOnClickListener(fragment, recommendedSearch.conditions, recommendedSearch.trackingCode));
            }
            else {
                // GONE removes the empty slot from the layout, which also hides content left over
                // from earlier use.
                cell.layout.setVisibility(View.GONE);
            }
        }

    }

    // ============ おすすめ検索部分
    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
        TextView mainTitle;
        TextView coordiCount;
    }

}
