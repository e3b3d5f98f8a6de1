/*
 * Runs the generated API client against the server the tests are set up for, and against one local
 * HTTP server. One test registers an account, hands its login data to LoginUser and expects
 * accountData to return that same user. Another sends wrong Basic credentials and expects the
 * error's message to appear as the latest toast. A third points the client at a local server that
 * answers 502 with HTML and expects a RetrofitError carrying that status.
 */
package jp.lanmezo.coordisnap.model.api;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.lanmezo.coordisnap.AppTestBase;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * waitFor, call and api() are not declared here and there are no static imports for them, so they
 * come from AppTestBase.
 */
public class ApiServiceGeneratorTest extends AppTestBase {

    @Test
    public void sendsTheLoginTokenAndDecodesTheReply() throws Exception {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // Each callback hands its result over through an AtomicReference, and the test then polls
        // that reference with waitFor until it is set.
        final AtomicReference<LoginUserInfo> registered = new AtomicReference<>();
        api.accountRegist("alice01", "secret99", "Alice", "guid-1", "android", new ApiCallback<LoginUserInfo>() {
            @Override
            public void success(LoginUserInfo info, Response response) {
                registered.set(info);
            }
        });
        waitFor(() -> registered.get() != null);
        // Runs before accountData so that the next request is made as the user just registered;
        // the match checked below depends on this order.
        LoginUser.init(registered.get());

        // The server knows the caller only by the token the client adds to the query.
        final AtomicReference<UserInfo> me = new AtomicReference<>();
        api.accountData(new ApiCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo, Response response) {
                me.set(userInfo);
            }
        });
        waitFor(() -> me.get() != null);
        // Equal ids show the server resolved the token to the new account and not to some other
        // user.
        assertEquals(registered.get().user.userId, me.get().user.userId);
        assertEquals("Alice", me.get().user.userName);
    }

    @Test
    public void errorHandlerShowsTheServersMessage() throws Exception {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        final AtomicReference<RetrofitError> failed = new AtomicReference<>();
        // An HTTP Basic header value is "Basic " plus the base64 of "user:password"; NO_WRAP stops
        // the encoder from appending a line break, which would corrupt the header. These
        // credentials are meant to match no account.
        String basic = "Basic " + Base64.encodeToString("nobody:wrong".getBytes(), Base64.NO_WRAP);
        api.accountLogin(basic, new ApiCallback<LoginUserInfo>() {
            @Override
            public void success(LoginUserInfo info, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                failed.set(error);
            }
        });
        waitFor(() -> failed.get() != null);
        // getBodyAs converts the error response body, here into a Map; its "message" entry is the
        // server's text, which the toast must repeat exactly.
        Object message = ((Map<?, ?>) failed.get().getBodyAs(Map.class)).get("message");
        assertNotNull(message);
        // The toast may appear only after the callback has run, so the test waits for one before
        // comparing.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPageThatIsNotJsonReachesTheCallback() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // every path is answered with a 502 HTML page that a JSON converter cannot read.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        // Points the client at the local server: the property is set first, then refreshUrl runs,
        // and both happen before api() builds the request inside call.
        System.setProperty(Constants.SERVER_SETTING, "http://127.0.0.1:" + proxy.getAddress().getPort());
        Constants.refreshUrl();
        try {
            // call is expected to throw the RetrofitError, so reaching fail() means the 502 never
            // surfaced as an error.
            ApiServiceGeneratorTest.<UserInfo>call(cb -> api().accountData(cb));
            fail();
        } catch (RetrofitError error) {
            assertEquals(502, error.getResponse().getStatus());
        } finally {
            // This sits in finally so the port is released even when an assertion fails.
            proxy.stop(0);
        }
    }
}
