// Stand-in for the Facebook SDK's ShareApi (not served by any registry here): posts a link for the current token, kept on this device with no network call.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.LocalFacebookAccount;
import com.facebook.share.model.ShareLinkContent;

/**
 * Needs a current, unexpired token with the publish_actions permission, as the real call does;
 * otherwise the callback gets onError. The post is recorded on this device. The callback runs on
 * the main thread after the calling code has returned.
 */
public final class ShareApi {

    private static final String PUBLISH_ACTIONS = "publish_actions";

    private ShareApi() {
    }

    public static void share(final ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        Handler main = new Handler(Looper.getMainLooper());
        final String error;
        if (content == null || content.getContentUrl() == null) {
            error = "The content to share has no URL.";
        } else if (token == null || token.getExpires().getTime() <= System.currentTimeMillis()) {
            error = "No valid access token: log in to Facebook first.";
        } else if (!token.getPermissions().contains(PUBLISH_ACTIONS)) {
            error = "The access token does not have the publish_actions permission.";
        } else {
            error = null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(new FacebookException(error));
                    return;
                }
                String postId = LocalFacebookAccount.recordShare(token,
                        content.getContentTitle() + " | " + content.getContentDescription() + " | "
                                + content.getContentUrl() + " | image " + content.getImageUrl());
                callback.onSuccess(new Sharer.Result(postId));
            }
        });
    }
}
