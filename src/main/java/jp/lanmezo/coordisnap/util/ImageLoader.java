/*
 * Wrappers around Picasso for loading URLs into image views: a plain load, one without fade, one
 * with a resource placeholder, one offline only, and a cache prefetch. There is also a two-step
 * load that first shows a placeholder image fetched from its own URL. The placeholder-URL
 * overloads go through loadWithPlaceholderUrl, which falls back to the callback overload when no
 * placeholder URL is given.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class ImageLoader {


    // method of use:
    // ImageLoader.initImageLoader(context);
    // ImageLoader.loadImage(context, imageView, serviceUrl);
    public static void initImageLoader(Context context) {
    }

    public static void loadImage(Context context, ImageView imageView, String Url) {
        Picasso.with(context)
                .load(Url)
                .into(imageView);

    }

    public static void loadImageWithNoFade(Context context, ImageView imageView, String Url){
        Picasso.with(context)
                .load(Url)
                .noFade()
                .into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String setUrl, String placeHolderUrl){
        loadWithPlaceholderUrl(context, imageView, setUrl, placeHolderUrl, null);
    }

    /**
     * The caller's callback is attached only to the final load, so it reports on the main image,
     * not the placeholder.
     */
    private static void loadWithPlaceholderUrl(final Context context, final ImageView imageView, final String setUrl, String placeHolderUrl, final Callback callback) {
        if (placeHolderUrl == null) {
            loadImage(context, imageView, setUrl, callback);
            return;
        }
        // The placeholder is loaded into imageView itself, so a newer load on the same view
        // cancels it (and this chained load) instead of landing on top of it later.
        Picasso.with(context)
                .load(placeHolderUrl)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Success and failure of the placeholder take the same path, so the main
                        // image is requested either way.
                        onError();
                    }

                    @Override
                    public void onError() {
                        // Reuses the view's current drawable as the placeholder, so a loaded
                        // placeholder stays visible while the main image downloads.
                        Picasso.with(context)
                                .load(setUrl)
                                .placeholder(imageView.getDrawable())
                                .into(imageView, callback);
                    }
                });
    }

    public static void loadImage(Context context, ImageView imageView, String setUrl, int placeHolderId){
        Picasso.with(context)
                .load(setUrl)
                .placeholder(placeHolderId)
                .into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, final String Url, final Callback callback) {
        Picasso.with(context)
                .load(Url)
                .into(imageView, callback);
    }


    public static void loadImage(Context context, ImageView imageView, final String Url,String placeHolderUrl, final Callback callback) {
        loadWithPlaceholderUrl(context, imageView, Url, placeHolderUrl, callback);
    }


    /**
     * Downloads into Picasso's cache with no target, so a later load of the same URL can be served
     * from the cache.
     */
    public static void preFetch(Context context, String url) {
        Picasso.with(context)
                .load(url)
                .fetch();
    }

    /**
     * NetworkPolicy.OFFLINE skips the network, so only a cached copy can be shown, and an uncached
     * URL fails instead of downloading.
     */
    public static void loadImageOfflineMode(Context context, ImageView imageView, String url) {
        Picasso.with(context)
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView);
    }
}
