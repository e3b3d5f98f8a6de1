/*
 * Turns an incoming push payload bundle into something the user sees. handleMessage first checks
 * the message type against the user's notification switches. If the screen is off and the bundle
 * has an "o" entry, it starts PushDialogActivity. Otherwise it posts a status-bar notification
 * that opens HomeActivity. The payload key "t" holds the type and "m" holds the text.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PushDialogActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;

public class PushMessageHandler {

    /**
     * No instances are made; every method is static.
     */
    private PushMessageHandler() {
    }

    public static void handleMessage(Bundle bundle) {
        if (!isEnable(bundle)) return;

        if (!screenIsOn() && bundle.containsKey("o")){
            showKeyguardDialog(bundle);
        } else {
            notify(bundle);
        }
    }

    private static boolean screenIsOn() {
        PowerManager pm = (PowerManager) Application.getContext().getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    private static void showKeyguardDialog(Bundle bundle) {
        final Intent newIntent = new Intent(Application.getContext(), PushDialogActivity.class);
        newIntent.putExtras(bundle);
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; CLEAR_TOP removes activities above an existing PushDialogActivity in that
        // task.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Application.getContext().startActivity(newIntent);
    }

    private static void notify(Bundle bundle) {
        // Null when "m" is absent, and the notification then has no body text.
        String message = bundle.getString("m");
        final Context ctx = Application.getContext();
        PendingIntent pendingIntent = getPendingIntent(bundle, ctx);

        Notification notification = new NotificationCompat.Builder(ctx)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher)).setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(message).setTicker(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setLights(Color.WHITE, 500, 500)
                .build();

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so a new push replaces one still showing instead of adding
        // another.
        manager.notify(0, notification);
    }

    private static PendingIntent getPendingIntent(Bundle bundle, Context ctx) {
        Intent notifyIntent = new Intent(ctx, HomeActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // HomeActivity receives the whole payload plus an OPENFG extra set to true.
        notifyIntent.putExtras(bundle).putExtra("OPENFG", true);
        // The current time, cut to an int, is the request code, so each notification gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        return PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Messages without a type are not shown; unknown types are always shown
    private static boolean isEnable(Bundle bundle){
        String pushKeyType = bundle.getString("t");
        boolean enable = false;

        // Example: type "4" or "7" follows the comment switch, and "9" or "13" follows the bbs
        // switch. Each lookup rebuilds the whole settings map, which always holds every key read
        // here, so unboxing its values cannot fail.
        if (pushKeyType != null) {
            switch (pushKeyType) {
                case "7":
                case "4":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_COMMENT_KEY);
                    break;

                case "3":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_WATCH_KEY);
                    break;

                case "2":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_GOOD_KEY);
                    break;

                case "14":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_THANKYOU_KEY);
                    break;

                case "9":
                case "13":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_BBS_KEY);
                    break;
                case "6":
                    enable = PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_MESSAGE_KEY);
                    break;
                default:
                    enable = true;
                    break;
            }
        }

        return enable;
    }
}
