/*
 * Fills a feed card with up to six recommended brand logos under a shared title and subtitle. The
 * constructor finds the six sub-cells by generated id name and tags the view with itself. setData
 * places brands into sub-cells in order, with a special skip when exactly four brands exist. Each
 * logo opens that brand's profile when tapped.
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
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedBrand;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendBrandCell {

    /**
     * The layout must define cell_0 to cell_5 for the constructor's lookups.
     */
    static public final int CELL_SIZE = 6;

    TextView mainTitle;

    TextView subTitle;

    View header;

    List<RecommendCell> recommendCells = new ArrayList<>();

    private RecommendBrandCell(View convertView, final Activity activity) {
        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources r = activity.getResources();
        String pkgName = activity.getPackageName();
        for (int i = 0; i < CELL_SIZE; i++) {
            FrameLayout layout = (FrameLayout) convertView.findViewById(r.getIdentifier("cell_" + i, "id", pkgName));

            RecommendCell cell = new RecommendCell();
            cell.layout = layout;
            cell.imageView = (ImageView) layout.findViewById(R.id.recommend_brand_logo);

            recommendCells.add(cell);
        }
        convertView.setTag(this);
    }

    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView) {
        RecommendBrandCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_brand_recommends, null);
            cell = new RecommendBrandCell(convertView, fragment.getActivity());
        } else {
            cell = (RecommendBrandCell) convertView.getTag();
        }

        cell.setData(fragment, recommend);
        return convertView;
    }

    private void setData(final BaseFragment fragment, final Recommend recommend) {
        // Without a brand list the method returns early, and a recycled view keeps its old
        // content.
        if (recommend == null || recommend.users == null) {
            return;
        }
        mainTitle.setText(recommend.title);
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        int recommendBrandsSize = recommend.users.size();
        // Two counters run apart: targetCellNum walks every sub-cell, while currentBrandNum
        // advances only when a brand is placed.
        for (int targetCellNum = 0, currentBrandNum = 0; targetCellNum < CELL_SIZE; targetCellNum++) {
            RecommendCell targetCell = recommendCells.get(targetCellNum);
            // With exactly four brands, the third sub-cell is always hidden and skipped. Brands 0
            // and 1 go to cells 0 and 1, brands 2 and 3 go to cells 3 and 4, and cells 2 and 5 are
            // hidden. With three brands, cells 0 to 2 show them and cells 3 to 5 are hidden.
            // Beyond six, the extra brands are not shown.
            if (currentBrandNum < recommendBrandsSize && !(recommendBrandsSize == 4 && targetCellNum == 2)) {
                targetCell.layout.setVisibility(View.VISIBLE);
                RecommendedBrand brand = recommend.users.get(currentBrandNum);
                setBrandToCell(fragment, targetCell, brand);
                currentBrandNum++;
            } else {
                targetCell.layout.setVisibility(View.GONE);
            }
        }
    }

    private void setBrandToCell(final BaseFragment fragment, RecommendCell targetCell, final RecommendedBrand brand) {
        ImageLoader.loadImage(fragment.getActivity(), targetCell.imageView, brand.large_thumbnail);
        Dimmer.setDimmer(targetCell.imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedUtil.recommendTapEventSendGA(fragment, brand.trackingCode);
                // The tap is reported with the brand's tracking code, and then a
                // ProfileSlidingTabFragment for the brand is pushed with its PROFILE grid
                // selected.
                fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.PROFILE, brand));
            }
        });
    }

    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
    }
}
