/*
 * Shows up to six brand logos in a feed card, each of which opens that brand's user page when
 * tapped. The constructor resolves the cell_N tiles by resource name. setData puts the brands in
 * order into the tiles and hides any tile that gets no brand; with exactly four brands, the third
 * tile is always skipped.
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
import jp.lanmezo.coordisnap.model.data.RecommendedBrand;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendBrandCell extends RecyclerView.ViewHolder {
    /**
     * Must match the number of cell_N ids in feed_card_brand_recommends; a missing id makes the
     * constructor fail on a null layout.
     */
    final static public int CELL_SIZE = 6;

    final View header;
    final TextView mainTitle;
    final TextView subTitle;

    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
    }

    final List<RecommendCell> recommendCells = new ArrayList<>();

    /**
     * The constructor is private, so instances come from getViewHolder. The activity is used only
     * for looking up ids by name.
     */
    private RecommendBrandCell(View convertView, Activity activity) {
        super(convertView);
        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        Resources res = activity.getResources();
        String pkgName = activity.getPackageName();
        for (int i = 0; i < CELL_SIZE; i++) {
            FrameLayout layout = (FrameLayout) convertView.findViewById(res.getIdentifier("cell_" + i, "id", pkgName));
            RecommendCell recommendCell = new RecommendCell();
            recommendCell.layout = layout;
            recommendCell.imageView = (ImageView) layout.findViewById(R.id.recommend_brand_logo);
            recommendCells.add(recommendCell);

        }

        convertView.setTag(this);
    }

    public static RecommendBrandCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        Activity context = fragment.getActivity();
        LayoutInflater inflater =  LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.feed_card_brand_recommends, viewGroup, false);
        RecommendBrandCell vholder = new RecommendBrandCell(convertView, context);
        return vholder;
    }

    public void setData(final Fragment fragment, final Recommend recommend) {

        // A null recommend or list leaves the card unchanged.
        if (recommend == null || recommend.users == null) {
            return;
        }
        mainTitle.setText(recommend.title);
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            // Clearing the subtitle keeps a recycled holder from showing the previous card's text.
            subTitle.setText("");
        }

        final int recommendBrandsSize = recommend.users.size();

        // Tile index and brand index move apart once a tile is skipped, so each needs its own
        // counter.
        int currentBrandNum = 0;
        // For example, with 4 brands, tiles 0 and 1 get brands 0 and 1, tile 2 is hidden, tiles 3
        // and 4 get brands 2 and 3, and tile 5 is hidden. With 7 brands, only the first 6 are
        // shown.
        for (int targetCellNum = 0; targetCellNum < CELL_SIZE; targetCellNum++) {
            final RecommendCell targetCell = recommendCells.get(targetCellNum);
            if (currentBrandNum < recommendBrandsSize) {
                // Only when there are exactly four brands is tile 2 skipped, without using up a
                // brand.
                if (4 != recommendBrandsSize || targetCellNum != 2) {
                    // 4件の場合は3つ目のセルを非表示
                    targetCell.layout.setVisibility(View.VISIBLE);
                    final RecommendedBrand brand = recommend.users.get(currentBrandNum);
                    // 各セルにレイアウトを設定
                    setBrandToCell(fragment, targetCell, brand);
                    currentBrandNum++;
                    continue;
                }
            }
            // This is reached when the brands have run out or when tile 2 is skipped for four
            // brands.
            targetCell.layout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the brand's large thumbnail into the tile and makes a tap send the brand's tracking
     * code to analytics, then open UserActivity for that brand. The listener is replaced on every
     * bind.
     */
    private void setBrandToCell(final Fragment fragment, final RecommendCell targetCell, final RecommendedBrand brand) {
        // 画像を設定
        ImageLoader.loadImage(fragment.getActivity(), targetCell.imageView, brand.large_thumbnail);
        ViewUtils.addRippleEffectView(targetCell.imageView);
        Dimmer.setDimmer(targetCell.imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedUtil.recommendTapEventSendGA(fragment, brand.trackingCode);
                UserActivity.startActivity(fragment.getActivity(), brand);
            }
        });
    }
}
