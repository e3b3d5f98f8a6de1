/*
 * Binds a shop banner card whose visibility depends on the image load. setData hides the whole
 * card and starts loading the banner image with a callback that reveals the card on success. It
 * also sets a tap listener that opens the banner's link in WebViewActivity with the shop item's
 * title.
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
import jp.lanmezo.coordisnap.model.data.ShopItem;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class ShopBannerCell extends RecyclerView.ViewHolder {
    /**
     * The inflated root view, kept so the load callback can toggle the visibility of the whole
     * card.
     */
    private final View parentView;
    private final ImageView imageView;

    private ShopBannerCell(View convertView) {
        super(convertView);

        parentView = convertView;
        imageView = (ImageView)convertView.findViewById(R.id.feed_banner);
    }

    public static ShopBannerCell getViewHolder(Fragment fragment, ViewGroup parent) {
        final Activity activity = fragment.getActivity();
        final View convertView = LayoutInflater.from(activity).inflate(R.layout.feed_card_banner, parent, false);

        return new ShopBannerCell(convertView);
    }

    public void setData(final Fragment fragment, final ShopItem shopItem) {
        // Hiding first keeps a reused card from showing its previous banner while the new image
        // loads.
        parentView.setVisibility(View.GONE);

        ImageLoader.loadImage(fragment.getActivity(),
                imageView,
                shopItem.banner.image,
                new Callback() {
                    @Override
                    public void onSuccess() {
                        parentView.setVisibility(View.VISIBLE);
                    }

                    // On a failed load the card stays GONE, so a banner whose image cannot be
                    // loaded never appears.
                    @Override
                    public void onError() {
                    }
                });

        Dimmer.setDimmer(imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(fragment.getActivity(), shopItem.banner.url, shopItem.title, true);
            }
        });
    }
}
