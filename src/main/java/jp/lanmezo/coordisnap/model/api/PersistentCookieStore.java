/*
 * Keeps a java.net.CookieStore's cookies in SharedPreferences so they last across restarts. The
 * constructor rebuilds an in-memory CookieManager store from the saved entries and skips expired
 * ones; add, remove and removeAll write each change back, while the get methods read memory alone.
 * Saved entries are keyed by domain, path and name, so a later cookie with the same three replaces
 * the saved one.
 */
package jp.lanmezo.coordisnap.model.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A java.net.CookieStore that keeps its cookies in SharedPreferences, so they last across
 * launches. An in-memory store does the matching; every change is written back.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS = "CookiePrefsFile";
    private static final String SEPARATOR = "\t";

    private final SharedPreferences prefs;
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Object value : prefs.getAll().values()) {
            // uri, name, value, domain, path, expiry in ms (-1: none), secure
            String[] f = String.valueOf(value).split(SEPARATOR, -1);
            HttpCookie cookie = new HttpCookie(f[1], f[2]);
            cookie.setDomain(f[3].isEmpty() ? null : f[3]);
            cookie.setPath(f[4].isEmpty() ? null : f[4]);
            long expiry = Long.parseLong(f[5]);
            // The saved expiry is an absolute time, so the remaining life is worked out again at
            // each launch: an entry saved to expire at now + 120000 ms gets a max age of 120 s,
            // and -1 keeps a session cookie.
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - System.currentTimeMillis()) / 1000);
            cookie.setSecure(Boolean.parseBoolean(f[6]));
            if (!cookie.hasExpired()) {
                store.add(URI.create(f[0]), cookie);
            }
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // A null domain or path shows as "null" in the key, e.g. "null;/;sid".
        return cookie.getDomain() + ";" + cookie.getPath() + ";" + cookie.getName();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A server deletes a cookie by sending it already expired, so its saved entry is removed
        // rather than rewritten.
        if (cookie.hasExpired()) {
            prefs.edit().remove(keyOf(cookie)).apply();
            return;
        }
        // Max age in seconds becomes an absolute time in ms: 3600 s added at time t is saved as t
        // + 3600000.
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain();
        String path = cookie.getPath() == null ? "" : cookie.getPath();
        prefs.edit().putString(keyOf(cookie), uri + SEPARATOR + cookie.getName() + SEPARATOR + cookie.getValue()
                + SEPARATOR + domain + SEPARATOR + path + SEPARATOR + expiry + SEPARATOR + cookie.getSecure()).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        prefs.edit().remove(keyOf(cookie)).apply();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        // Storage is cleared whatever the in-memory store reports.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
