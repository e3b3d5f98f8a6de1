/*
 * Holds shared reference data from the server (languages, colors, item categories, prefectures,
 * brands, channels and a banner) in one static instance that the lookup methods search by id or
 * name. On class load, cached JSON in preferences is used if present, and otherwise the bundled
 * raw JSON. fetchAndUpdate asks the server for new data. A response with all the required lists
 * replaces the instance and the cache, while an incomplete or failed response schedules another
 * fetch after a delay, repeating until one succeeds.
 */
package jp.lanmezo.coordisnap.model;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Banner;
import jp.lanmezo.coordisnap.model.data.Brand;
import jp.lanmezo.coordisnap.model.data.Channel;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.model.data.Language;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.RawResourceUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PropertiesInfo extends JsonObject {

    /**
     * Preference key under which the last accepted server response is stored as JSON.
     */
    public static final String PROPERTIES_FROM_API = "properties_from_api_v2";

    @SerializedName("supported_languages")
    public List<Language> languages;
    public List<CoordiColor> colors;
    public List<ItemCategory> itemCategories;
    public List<Prefecture> prefectures;

    public List<Brand> brands;
    public List<Channel> channels;
    public Banner banner;

    /**
     * Doubles as the "no prefecture" value for the prefecture lookups below.
     */
    public static final int PREFECTURE_NOT_SET = 1;

    public static PropertiesInfo instance;

    static {
        String propString = PreferencesUtils.getString(PROPERTIES_FROM_API);
        // Assumes getString returns a non-null value; an empty string means nothing has been
        // cached yet.
        if (propString.length() > 0) {
            setInfoFromString(propString);
        } else {
            // If reading the raw resource throws, only the stack trace is printed and instance
            // stays unset.
            setInfoFromRawFile();
        }
    }

    public static void fetchAndUpdate() {
        // Used when nothing needs to know about the update, including by the retry loop.
        fetchAndUpdate(new PropertiesUpdateListener() {
            @Override
            public void onUpdate() {
            }
        });
    }

    /**
     * The listener must be non-null, because success calls it unconditionally.
     */
    public static void fetchAndUpdate(@NonNull PropertiesUpdateListener listener) {
        CoordiSnapAPI apiService = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        apiService.properties(new PropertiesAPIClient(listener));
    }

    public interface PropertiesUpdateListener {
        void onUpdate();
    }

    private static void setInfoFromString(String jsonString) {
        setupInstance(GsonUtil.fromJSON(jsonString, PropertiesInfo.class));
    }

    private static void setupInstance(PropertiesInfo propertiesInfo) {
        instance = propertiesInfo;
    }

    private static void setInfoFromRawFile() {

        try {
            String rawJsonString = RawResourceUtils.getRawResourceString(Application.getContext(), R.raw.propaties_json);
            setInfoFromString(rawJsonString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveToPreferences(PropertiesInfo propertiesInfo) {
        PreferencesUtils.putString(PROPERTIES_FROM_API, GsonUtil.toJSON(propertiesInfo));
    }

    /**
     * Handles one properties request: it stores data that passes the check and otherwise schedules
     * the next attempt.
     */
    private static class PropertiesAPIClient extends ApiCallback<PropertiesInfo> {

        /**
         * 15000 ms, so a failed fetch is retried after 15 seconds.
         */
        public static final int RETRY_FETCH_MILLS = 15000;
        private final PropertiesUpdateListener listener;

        public PropertiesAPIClient(@NonNull PropertiesUpdateListener listener) {
            this.listener = listener;
        }

        @Override
        public void success(PropertiesInfo info, Response response) {

            // Only these four lists are checked; a response missing languages or the banner is
            // still accepted.
            if (info != null && info.colors != null && info.itemCategories != null &&
                    info.prefectures != null  && info.brands != null) { // channel等はチェックしない
                // Memory is updated before the cache, so lookups see the new data right away.
                setupInstance(info);
                saveToPreferences(info);
            } else {
                failureFetch();
            }

            // Runs even when the response was rejected and a retry is queued; a network failure
            // does not call the listener.
            listener.onUpdate();
        }

        @Override
        public void failure(RetrofitError error) {
            failureFetch();
        }

        private void failureFetch() {
            retryFetchWithWait();
        }

        private void retryFetchWithWait() {
            // The handler binds to the Looper of the thread running this callback, so the delayed
            // fetch runs on that same thread.
            Handler mainTreadHandler = new Handler();
            mainTreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry uses the no-op listener, so the original caller is not told when a
                    // later attempt succeeds.
                    fetchAndUpdate();
                }
            }, RETRY_FETCH_MILLS);
        }
    }

    /**
     * A linear search that returns the first color with this id, or null.
     */
    public static CoordiColor getItemColor(int id) {
        for (CoordiColor color : instance.colors) {
            if (color.id == id)
                return color;
        }
        return null;
    }

    /**
     * Searches the sub-categories of every category and returns the first match, or null.
     */
    public static ItemSubCategory getItemSubCategory(int id) {
        for (ItemCategory category : instance.itemCategories) {
            for (ItemSubCategory subCategory : category.itemSubCategories) {
                if (subCategory.id == id) {
                    return subCategory;
                }
            }
        }
        return null;
    }

    public static ItemCategory getItemCategory(int id) {
        for (ItemCategory category : instance.itemCategories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    /**
     * Takes a sub-category id despite the parameter name, and returns its parent category's image.
     * For example, a sub-category with id 12 under a category with image "tops.png" gives
     * "tops.png".
     */
    public static String getItemOffsetImage(int categoryId) {

        for (ItemCategory category : instance.itemCategories) {
            for (ItemSubCategory subCategory : category.itemSubCategories) {
                if (subCategory.id == categoryId) {
                    return category.image;
                }
            }
        }
        return null;
    }

    /**
     * Matches the name exactly and case-sensitively; a null or unknown name gives
     * PREFECTURE_NOT_SET.
     */
    public static int getPrefectureId(String prefectureName) {
        if (prefectureName != null) {
            for (Prefecture prefecture : instance.prefectures) {
                if (prefecture.name.equals(prefectureName)) {
                    return prefecture.id;
                }
            }
        }
        return PREFECTURE_NOT_SET;
    }

    public static String getPrefectureName(int prefectureId) {
        // Ids of 1 or less are not looked up and give an empty string. An id of 13 is searched
        // for, and if no prefecture has that id the result is also an empty string.
        if (prefectureId > PREFECTURE_NOT_SET) {
            for (Prefecture prefecture : instance.prefectures) {
                if (prefecture.id == prefectureId) {
                    return prefecture.name;
                }
            }
        }
        return "";
    }
}
