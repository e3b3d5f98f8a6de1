package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.activity.PushDialogActivity;
import jp.lanmezo.coordisnap.activity.RecommendUserListActivity;
import jp.lanmezo.coordisnap.collection.CollectionActivity;
import jp.lanmezo.coordisnap.featured_item.FeaturedItemActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PushMessageHandler;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.webview.WebViewActivity;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every Activity of the manifest with the extras its callers pass, and checks that the
 * views its own code looks up (findViewById on the activity) are on the screen.
 */
public class ScreensTest extends AppTestBase {

    interface Starter {
        Intent start(AppCompatActivity host) throws Exception;
    }

    private final Map<String, Starter> screens = new LinkedHashMap<>();

    private void screen(Class<? extends Activity> cls, Starter starter) {
        screens.put(cls.getName(), starter);
    }

    private void declareScreens() {
        // home screens
        screen(HomeActivity.class, host -> {
            // A member's public post, so the feed has pickup, keyword and area cards too.
            postCoordinateAsNewMember("homefeed01");
            HomeActivity.startActivity(host);
            return startedBy(host);
        });
        screen(CollectionActivity.class, host -> {
            CollectionActivity.startActivity(host);
            return startedBy(host);
        });
        screen(FeaturedItemActivity.class, host -> {
            FeaturedItemActivity.startActivity(host);
            return startedBy(host);
        });
        screen(ShopFeaturedItemActivity.class, host -> {
            // As the shop search form starts it.
            SearchOption option = new SearchOption();
            option.setText("Denim");
            ShopFeaturedItemActivity.startActivity(host, host.getString(R.string.search_item_title), "search", option);
            return startedBy(host);
        });
        screen(WebViewActivity.class, host -> {
            // As the drawer's Information row starts it.
            WebViewActivity.startActivity(host, Constants.PAGE_URL_INFORMATION, host.getString(R.string.information));
            return startedBy(host);
        });
        screen(PhotoViewActivity.class, host -> {
            // As the coordinate detail starts it for its picture.
            Coordinate coordinate = newestCoordinate();
            PhotoViewActivity.startActivity(host, coordinate.thumbnail.large.url, coordinate.thumbnail.small.url, null);
            return startedBy(host);
        });
        screen(RecommendUserListActivity.class, host -> {
            // As the home feed's personalised users card starts it, from its fragment.
            Fragment fragment = new Fragment();
            host.getSupportFragmentManager().beginTransaction().add(fragment, "feed").commitNow();
            RecommendUserListActivity.startActivity(fragment);
            return startedBy(host);
        });
        screen(PushDialogActivity.class, host -> {
            // A push with "o" arriving while the screen is off.
            PowerManager power = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
            shadowOf(power).setIsScreenOn(false);
            Bundle push = new Bundle();
            push.putString("t", "1");
            push.putString("m", "New information");
            push.putString("o", "1");
            PushMessageHandler.handleMessage(push);
            shadowOf(power).setIsScreenOn(true);
            return startedBy(host);
        });
        // end home screens
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        declareScreens();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, Starter> entry : screens.entrySet()) {
            try {
                Activity activity = open(entry.getValue().start(host()));
                for (String id : idsLookedUp(entry.getKey())) {
                    int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
                    if (activity.findViewById(res) == null) {
                        problems.add(entry.getKey() + ": no view #" + id);
                    }
                }
            } catch (Throwable e) {
                problems.add(entry.getKey() + ": " + e);
            }
        }
        assertEquals(String.join("\n", problems), 0, problems.size());
    }

    /** The ids that the activity's source looks up on itself with findViewById(R.id.x). */
    private static List<String> idsLookedUp(String className) throws Exception {
        File source = new File("src/main/java/" + className.replace('.', '/') + ".java");
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("[^.\\w]findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)").matcher(text);
        List<String> ids = new ArrayList<>();
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    // home helpers

    private static CoordiSnapAPI api() {
        return ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

    /** Makes one call of the app's API and waits for its answer. */
    private static <T> T call(Consumer<ApiCallback<T>> request) throws Exception {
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

    /**
     * Signs a woman from Tokyo up, as SignupActivity and ProfileEditActivity do, posts one public
     * coordinate as UploadCoordiActivity does, and logs out again.
     */
    private static void postCoordinateAsNewMember(String loginId) throws Exception {
        LoginUserInfo member = call(cb -> api().accountRegist(loginId, "secret1", loginId,
                UUIDManager.getInstance().uuid(), "android", cb));
        LoginUser.init(member);
        Profile profile = new Profile(member);
        profile.gender = 2;
        profile.prefecture = 14;
        AtomicBoolean edited = new AtomicBoolean();
        LoginUser.profileUpdate(profile, (e, user) -> edited.set(true));
        waitFor(edited::get);
        File image = File.createTempFile("coordinate", ".jpg");
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", image);
        UploadCoordinateDetail detail = new UploadCoordinateDetail("Spring outfit",
                new ArrayList<>(Collections.singletonList("spring")), new int[0], 1);
        ScreensTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(detail),
                new TypedFile("image/jpeg", image), cb));
        LoginUser.logout(() -> { });
        waitFor(() -> !LoginUser.isLoggedIn());
    }

    /** The newest public coordinate, posting one first if there is none. */
    private static Coordinate newestCoordinate() throws Exception {
        CoordinateResultWithOffset newest = call(cb -> api().list("new", 0, cb));
        if (newest.coordinates == null || newest.coordinates.isEmpty()) {
            postCoordinateAsNewMember("homephoto01");
            newest = call(cb -> api().list("new", 0, cb));
        }
        return newest.coordinates.get(0);
    }
}
