// Stand-in for the Facebook SDK's ShareDialog (not served by any registry here): shares a link through the apps on this device that take shared text.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    private ShareDialog() {
    }

    /**
     * Opens the system share sheet with the link (and its title as subject). Throws
     * ActivityNotFoundException when no app on the device takes shared text.
     */
    public static void show(Activity activity, ShareLinkContent content) {
        if (content == null || content.getContentUrl() == null) {
            throw new FacebookException("The content to share has no URL.");
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        if (content.getContentTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        }
        activity.startActivity(Intent.createChooser(send, "Share to Facebook"));
    }
}
