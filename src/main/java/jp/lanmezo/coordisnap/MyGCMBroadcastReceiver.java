/*
 * Points the GCM broadcast receiver at GCMIntentService, so GCM broadcasts start that service by
 * its full class name.
 */
package jp.lanmezo.coordisnap;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
