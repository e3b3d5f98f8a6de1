package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.UUIDManager;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J23 to J28: coordinate search, finding users, profiles, follow, block and report, profile edit.
 */
public class UserJobsTest extends AppTestBase {

    @After
    public void backToEnglish() throws Exception {
        if (!CustomLocale.isEnglish()) {
            language("en");
        }
    }

    // J23

    @Test
    public void coordinateSearchListsTheMatchingCoordinates() throws Exception {
        member("hana0001", "Hana", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        member("taro0001", "Taro", 1, 28, 175);
        post("Denim walk", "Other", 301, 6);
        language("ja");

        Activity form = open(SearchCoordinateFormActivity.class);
        TextView info = form.findViewById(R.id.searchInfo);
        View searchButton = form.findViewById(R.id.searchButton);
        assertFalse(searchButton.isEnabled());
        enter(form, R.id.searchText, "denim");
        assertEquals(form.getString(R.string.result_count, 2), info.getText().toString());

        click(form, R.id.searchBrand);
        Activity brand = next(form);
        enter(brand, R.id.searchText, "Denim Co");
        answer(form, brand);
        assertEquals(form.getString(R.string.result_count, 1), info.getText().toString());

        click(form, R.id.searchItemCategory);
        Activity category = next(form);
        clickItem(category.findViewById(R.id.main_category_grid), 1);
        clickItem(dialog().getListView(), 1);
        answer(form, category);
        assertEquals("デニム", text(form, R.id.searchItemCategoryText));

        click(form, R.id.searchItemColor);
        Activity color = next(form);
        clickItem(color.findViewById(R.id.main_category_grid), 3);
        answer(form, color);
        assertEquals("ネイビー", text(form, R.id.searchItemColorText));

        click(form, R.id.searchGenderWoman);
        click(form, R.id.searchHeight);
        shadowOf(dialog()).clickOnItem(4);
        click(form, R.id.search_area);
        shadowOf(dialog()).clickOnItem(2);
        settle();
        assertEquals("156-160cm", text(form, R.id.searchHeightText));
        assertEquals("東京都", text(form, R.id.searchPlaceText));
        assertEquals(form.getString(R.string.result_count, 1), info.getText().toString());

        searchButton.performClick();
        Activity results = next(form);
        ViewPager tabs = results.findViewById(R.id.pager);
        assertEquals(3, tabs.getAdapter().getCount());
        assertEquals(Arrays.asList("Hana"), texts(page(tabs), R.id.name));
        tabs.setCurrentItem(2);
        settle();
        assertEquals(Arrays.asList("Hana"), texts(page(tabs), R.id.name));

        Activity again = open(SearchCoordinateFormActivity.class);
        android.widget.AutoCompleteTextView history = again.findViewById(R.id.searchText);
        assertEquals("denim", history.getAdapter().getItem(0));
    }

    @Test
    public void searchButtonStaysOffWithoutACondition() throws Exception {
        member("hana0001", "Hana", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        Activity form = open(SearchCoordinateFormActivity.class);
        enter(form, R.id.searchText, "  \u3000 ");
        assertFalse(form.findViewById(R.id.searchButton).isEnabled());
        assertEquals("", text(form, R.id.searchInfo));
        enter(form, R.id.searchText, "velvet");
        assertEquals(form.getString(R.string.search_not_found), text(form, R.id.searchInfo));
        assertFalse(form.findViewById(R.id.searchButton).isEnabled());
    }

    // helpers: the stand-in's data, made through the app's own API classes

    private static CoordiSnapAPI api() {
        return ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    }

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

    /** Signs a member up with a profile, as SignupActivity and ProfileEditActivity do; the member stays logged in. */
    private static UserInfo member(String loginId, String name, int sex, int prefecture, int height) throws Exception {
        if (PropertiesInfo.instance == null || PropertiesInfo.instance.prefectures == null) {
            AtomicBoolean fetched = new AtomicBoolean();
            PropertiesInfo.fetchAndUpdate(() -> fetched.set(true));
            waitFor(fetched::get);
        }
        LoginUserInfo info = call(cb -> api().accountRegist(loginId, "secret99", name,
                UUIDManager.getInstance().uuid(), "android", cb));
        LoginUser.init(info);
        Profile profile = new Profile(info);
        profile.gender = sex;
        profile.prefecture = prefecture;
        profile.height = height;
        AtomicReference<UserInfo> edited = new AtomicReference<>();
        LoginUser.profileUpdate(profile, (e, user) -> edited.set(user));
        waitFor(() -> edited.get() != null);
        return edited.get();
    }

    /** Registers an item and posts a public coordinate wearing it, as the upload screens do. */
    private static void post(String comment, String brand, int subCategory, int color) throws Exception {
        Map<String, String> item = new HashMap<>();
        item.put("item_sub_category_id", String.valueOf(subCategory));
        item.put("brand", brand);
        item.put("color_id", String.valueOf(color));
        item.put("description", comment);
        TypedFile picture = picture();
        CoordinateItemDetailWrapper posted = call(cb -> api().itemsPost(item, picture, cb));
        UploadCoordinateDetail detail = new UploadCoordinateDetail(comment, new ArrayList<>(), new int[]{posted.item.id}, 1);
        UserJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(detail), picture, cb));
    }

    private static File pictureFile() throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static TypedFile picture() throws Exception {
        return new TypedFile("image/*", pictureFile());
    }

    /** Picks a language as the settings' language row does ("en", "ja", ...). */
    private static void language(String code) throws Exception {
        AppCompatActivity host = host();
        CustomLocale.showPickerDialog(host, null, null);
        List<String> codes = new ArrayList<>();
        PropertiesInfo.instance.languages.forEach(l -> codes.add(l.code));
        shadowOf(dialog()).clickOnItem(codes.indexOf(code));
        settle();
        waitFor(() -> CustomLocale.getLanguage().equals(code));
    }

    // helpers: the phone's part

    private static <T extends Activity> T open(Class<T> cls) throws Exception {
        AppCompatActivity host = host();
        host.startActivity(new Intent(host, cls));
        return open(startedBy(host));
    }

    /** Opens the screen that the caller started last. */
    private static <T extends Activity> T next(Activity caller) throws Exception {
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        T started = open(startedBy(caller));
        pending.put(started, intent);
        return started;
    }

    private static final Map<Activity, Intent> pending = new HashMap<>();

    /** Hands the finished screen's result to the screen (or its fragment) that started it. */
    private static void answer(Activity caller, Activity finished) throws Exception {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(pending.remove(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Types into a field and presses its keyboard's search key. */
    private static void enter(Activity activity, int id, String text) throws Exception {
        TextView field = activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static void clickItem(AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page a pager shows. */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    /** The texts of the shown views with that id, e.g. the user names of a grid's cells. */
    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
