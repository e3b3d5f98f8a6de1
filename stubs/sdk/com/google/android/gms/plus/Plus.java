// Stand-in for Google Play services' Plus (not served by any registry here): the Plus API handle, its login scope and the account of a signed-in client, all on this device.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.security.SecureRandom;

public final class Plus {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();

    public static final Scope SCOPE_PLUS_LOGIN = new Scope(Scopes.PLUS_LOGIN);

    /**
     * The account name is the first Google account on the device when one is there and may be
     * read; otherwise it is a local account made once on this device and kept in its preferences,
     * so the same name comes back every time.
     */
    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient must be connected.");
            }
            Context context = client.getContext();
            try {
                android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) {
                    return accounts[0].name;
                }
            } catch (SecurityException e) {
                // Not allowed to read the accounts: use the local account below.
            }
            return localAccountName(context);
        }
    };

    private static final String PREFS = "com.google.android.gms.plus.local_account";
    private static final String KEY_ACCOUNT_NAME = "account_name";

    private Plus() {
    }

    private static synchronized String localAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_ACCOUNT_NAME, null);
        if (name == null) {
            byte[] bytes = new byte[4];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            name = "user." + hex + "@example.com";
            prefs.edit().putString(KEY_ACCOUNT_NAME, name).commit();
        }
        return name;
    }
}
