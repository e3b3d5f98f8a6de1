/*
 * Holds the stamp and background catalogue, read from and written to JSON through one shared Gson
 * setup, and works out which files still need downloading. `necessaryDownloadItems` checks each
 * `Item` of both lists against its local image and thumbnail file. For each file that is missing,
 * it collects the URL and adds up the declared byte counts in a `UrlsWithTotalSize`, which can
 * format the total in megabytes.
 */
package jp.obralia.opencameraandroid.model;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.util.MyJsonObjectDeserializer;

public class CameraProperties {
    
    public static final int CLEAR_RES_ID_OF_BACK_GROUND = R.drawable.oc_bg_white;

    public List<Item> background;
    public List<StampItem> stamp;

    public String toJSON() {
        return getGson().toJson(this);
    }

    public static CameraProperties fromJSON(String str) {
        Gson gson = getGson();
        return gson.fromJson(str, CameraProperties.class);
    }

    private static Gson getGson() {
        // With this naming policy a field such as `imageByte` maps to the JSON key `image_byte`,
        // so `toJSON` and `fromJSON` read and write the same key style.
        GsonBuilder gsonb = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // The deserializer applies to `CameraProperties` and any subclass of it, so every
        // `fromJSON` call goes through it.
        gsonb.registerTypeHierarchyAdapter(CameraProperties.class, new MyJsonObjectDeserializer());
        return gsonb.create();

    }

    public UrlsWithTotalSize necessaryDownloadItems(Context context) {
        UrlsWithTotalSize urlAndSize = new UrlsWithTotalSize();

        // If either list is null, the result is empty: no URLs and a size of 0.
        if (background == null || stamp == null) {
            return urlAndSize;
        }

        // Each file counts on its own: an item missing only its thumbnail adds one URL and only
        // `thumbnailByte`.
        for (Item bg : background) {
            if (!bg.isImageFileExists(context)) {
                urlAndSize.urls.add(bg.image);
                urlAndSize.addSize(bg.imageByte);
            }
            if (!bg.isThumbnailFileExists(context)) {
                urlAndSize.urls.add(bg.thumbnail);
                urlAndSize.addSize(bg.thumbnailByte);
            }
        }

        for (StampItem sta : stamp) {
            for (Item img : sta.stamp) {
                if (!img.isImageFileExists(context)) {
                    urlAndSize.urls.add(img.image);
                    urlAndSize.addSize(img.imageByte);
                }
                if (!img.isThumbnailFileExists(context)) {
                    urlAndSize.urls.add(img.thumbnail);
                    urlAndSize.addSize(img.thumbnailByte);
                }
            }
        }
        return urlAndSize;
    }

    /**
     * This is an inner (non-static) class, so it can only be created through a `CameraProperties`
     * instance, as `necessaryDownloadItems` does.
     */
    public class UrlsWithTotalSize {
        public List<String> urls = new ArrayList<String>();
        public int size = 0;

        public void addSize(int size) {
            this.size += size;
        }

        public String getMegaByteString() {
            // For example, size 2097152 gives 2.0, formatted as " 2.0 MB " with a space on each
            // side.
            float mb = ((float) size) / 1024 / 1024;
            return String.format(" %.1f MB ", mb);
        }
    }
}
