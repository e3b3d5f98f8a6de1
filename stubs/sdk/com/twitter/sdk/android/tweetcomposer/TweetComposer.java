// Stand-in for Twitter Kit's TweetComposer (not served by any registry here): composes a tweet through the apps on this device that take shared text and images.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {
        private final Context context;
        private String text;
        private Uri imageUri;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder text(String text) {
            if (text == null) {
                throw new IllegalArgumentException("text must not be null.");
            }
            if (this.text != null) {
                throw new IllegalStateException("text already set.");
            }
            this.text = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            if (imageUri == null) {
                throw new IllegalArgumentException("imageUri must not be null.");
            }
            if (this.imageUri != null) {
                throw new IllegalStateException("imageUri already set.");
            }
            this.imageUri = imageUri;
            return this;
        }

        /** Opens the system share sheet with the text and, when set, the image. */
        public void show() {
            // Unlike Twitter Kit, which opens the Twitter app's composer and otherwise the web
            // tweet page in a browser, this stub sends the text and image to the system share
            // chooser, so any app that accepts them can take it.
            Intent send = new Intent(Intent.ACTION_SEND);
            if (text != null) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (imageUri != null) {
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }
            Intent chooser = Intent.createChooser(send, "Tweet");
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}
