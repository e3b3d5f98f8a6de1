package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;
import retrofit.client.Response;

import jp.obralia.opencameraandroid.OpenCamera;
import stub.backend.BackendServer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in on a loopback port, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() {
        server = new BackendServer(0);
        server.start();
        pointAt(server.baseUrl());
        Constants.refreshUrl();
        OpenCamera.refreshUrl();
    }

    /** Points the app's server setting, the photo editor's stamp catalogue and twitter4j's addresses at the stand-in on this machine. */
    static void pointAt(String baseUrl) {
        System.setProperty(Constants.SERVER_SETTING, baseUrl);
        System.setProperty(OpenCamera.STAMP_API_SETTING, baseUrl + "/properties/camera");
        for (String key : new String[]{"restBaseURL", "oauth.requestTokenURL", "oauth.authorizationURL",
                "oauth.accessTokenURL", "oauth.authenticationURL"}) {
            System.setProperty("twitter4j." + key, baseUrl + "/twitter/" + key + "/");
        }
        System.setProperty("twitter4j.configurationFactory", "stub.backend.TwitterConfigurationFactory");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while network calls finish, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets pending work on the main looper and the network run for a while. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain screen to call the app's start methods from. */
    protected static AppCompatActivity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The intent that the given start call sends, as the app's callers send it. */
    protected static Intent startedBy(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The app's API client, as its screens get it. */
    protected static CoordiSnapAPI api() {
        return ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

    /** Makes one call of the app's API and waits for its answer. */
    protected static <T> T call(Consumer<ApiCallback<T>> request) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RetrofitError> error = new AtomicReference<>();
        request.accept(new ApiCallback<T>() {
            @Override
            public void success(T value, Response response) {
                result.set(value);
            }

            @Override
            public void failure(RetrofitError e) {
                error.set(e);
            }
        });
        waitFor(() -> result.get() != null || error.get() != null);
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** A picture file, as the camera or the gallery gives one. */
    protected static File pictureFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A picture file as the API's upload calls take it. */
    protected static TypedFile picture() throws Exception {
        return new TypedFile("image/*", pictureFile());
    }

    /** Signs a fresh user up as SignupActivity does, after the start's master data fetch. */
    protected static void signedUp() throws Exception {
        boolean[] fetched = new boolean[1];
        PropertiesInfo.fetchAndUpdate(() -> fetched[0] = true);
        waitFor(() -> fetched[0]);
        LoginUserInfo info = call(cb -> api().accountRegist("user" + System.nanoTime() % 100000000L, "password",
                "Hanako", "test-device", "android", cb));
        LoginUser.init(info);
    }

    /** Signs up and registers a denim item with two tags and a picture, as UpLoadItemActivity sends it. */
    protected static CoordinateItemDetail postedItem() throws Exception {
        signedUp();
        Map<String, String> params = new HashMap<>();
        params.put("item_sub_category_id", "201");
        params.put("brand", "Denim Co");
        params.put("color_id", "4");
        params.put("description", "Straight jeans");
        params.put("item_tags[0]", "denim");
        params.put("item_tags[1]", "blue");
        TypedFile picture = picture();
        return AppTestBase.<CoordinateItemDetailWrapper>call(cb -> api().itemsPost(params, picture, cb)).item;
    }
}
