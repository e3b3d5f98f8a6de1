/*
 * Shows a banner image in a feed card that opens a web page when tapped. The card stays hidden
 * until the image has loaded, so a banner that fails to load never appears.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class RecommendBannerCell extends RecyclerView.ViewHolder {
    /**
     * This is the same view as itemView; its visibility is toggled around the image load.
     */
    private final View parentView;
    private final ImageView imageView;

    private RecommendBannerCell(View convertView) {
        super(convertView);
        parentView = convertView;
        imageView = (ImageView) convertView.findViewById(R.id.feed_banner);
    }

    public static RecommendBannerCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        Activity context = fragment.getActivity();
        LayoutInflater inflater =  LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.feed_card_banner, viewGroup, false);
        RecommendBannerCell vholder = new RecommendBannerCell(convertView);
        return vholder;
    }

    public void setData(final Fragment fragment, final Recommend recommend) {

        // Hiding the card first keeps a recycled holder from showing its old banner while the new
        // image loads.
        parentView.setVisibility(View.GONE);
        // recommend.banner must be non-null. Only the success callback changes anything, so on
        // error the card stays GONE.
        ImageLoader.loadImage(fragment.getActivity(), imageView, recommend.banner.image, new Callback() {

            @Override
            public void onSuccess() {
                parentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
            }

        });
        // A tap sends the recommend's tracking code to analytics, then opens banner.url in
        // WebViewActivity with the recommend's title.
        Dimmer.setDimmer(imageView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                WebViewActivity.startActivity(fragment.getActivity(), recommend.banner.url, recommend.title, true);
            }
        });
    }
}
