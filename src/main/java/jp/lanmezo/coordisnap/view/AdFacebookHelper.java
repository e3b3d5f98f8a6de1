/*
 * Inflates the native ad row layout used in sectioned lists, without attaching it to the
 * container.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;

public class AdFacebookHelper {

    public static View createAdview(Context context, ViewGroup container) {
        // Passing false uses the container only for layout parameters, so the caller must add the
        // returned view itself.
        return LayoutInflater.from(context).inflate(R.layout.sectioned_list_facebook_native_ad_view, container, false);
    }

}
