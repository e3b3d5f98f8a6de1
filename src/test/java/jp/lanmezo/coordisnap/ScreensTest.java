package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.item.ItemDetailActivity;
import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.search.SearchBrandActivity;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.search.SelectCategoryActivity;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;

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
        screen(HomeActivity.class, host -> {
            HomeActivity.startActivity(host);
            return startedBy(host);
        });

        // detail screens
        screen(CoordinateDetailActivity.class, host -> {
            Coordinate coordinate = postedCoordinate();
            ImageView cellImage = new ImageView(host);
            cellImage.setTransitionName("image");
            CoordinateDetailActivity.startActivityForResult(host, coordinate, cellImage);
            return startedBy(host);
        });
        screen(ItemDetailActivity.class, host -> {
            Coordinate coordinate = postedCoordinate();
            DetailCoordinateResultWrapper detail = call(cb -> api().picCoordinate(coordinate.coordinateId, 50, cb));
            ItemDetailActivity.startActivity(host, detail.coordinate.items.get(0));
            return startedBy(host);
        });
        screen(ItemSelectActivity.class, host -> {
            postedItem();
            ItemSelectActivity.startItemSelectActivity(host, new ArrayList<CoordinateItem>());
            return startedBy(host);
        });
        screen(UploadCoordinateOrItemSelectActivity.class, host -> {
            signedUp();
            UploadCoordinateOrItemSelectActivity.startUploadSelectActivity(host, 1);
            return startedBy(host);
        });
        screen(UploadCoordiActivity.class, host -> {
            signedUp();
            UploadCoordiActivity.startUploadCoordiActivity(host, UploadCoordinateOrItemSelectActivity.RESULT_OK_COORDI);
            return startedBy(host);
        });
        screen(UpLoadItemActivity.class, host -> {
            signedUp();
            UpLoadItemActivity.startItemUpLoadActivity(host, UploadCoordinateOrItemSelectActivity.RESULT_OK_ITEM,
                    UpLoadItemActivity.FromWhere.LEFT_MENU);
            return startedBy(host);
        });
        screen(PhotoEditActivity.class, host -> {
            PhotoEditActivity.startPhotoEditActivity(host, Uri.fromFile(pictureFile()),
                    FileUtils.createPhotoSavePath(host), UploadCoordiActivity.REQUEST_CODE_PHOTO_EDIT);
            return startedBy(host);
        });
        screen(SearchCoordinateFormActivity.class, host -> {
            SearchCoordinateFormActivity.startActivity(host);
            return startedBy(host);
        });
        screen(SearchCoordinateActivity.class, host -> {
            postedCoordinate();
            SearchOption option = new SearchOption();
            option.setText("denim");
            SearchCoordinateActivity.startActivity(host, option);
            return startedBy(host);
        });
        screen(SearchBrandActivity.class, host -> {
            SearchBrandActivity.startSearchBrandActivity(callerFragment(host), 200);
            return startedBy(host);
        });
        screen(SelectCategoryActivity.class, host -> {
            SelectCategoryActivity.startChooseCategoryActivity(callerFragment(host), 300, true, null);
            return startedBy(host);
        });
        screen(CoordiColorPickerActivity.class, host -> {
            CoordiColorPickerActivity.startCoordiColorPickerActivity(callerFragment(host), 400, 0);
            return startedBy(host);
        });
        // end of detail screens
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

    // detail helpers: data made on the backend through the app's own API calls

    private static CoordiSnapAPI api() {
        return ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

    /** Sends one request of the app and waits for its answer. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<ApiCallback<T>> request) throws Exception {
        Object[] answer = new Object[2];
        request.accept(new ApiCallback<T>() {
            @Override
            public void success(T result, Response response) {
                answer[0] = result;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[1] = error;
            }
        });
        waitFor(() -> answer[0] != null || answer[1] != null);
        if (answer[1] != null) {
            throw (RetrofitError) answer[1];
        }
        return (T) answer[0];
    }

    /** Signs up a fresh user as SignupActivity does, after the master data fetch of the start. */
    private void signedUp() throws Exception {
        boolean[] fetched = new boolean[1];
        PropertiesInfo.fetchAndUpdate(() -> fetched[0] = true);
        waitFor(() -> fetched[0]);
        LoginUserInfo info = call(cb -> api().accountRegist("user" + System.nanoTime() % 100000000L, "password",
                "Hanako", "test-device", "android", cb));
        LoginUser.init(info);
    }

    /** A picture file, as the camera or the gallery gives one. */
    private static File pictureFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Signs up and registers an item with a picture, as UpLoadItemActivity does. */
    private CoordinateItemDetail postedItem() throws Exception {
        signedUp();
        Map<String, String> params = new HashMap<>();
        params.put("item_sub_category_id", "201");
        params.put("brand", "Denim Co");
        params.put("color_id", "4");
        params.put("description", "Straight jeans");
        params.put("item_tags[0]", "denim");
        TypedFile picture = picture();
        CoordinateItemDetailWrapper posted = call(cb -> api().itemsPost(params, picture, cb));
        return posted.item;
    }

    /** Posts a coordinate with a picture and that item, as UploadCoordiActivity does, and gives it as the grids list it. */
    private Coordinate postedCoordinate() throws Exception {
        CoordinateItemDetail item = postedItem();
        UploadCoordinateDetail data = new UploadCoordinateDetail("Denim day", Arrays.asList("denim", "casual"),
                new int[]{item.id}, 1);
        TypedFile picture = picture();
        ScreensTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(data), picture, cb));
        CoordinateResultWithOffset mine = call(cb -> api().listUser(LoginUser.getUserInfo().user.userId, null, null, cb));
        return mine.coordinates.get(0);
    }

    private static TypedFile picture() throws Exception {
        return new TypedFile("image/*", pictureFile());
    }

    /** A support Fragment on the host, for the start methods that take the calling Fragment. */
    private static Fragment callerFragment(AppCompatActivity host) {
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        return fragment;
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
}
