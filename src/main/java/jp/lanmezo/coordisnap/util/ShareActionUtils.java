package jp.lanmezo.coordisnap.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;

public class ShareActionUtils {

    private static final String SHARE_BUTTON_TAP = "SHARE_BUTTON_TAP";

    /**
     * copy Url
     *
     * @param url share Url
     */
    public static void copyUrlToClipBoard(Context context, String url) {
        // Each action records an analytics event with the URL as its label before acting.
        GAHelper.sendEvent(SHARE_BUTTON_TAP, "copy url", url);

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item clipItem = new ClipData.Item(url);
        // The clip is tagged as plain text so pasting apps can read the URL as text.
        String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), clipItem);

        cm.setPrimaryClip(cd);
        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * open another application
     *
     * @param context
     * @param url     share url
     */
    public static void openAnyApplications(Context context, String url) {
        GAHelper.sendEvent(SHARE_BUTTON_TAP, "share to any application", url);

        // No chooser is built, so the system decides how to offer receivers. startActivity throws
        // ActivityNotFoundException when no app handles the intent.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        context.startActivity(intent);
    }

    /**
     * open default browser
     *
     * @param url url for open browser
     */
    public static void openBrowser(Context context, String url) {
        GAHelper.sendEvent(SHARE_BUTTON_TAP, "open browser", url);

        // Uri.parse does not check that the string is a valid URL.
        Uri uri = Uri.parse(url);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(browserIntent);
    }
}
