/*
 * Collects app-wide constants: integer codes for activity requests and results, and sizes derived
 * from the screen through ScreenUtils. It also holds history and image-count limits that switch on
 * DeviceUtils.isVersionShouldUseRecycle(), a cache key prefix and a no-argument callback type.
 */
package jp.obralia.opencameraandroid;

import android.app.Activity;
import android.content.res.Resources;

import jp.obralia.opencameraandroid.util.DeviceUtils;
import jp.obralia.opencameraandroid.util.ScreenUtils;

public class OCConsts
{

    // startActivityForResultのrequestCode置き場
    public static enum ACTIVITY_REQUEST_CODE {
        /**
         * getValue returns the wrapped int, not the ordinal; ACTIVITY_CUT is 14 while its ordinal
         * is 2.
         */
        CAPTURE_IMAGE(1), GALLERY_IMAGE(2), ACTIVITY_CUT(14), ACTIVITY_FILTER(15), ACTIVITY_BALANCE_FILTER(16);
        private int mValue = 0;
        private ACTIVITY_REQUEST_CODE(int value)
        {
            mValue = value;
        }
        public int getValue()
        {
            return mValue;
        }
    }

    public static enum ACTIVITY_RESULT_CODE {
        /**
         * With RESULT_OK as -1 and RESULT_CANCELED as 0, FAILURE works out to 1 + 0 + 1 = 2, a
         * value distinct from both.
         */
        SUCCESS(Activity.RESULT_OK), FAILURE(Math.abs(Activity.RESULT_OK) + Math.abs(Activity.RESULT_CANCELED) + 1), CANCELL(Activity.RESULT_CANCELED);
        private int mValue = 0;
        private ACTIVITY_RESULT_CODE(int value)
        {
            mValue = value;
        }
        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Integer division truncates at each step: a width of 1080 with getPixel returning 3 gives
     * 1080 / 3 / 4 = 90.
     */
    public static final int STAMP_THUMB_SIZE(Resources res)
    {
        return ScreenUtils.getScreenWidth(res) / ScreenUtils.getPixel(res, (float) 1.0) / 4;
    }

    public static final int STAMP_SIZE(Resources res)
    {
        return ScreenUtils.getScreenWidth(res) / ScreenUtils.getPixel(res, (float) 1.0);
    }
    public static final int BG_THUMB_SIZE (Resources res)
    {
        return ScreenUtils.getScreenWidth(res) / ScreenUtils.getPixel(res, (float) 1.0) / 8;
    }
    public static final int BG_WIDTH (Resources res)
    {
        return ScreenUtils.getScreenWidth(res) / ScreenUtils.getPixel(res, (float) 1.0) / 2;
    }
    public static final int BG_HEIGHT (Resources res)
    {
        return ScreenUtils.getScreenHeight(res) / ScreenUtils.getPixel(res, (float) 1.0) / 2;
    }

    /** カメラで撮影できるサイズ / 画像をフィルターや編集に適当とするデフォルトサイズ **/
    public static final int DEFAULT_PHOTO_SIZE (Resources res)
    {
        // Unlike the helpers above, this is the raw screen width without the getPixel division.
        return ScreenUtils.getScreenWidth(res);
    }

    // 編集や、着せかえ履歴の保持可能数をプラットフォームごとに切り替え
    public static final int MEMENTO_MAX_SIZE ()
    {
        // When isVersionShouldUseRecycle() is true, this limit and the image-count limits below
        // are lowered. IMAGE_CACHE_RATIO instead doubles from 8 to 16.
        return DeviceUtils.isVersionShouldUseRecycle() ? 5 : 10;
    }

    /** サイズ調整を要してよいために、できるだけ多くしてよいImageViewに対してActivityがいくつできるかのMax **/
    public static final int FILTERABLE_IMAGE_MAX_COUNT ()
    {
        return DeviceUtils.isVersionShouldUseRecycle() ? 3 : 5;
    }

    /** サイズ調整を要してほしくないために、control状態から一つしかないようなImageViewに対してActivityがいくつできるかのMax **/
    public static final int NON_FILTERABLE_IMAGE_MAX_COUNT ()
    {
        return DeviceUtils.isVersionShouldUseRecycle() ? 5 : 10;
    }

    /** 画面幅(DEFAULT_PHOTO_SIZE)に対してのImageCacheを行う大きさの倍率 **/
    public static final int IMAGE_CACHE_RATIO ()
    {
        return DeviceUtils.isVersionShouldUseRecycle() ? 16 : 8;
    }

    public static final String PREFIX_DRAWABLE_CACHE    = "drawable://";

    /**
     * A callback taking no arguments and returning nothing.
     */
    public interface BlockV{
        public void run();
    }

}
