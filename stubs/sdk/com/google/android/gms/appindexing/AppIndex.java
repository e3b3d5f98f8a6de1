// Stand-in for Google App Indexing (not served by any registry here): the API handle the app adds to its client, and an index that records nothing.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {

    private AppIndex() {
    }

    /** What the app passes to GoogleApiClient.Builder.addApi. */
    public static final Api<Api.ApiOptions.NoOptions> APP_INDEX_API = new Api<Api.ApiOptions.NoOptions>();

    /** Accepts the starts and ends of viewed pages and records nothing. */
    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
                         List<?> outLinks) {
        }

        @Override
        public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
        }
    };
}
