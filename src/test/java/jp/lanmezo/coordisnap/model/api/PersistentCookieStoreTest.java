/*
 * Checks that cookies added through PersistentCookieStore are restored by a fresh instance on the
 * same application context. It also checks that a removed cookie, and a cookie replaced by an
 * expired one with max-age 0, are not restored.
 */
package jp.lanmezo.coordisnap.model.api;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final URI uri = URI.create("http://127.0.0.1/api/");

    @Test
    public void keepsCookieAcrossInstances() {
        HttpCookie cookie = new HttpCookie("session", "abc");
        cookie.setPath("/");
        // A max-age of one hour keeps the cookie unexpired when it is read back moments later.
        cookie.setMaxAge(3600);
        new PersistentCookieStore(context).add(uri, cookie);

        // A second instance sees the cookie, so the store keeps it outside the instance that added
        // it.
        List<HttpCookie> restored = new PersistentCookieStore(context).get(uri);
        assertEquals(1, restored.size());
        assertEquals("session", restored.get(0).getName());
        assertEquals("abc", restored.get(0).getValue());
    }

    @Test
    public void expiredAndRemovedCookiesDoNotComeBack() {
        HttpCookie kept = new HttpCookie("a", "1");
        HttpCookie gone = new HttpCookie("b", "2");
        PersistentCookieStore store = new PersistentCookieStore(context);
        store.add(uri, kept);
        store.add(uri, gone);
        store.remove(uri, gone);
        // This cookie has the same name as kept and a max-age of 0, so adding it is expected to
        // drop "a" instead of storing a second copy.
        HttpCookie expired = new HttpCookie("a", "1");
        expired.setMaxAge(0);
        store.add(uri, expired);

        // A fresh instance is used here, so both the removal and the expiry must have been
        // persisted.
        assertTrue(new PersistentCookieStore(context).get(uri).isEmpty());
    }
}
