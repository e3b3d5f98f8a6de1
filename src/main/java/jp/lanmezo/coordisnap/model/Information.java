package jp.lanmezo.coordisnap.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Info;

import retrofit.client.Response;

/**
 * Single shared instance. Counts stay zero until a refresh has succeeded.
 */
public enum Information {
    INSTANCE;

    public interface OnCompleteListener {
        void onComplete(Throwable e);
    }

    private static final String PREV_COUNT_KEY = "informationPrevCount";

    private Info apiInfo;

    public void refresh() {
        CoordiSnapAPI c = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // Only success replaces apiInfo, so a failed call keeps the previous data.
        c.infomationAndroid(new ApiCallback<Info>() {
            @Override
            public void success(Info info, Response response) {
                apiInfo = info;
            }
        });
    }

    public void clearCount(Context context) {
        if (apiInfo != null) {
            savePrevCount(context);
        }
    }

    /**
     * Unread is the server count minus the count saved at the last clear. With 7 on the server and
     * 5 saved, it gives 2.
     */
    public int getCount(Context context) {
        if (apiInfo == null) {
            return 0;
        }
        int prevCount = getPrevCount(context);
        int count = apiInfo.count - prevCount;
        return count;
    }

    private void savePrevCount(Context context) {
        int count = apiInfo.count;
        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the saved count is on disk before getCount is next
        // called.
        sp.edit().putInt(PREV_COUNT_KEY, count).commit();
    }

    private int getPrevCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int count = sp.getInt(PREV_COUNT_KEY, 0);
        return count;
    }
}
