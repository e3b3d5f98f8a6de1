// Stand-in for Google Play services' Scope (not served by any registry here): one OAuth scope asked for by a client.
package com.google.android.gms.common.api;

/** An OAuth 2.0 scope string, such as the Plus login scope. */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.trim().isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be empty");
        }
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).scopeUri.equals(scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
