/*
 * Shows a tappable banner image in the coordinate detail list that opens the banner's URL in a web
 * view. The row stays hidden until the image has loaded, so a failed load leaves no empty space in
 * the list.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.CoordinateBannerModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class CoordinateBannerViewHolder extends DetailItemViewHolder {
    private final ImageView imageView;

    public CoordinateBannerViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        imageView = (ImageView) itemView.findViewById(R.id.feed_banner);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_card_banner, parent, false);
        // Adjusts the inflated view's own margins: keeps left and right, sets the top to
        // spacing_xsmall and the bottom to zero.
        ViewGroup.MarginLayoutParams prams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        prams.setMargins(prams.leftMargin, activity.getResources().getDimensionPixelSize(R.dimen.spacing_xsmall), prams.rightMargin, 0);
        return new CoordinateBannerViewHolder(view, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        final CoordinateBannerModel model = (CoordinateBannerModel) detailItemModel;
        // Hidden on every bind and revealed only in onSuccess. onError leaves it hidden.
        itemView.setVisibility(View.GONE);
        ImageLoader.loadImage(activity, imageView, model.banner.image, new Callback() {
            @Override
            public void onSuccess() {
                itemView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {

            }
        });
        // Each tap logs the banner URL to analytics, then opens that URL in WebViewActivity with
        // an empty title.
        Dimmer.setDimmer(imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("Tapped Coordinate Detail Banner", model.banner.url);
                WebViewActivity.startActivity(activity, model.banner.url, "", true);
            }
        });
    }
}
