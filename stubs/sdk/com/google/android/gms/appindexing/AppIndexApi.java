// Stand-in for Google App Indexing (not served by any registry here): the calls that mark a page as viewed.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public interface AppIndexApi {

    /** Marks the page at appUri (titled title, also found at webUrl) as being viewed. */
    void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<?> outLinks);

    /** Marks the end of the view that view() started for appUri. */
    void viewEnd(GoogleApiClient client, Activity activity, Uri appUri);
}
