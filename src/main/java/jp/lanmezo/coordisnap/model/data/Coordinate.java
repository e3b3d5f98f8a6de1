/*
 * Coordinate post model with optimistic like handling. onFieldsCreated turns the server's
 * goodStatus string into the GoodStatus enum through goodStatusMap. good and removeGood change
 * goodCount and myGoodStatus at once and then call the API. On failure they restore both values
 * and report the error to the optional listener; on success the listener gets null. The status,
 * onSale and createdTs fields back the simple query helpers.
 */
package jp.lanmezo.coordisnap.model.data;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.util.DateStringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * CPi上で扱うコーディネイト単位のクラス
 */
public class Coordinate extends JsonObject {

    public long coordinateId;
    public String created;
    public long createdTs;
    public User user;
    public int dispCount;
    public int goodCount;
    public Thumbnails thumbnail;
    public int status;
    public int onSale;
    public boolean thankYouButton;
    public String description;
    public int todayGoodCount;

    public static final int STATUS_PUBLIC = 1;
    public static final int STATUS_PRIVATE = 2;
    public static final int STATUS_WARNING = 4;
    /**
     * Stays ENABLED when no goodStatus string was set.
     */
    public GoodStatus myGoodStatus = GoodStatus.ENABLED;

    // URL設定
    public String url;

    // 「いいね」ボタンのステータス
    public enum GoodStatus {
        ENABLED, DISABLED, DONE, MINE;
    }

    /**
     * Raw status string such as "enable" or "mine", translated in onFieldsCreated.
     */
    private String goodStatus;
    private final Map<String, GoodStatus> goodStatusMap = new HashMap<String, GoodStatus>() {
        {
            put("enable", GoodStatus.ENABLED);
            put("disable", GoodStatus.DISABLED);
            put("done", GoodStatus.DONE);
            put("mine", GoodStatus.MINE);
        }
    };


    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();

        if (goodStatus != null) {
            // A string missing from the map sets myGoodStatus to null, because HashMap.get returns
            // null for unknown keys.
            myGoodStatus = goodStatusMap.get(goodStatus);
        }
    }

    public void good(@Nullable final OnCompleteListener listener) {
        // The count is updated before the request so the screen reflects the like at once; with
        // goodCount 5, the view shows 6 while the call runs.
        goodCount++;
        // The previous status is kept so that a failure restores it exactly, for example back to
        // DISABLED rather than always to ENABLED.
        final GoodStatus prevStatus = myGoodStatus;
        myGoodStatus = GoodStatus.DONE;

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).picGood(coordinateId,
                new ApiCallback<JustMessage>() {
                    @Override
                    public void success(JustMessage justMessage, Response response) {
                        if (listener != null) {
                            listener.onComplete(null);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Undoes the optimistic change: in the example above the count returns to
                        // 5, and the saved status comes back.
                        goodCount--;
                        myGoodStatus = prevStatus;
                        if (listener != null) {
                            listener.onComplete(error);
                        }
                    }
                });
    }

    public void removeGood(final OnCompleteListener listener) {
        goodCount--;
        final GoodStatus prevStatus = myGoodStatus;
        // Mirror of good: the count goes down and the status becomes ENABLED first, and both are
        // reverted on failure.
        myGoodStatus = GoodStatus.ENABLED;

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).picRemoveGood(coordinateId,
                new ApiCallback<JustMessage>() {
                    @Override
                    public void success(JustMessage justMessage, Response response) {
                        if (listener != null) {
                            listener.onComplete(null);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        goodCount++;
                        myGoodStatus = prevStatus;
                        if (listener != null) {
                            listener.onComplete(error);
                        }
                    }
                });

    }

    /**
     * Called with null on success or with the RetrofitError on failure, after local state has been
     * settled.
     */
    public interface OnCompleteListener {
        void onComplete(Throwable e);
    }

    public String getCreatedFormatDayAgo() {
        return DateStringUtils.getTimeString(createdTs);
    }

    public boolean isOnSale() {
        // Only the value 1 means on sale; any other number returns false.
        return onSale == 1;
    }

    public boolean isPrivate() {
        return status == STATUS_PRIVATE;
    }

    public boolean isWarning() {
        return status == STATUS_WARNING;
    }

    public boolean isPublic() {
        return status == STATUS_PUBLIC;
    }
}
