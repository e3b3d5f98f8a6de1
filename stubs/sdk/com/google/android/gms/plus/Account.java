// Stand-in for Google Play services' Plus Account API (not served by any registry here): the account a connected client is signed in with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    /** The e-mail address of the account the connected client uses. */
    String getAccountName(GoogleApiClient client);
}
