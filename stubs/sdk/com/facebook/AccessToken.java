// Stand-in for the Facebook SDK's AccessToken (not served by any registry here): a token made on this device for the local Facebook identity.
package com.facebook;

import com.facebook.internal.LocalFacebookAccount;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable. The current token is the one the last login on this device made; it is kept in the
 * app's preferences, so it outlives the process, and LoginManager.logOut() clears it.
 */
public final class AccessToken {

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        if (token == null || token.isEmpty() || userId == null || userId.isEmpty() || expires == null) {
            throw new IllegalArgumentException("token, userId and expires are required");
        }
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.expires = new Date(expires.getTime());
    }

    /** The token of the last login on this device, or null when logged out. */
    public static AccessToken getCurrentAccessToken() {
        return LocalFacebookAccount.getCurrentToken();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The permissions granted to this token. */
    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return new Date(expires.getTime());
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + " expires:" + expires + "}";
    }
}
