/*
 * Drives the app's screens through user-level jobs under Robolectric: searching coordinates,
 * finding and following users, viewing profiles, blocking and reporting, and editing a profile.
 * Each test first seeds the server by registering members and posting coordinates through the
 * app's API classes. Because member logs each new member in, the member registered last is the one
 * who acts on the screens. Tests then open activities, tap views, answer dialogs, and assert both
 * on the shown text and on what the API reports afterwards. next records each opened screen's
 * starting intent in the static pending map, so answer can later return a finished screen's result
 * to its caller.
 */
package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetailWrapper;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.UUIDManager;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: coordinate search, finding users, profiles, follow, block and report, profile edit.
 */
public class UserJobsTest extends AppTestBase {

    /** The language and the area card's prompt live in preferences that outlast a test. */
    @After
    public void backToEnglish() throws Exception {
        // language opens the picker dialog and waits for the switch, so it runs only when the
        // locale really differs.
        if (!CustomLocale.isEnglish()) {
            language("en");
        }
        // Sets the area card's prompt back to enabled, whatever the test did with it, so the next
        // test's home feed starts the same way.
        PreferencesUtils.putPrefectureCardEnable(true);
    }


    @Test
    public void coordinateSearchListsTheMatchingCoordinates() throws Exception {
        // Four women and men post coordinates whose comments all contain "Denim". Each post
        // belongs to the member registered just before it, because member leaves that member
        // logged in.
        member("hana0001", "Hana", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        member("taro0001", "Taro", 1, 28, 175);
        post("Denim walk", "Other", 301, 6);
        member("mika0001", "Mika", 2, 14, 170);
        post("Denim day", "Denim Co", 201, 4);
        member("yui00001", "Yui", 2, 28, 158);
        post("Denim day", "Denim Co", 201, 4);
        // Switched after seeding so the form's category and color labels appear in Japanese.
        language("ja");

        Activity form = open(SearchCoordinateFormActivity.class);
        TextView info = form.findViewById(R.id.searchInfo);
        View searchButton = form.findViewById(R.id.searchButton);
        // The search button stays disabled until some condition is set.
        assertFalse(searchButton.isEnabled());
        enter(form, R.id.searchText, "denim");
        // The free word matches all four comments, so the count reads 4.
        assertEquals(form.getString(R.string.result_count, 4), info.getText().toString());

        click(form, R.id.searchBrand);
        Activity brand = next(form);
        enter(brand, R.id.searchText, "Denim Co");
        // The brand screen has finished; its result goes back to the form under the intent that
        // next recorded.
        answer(form, brand);
        click(form, R.id.searchItemCategory);
        Activity category = next(form);
        // A category takes two picks: a main category cell in the grid, then a sub-category from
        // the list dialog it opens.
        clickItem(category.findViewById(R.id.main_category_grid), 1);
        clickItem(dialog().getListView(), 1);
        answer(form, category);
        click(form, R.id.searchItemColor);
        Activity color = next(form);
        clickItem(color.findViewById(R.id.main_category_grid), 3);
        answer(form, color);
        click(form, R.id.searchGenderWoman);
        // With brand, category, color and women only, Taro drops out, leaving Hana, Mika and Yui,
        // so the count is 3.
        assertEquals(Arrays.asList("Denim Co", "デニム", "ネイビー", form.getString(R.string.result_count, 3)),
                Arrays.asList(text(form, R.id.searchBrandText), text(form, R.id.searchItemCategoryText),
                        text(form, R.id.searchItemColorText), info.getText().toString()));

        click(form, R.id.searchHeight);
        shadowOf(dialog()).clickOnItem(4);
        settle();
        // The fifth height range, 156-160cm, keeps Hana and Yui (both 158) and drops Mika (170),
        // leaving 2.
        assertEquals(form.getString(R.string.result_count, 2), info.getText().toString());
        click(form, R.id.search_area);
        shadowOf(dialog()).clickOnItem(2);
        settle();
        // The area choice then drops Yui, whose prefecture differs from Hana's, leaving 1.
        assertEquals(Arrays.asList("156-160cm", "東京都", form.getString(R.string.result_count, 1)),
                Arrays.asList(text(form, R.id.searchHeightText), text(form, R.id.searchPlaceText), info.getText().toString()));

        searchButton.performClick();
        // The results screen has three tabs. Both the default tab and the popular tab list only
        // Hana.
        Activity results = next(form);
        ViewPager tabs = results.findViewById(R.id.pager);
        assertEquals(3, tabs.getAdapter().getCount());
        assertEquals(Arrays.asList("Hana"), texts(page(tabs), R.id.name));
        tab(tabs, results.getString(R.string.tab_popular));
        assertEquals(Arrays.asList("Hana"), texts(page(tabs), R.id.name));

        // A fresh form's autocomplete adapter holds past search words. They are lower-cased, so
        // the check does not depend on the stored case.
        Activity again = open(SearchCoordinateFormActivity.class);
        AutoCompleteTextView history = again.findViewById(R.id.searchText);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            words.add(history.getAdapter().getItem(i).toString().toLowerCase());
        }
        assertTrue(words.contains("denim"));
    }

    @Test
    public void searchButtonStaysOffWithoutACondition() throws Exception {
        member("hana0001", "Hana", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        Activity form = open(SearchCoordinateFormActivity.class);
        // Ordinary and ideographic spaces alone count as no condition: the info line stays empty
        // and the button stays off.
        enter(form, R.id.searchText, "  \u3000 ");
        assertFalse(form.findViewById(R.id.searchButton).isEnabled());
        assertEquals("", text(form, R.id.searchInfo));
        enter(form, R.id.searchText, "velvet");
        // A word that matches nothing shows the not-found text and still leaves the button
        // disabled.
        assertEquals(form.getString(R.string.search_not_found), text(form, R.id.searchInfo));
        assertFalse(form.findViewById(R.id.searchButton).isEnabled());
    }


    @Test
    public void featuredUsersFollowFromARowAndUserSearch() throws Exception {
        // Bob and Carol post. Alice registers last, so she is the logged-in member who follows.
        member("bob00001", "Bob", 1, 28, 175);
        post("Coat walk", "Other", 301, 6);
        member("carol001", "Carol", 2, 14, 160);
        post("Skirt day", "Other", 202, 2);
        UserInfo alice = member("alice001", "Alice", 2, 14, 158);
        language("ja");

        Activity home = home();
        drawer(home, R.string.search_users);
        Activity users = next(home);
        ViewPager tabs = users.findViewById(R.id.pager);
        // The user list's second tab is the brand tab.
        assertEquals(users.getString(R.string.brand), tabs.getAdapter().getPageTitle(1));
        View bob = row(page(tabs), "Bob");
        bob.findViewById(R.id.watch).performClick();
        settle();
        // The watch button in Bob's row relabels itself right after the follow request completes.
        assertEquals(users.getString(R.string.following), ((TextView) bob.findViewById(R.id.watch)).getText());
        // The server's follow list for Alice confirms that the row's button really followed Bob.
        assertEquals(Arrays.asList("Bob"), names(call(cb -> api().userFollow(null, alice.user.userId, cb))));
        bob.performClick();
        assertEquals("Bob", text(next(users), R.id.name));

        tab(tabs, users.getString(R.string.brand));
        // The brand tab lists a brand account that none of this test's members created.
        assertEquals(Arrays.asList("SAMPLE BRAND"), texts(page(tabs), R.id.name));
        tab(tabs, users.getString(R.string.new_user));
        assertTrue(texts(page(tabs), R.id.name).containsAll(Arrays.asList("Bob", "Carol")));

        menu(users, R.id.action_search);
        Activity search = next(users);
        ((TextView) search.findViewById(R.id.searchText)).setText("o");
        click(search, R.id.searchGenderWoman);
        click(search, R.id.searchPrefecture);
        shadowOf(dialog()).clickOnItem(3);
        click(search, R.id.searchButton);
        // The gender filter drops Bob, and Alice's name has no "o", so Carol is the only match
        // left.
        assertEquals(Arrays.asList("Carol"), texts(search, R.id.name));
    }


    @Test
    public void profilesOwnFromTheDrawerAndAnothersFromAList() throws Exception {
        // Bob posts one coordinate. Alice posts two and stays logged in, so the drawer header
        // opens her own profile.
        UserInfo bob = member("bob00001", "Bob", 1, 28, 175);
        post("Coat walk", "Other", 301, 6);
        member("alice001", "Alice", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        post("Skirt day", "Other", 202, 2);

        Activity home = home();
        drawer(home, 0);
        Activity mine = next(home);
        ViewPager tabs = mine.findViewById(R.id.pager);
        // Each post registers one item, so Alice's coordinate and item tab titles both carry (2).
        assertEquals(mine.getString(R.string.search_coordi_tag) + "(2)", tabs.getAdapter().getPageTitle(1));
        assertEquals(mine.getString(R.string.item) + "(2)", tabs.getAdapter().getPageTitle(2));
        assertEquals("Alice", text(mine, R.id.name));
        // On the member's own profile the follow button is gone and the edit button is shown.
        assertEquals(View.GONE, mine.findViewById(R.id.watch).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.edit_button).getVisibility());
        assertEquals("2", text(mine.findViewById(R.id.codeCountView), R.id.watchCount));
        mine.findViewById(R.id.more_image).performClick();
        settle();
        // The more image jumps the pager to the coordinates tab, at index 1.
        assertEquals(1, tabs.getCurrentItem());

        drawer(home, R.string.search_users);
        Activity users = next(home);
        row(page(users.findViewById(R.id.pager)), "Bob").performClick();
        Activity bobs = next(users);
        assertEquals("Bob", text(bobs, R.id.name));
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.watch).getVisibility());
        bobs.findViewById(R.id.thumbnail).performClick();
        // Tapping another member's thumbnail starts the photo viewer by class name.
        assertEquals("jp.lanmezo.coordisnap.activity.PhotoViewActivity", startedBy(bobs).getComponent().getClassName());
        menu(bobs, R.id.copy_url);
        // Both copy and share hand out the profile's web URL from the UserInfo that registration
        // returned.
        assertEquals(bob.webUrl, clipboard());
        menu(bobs, R.id.share_page);
        assertEquals(bob.webUrl, startedBy(bobs).getStringExtra(Intent.EXTRA_TEXT));
    }


    @Test
    public void followAndUnfollowFromAProfileAndAList() throws Exception {
        UserInfo bob = member("bob00001", "Bob", 1, 28, 175);
        UserInfo alice = member("alice001", "Alice", 2, 14, 158);
        // Alice, registered last, follows Bob from his profile.
        Activity bobs = profile(bob);
        TextView watch = bobs.findViewById(R.id.watch);
        watch.performClick();
        settle();
        assertEquals(bobs.getString(R.string.following), watch.getText());
        assertEquals(Arrays.asList("Alice"), names(call(cb -> api().userFollower(null, bob.user.userId, cb))));
        watch.performClick();
        // A second tap on a followed member asks for confirmation first. The negative button
        // cancels, so the follow survives.
        assertEquals(bobs.getString(R.string.confirm_unfollow), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Bob"), names(call(cb -> api().userFollow(null, alice.user.userId, cb))));

        bobs = profile(bob);
        // Reopening Bob's profile shows the follower count of 1 from the server, and tapping it
        // lists Alice.
        assertEquals("1", text(bobs.findViewById(R.id.followersCountView), R.id.watchCount));
        click(bobs, R.id.followersCountView);
        assertEquals(Arrays.asList("Alice"), texts(next(bobs), R.id.name));

        Activity mine = profile(LoginUser.getUserInfo());
        click(mine, R.id.followeesCountView);
        Activity follows = next(mine);
        // The follow list is searched in the whole window because this screen is not a pager.
        View row = row(follows.getWindow().getDecorView(), "Bob");
        row.findViewById(R.id.watch).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the unfollow turns the button back to a full-width plus followed by the
        // follow label, and the server's follow list for Alice becomes empty.
        assertEquals("\uff0b" + mine.getString(R.string.do_follow), text(row, R.id.watch));
        assertTrue(UserJobsTest.<UserAndCoordinatesWithOffset>call(cb -> api().userFollow(null, alice.user.userId, cb)).users.isEmpty());
    }


    @Test
    public void blockAfterConfirmingUnblockAndReport() throws Exception {
        UserInfo bob = member("bob00001", "Bob", 1, 28, 175);
        member("alice001", "Alice", 2, 14, 158);
        Activity bobs = profile(bob);
        menu(bobs, R.id.block);
        assertEquals(bobs.getString(R.string.confirm_block), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The block takes effect only after the confirmation's positive button. The server then
        // reports Bob as blocked.
        assertTrue(UserJobsTest.<UserInfo>call(cb -> api().userDetail(bob.user.userId, cb)).blocking);
        // The profile finishes and starts itself again, so the block menu item can read unblock.
        assertTrue(bobs.isFinishing());
        Activity again = next(bobs);
        Toolbar toolbar = again.findViewById(R.id.tool_bar);
        assertEquals(again.getString(R.string.unblock), toolbar.getMenu().findItem(R.id.block).getTitle());

        menu(again, R.id.block);
        // Unblocking needs no confirmation: one menu tap clears the block on the server and
        // relabels the item.
        assertFalse(UserJobsTest.<UserInfo>call(cb -> api().userDetail(bob.user.userId, cb)).blocking);
        assertEquals(again.getString(R.string.block), toolbar.getMenu().findItem(R.id.block).getTitle());

        menu(again, R.id.report_violation_user);
        // The report item opens a page whose url extra is the report URL formatted with the
        // member's id.
        assertEquals(String.format(Constants.PAGE_URL_USER_PEPORT_VIOLATION, bob.user.userId),
                startedBy(again).getStringExtra("url"));
        Toolbar own = profile(LoginUser.getUserInfo()).findViewById(R.id.tool_bar);
        // A member's own profile has no block item at all.
        assertEquals(null, own.getMenu().findItem(R.id.block));
    }


    @Test
    public void editProfileSavesAndShowsIt() throws Exception {
        member("alice001", "Alice", 2, 14, 158);
        Activity mine = profile(LoginUser.getUserInfo());
        click(mine, R.id.edit_button);
        Activity edit = next(mine);

        click(edit, R.id.thumbnail);
        // The thumbnail asks the gallery for content for a result. The test answers with a local
        // picture file's URI.
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));
        write(edit, R.id.userName, "Alicia");
        write(edit, R.id.urlTouch, "https://alicia.example");
        write(edit, R.id.introductionTouch, "Denim and coats.");
        write(edit, R.id.heightTouch, "165");
        click(edit, R.id.prefectureTouch);
        shadowOf(dialog()).clickOnItem(4);
        click(edit, R.id.genderEdit);
        shadowOf(dialog()).clickOnItem(2);
        click(edit, R.id.birthdayTouch);
        // The birthday dialog is read directly rather than through dialog(), because the picker is
        // looked up on its layout.
        AlertDialog birthday = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) birthday.findViewById(R.id.birthday_picker)).updateDate(1995, 4, 20);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(edit, R.id.saveBtn);

        UserInfo saved = call(cb -> api().accountData(cb));
        // The height comes back as a number and the prefecture as its English name, because the
        // test runs in English.
        assertEquals(Arrays.asList("Alicia", "https://alicia.example", "Denim and coats.", 165, "Kanagawa", 2),
                Arrays.asList(saved.user.userName, saved.url, saved.user.introduction, saved.user.height,
                        saved.user.prefecture, saved.user.sex));
        // The uploaded picture is stored on the server, so the large thumbnail URL points under
        // /images/.
        assertTrue(saved.user.large_thumbnail.contains("/images/"));
        // Returning the edit result makes Alice's profile start a fresh copy of itself. That copy
        // shows the saved values.
        answer(mine, edit);
        Activity shown = next(mine);
        assertEquals(Arrays.asList("Alicia", "165cm", "Kanagawa"),
                Arrays.asList(text(shown, R.id.name), text(shown, R.id.height), text(shown, R.id.prefecture)));

        // A second edit, of the gender only, keeps the first one's values.
        click(shown, R.id.edit_button);
        Activity again = next(shown);
        click(again, R.id.genderEdit);
        // Only the gender changes, to the second entry, sex 1. Name, height and prefecture must
        // come back as saved by the first edit.
        shadowOf(dialog()).clickOnItem(1);
        click(again, R.id.saveBtn);
        UserInfo twice = call(cb -> api().accountData(cb));
        assertEquals(Arrays.asList("Alicia", 165, "Kanagawa", 1),
                Arrays.asList(twice.user.userName, twice.user.height, twice.user.prefecture, twice.user.sex));
    }

    @Test
    public void birthdayPickerOutlivesTurningThePhone() throws Exception {
        member("alice001", "Alice", 2, 14, 158);
        Activity edit = profileEdit();
        click(edit, R.id.birthdayTouch);
        // Recreating the activity stands for a rotation. The birthday dialog must be shown again
        // with its picker.
        edit.recreate();
        settle();
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.birthday_picker).isShown());
    }

    @Test
    public void profileEditRefusesAnEmptyNameAndAnOddHeight() throws Exception {
        member("alice001", "Alice", 2, 14, 158);
        Activity edit = profileEdit();
        // A height of 300 is refused inside the input dialog: the dialog stays open and shows its
        // validation text.
        write(edit, R.id.heightTouch, "300");
        assertTrue(dialog().isShowing());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.validation_text).getVisibility());
        dialog().dismiss();
        write(edit, R.id.userName, "");
        click(edit, R.id.saveBtn);
        // An empty name is refused at save time with a toast. The screen stays open and the server
        // keeps the old name and height.
        assertEquals(edit.getString(R.string.name_validation_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        UserInfo saved = call(cb -> api().accountData(cb));
        assertEquals(Arrays.asList("Alice", 158), Arrays.asList(saved.user.userName, saved.user.height));
    }

    @Test
    public void areaCardOpensTheFormOnThePrefecture() throws Exception {
        member("hana0001", "Hana", 2, 14, 158);
        post("Denim day", "Denim Co", 201, 4);
        // Alice registers last, with a prefecture other than Hana's, and her feed shows the area
        // card.
        member("alice001", "Alice", 2, 1, 158);
        language("ja");
        Activity home = home();
        // The card's setting button lies further down the feed, so the list is scrolled until the
        // button is bound.
        scrolledTo(home, R.id.feed_list, R.id.setting_button).performClick();
        Activity edit = next(home);
        settle();
        // The edit screen opens a choice dialog by itself. Its fourth entry is expected to save as
        // 東京都 in Japanese.
        shadowOf(dialog()).clickOnItem(3);
        click(edit, R.id.saveBtn);
        assertEquals("東京都", UserJobsTest.<UserInfo>call(cb -> api().accountData(cb)).user.prefecture);
    }

    // helpers: the stand-in's data, made through the app's own API classes

    /** Signs a member up with a profile, as SignupActivity and ProfileEditActivity do; the member stays logged in. */
    private static UserInfo member(String loginId, String name, int sex, int prefecture, int height) throws Exception {
        // Prefectures and languages come from the properties fetch. It is done once, and later
        // calls reuse the loaded instance.
        if (PropertiesInfo.instance == null || PropertiesInfo.instance.prefectures == null) {
            AtomicBoolean fetched = new AtomicBoolean();
            PropertiesInfo.fetchAndUpdate(() -> fetched.set(true));
            waitFor(fetched::get);
        }
        // Every member gets the same password and this device's UUID. Registration returns login
        // data but no profile yet.
        LoginUserInfo info = call(cb -> api().accountRegist(loginId, "secret99", name,
                UUIDManager.getInstance().uuid(), "android", cb));
        // Logging the new member in makes later posts, follows and edits act as this member.
        LoginUser.init(info);
        Profile profile = new Profile(info);
        profile.gender = sex;
        profile.prefecture = prefecture;
        profile.height = height;
        AtomicReference<UserInfo> edited = new AtomicReference<>();
        // The profile update is asynchronous. The loop waits until its callback hands back the
        // edited UserInfo, which is then returned.
        LoginUser.profileUpdate(profile, (e, user) -> edited.set(user));
        waitFor(() -> edited.get() != null);
        return edited.get();
    }

    /** Registers an item and posts a public coordinate wearing it, as the upload screens do. */
    private static void post(String comment, String brand, int subCategory, int color) throws Exception {
        // The item's fields travel as a string map. The comment doubles as the item's description.
        Map<String, String> item = new HashMap<>();
        item.put("item_sub_category_id", String.valueOf(subCategory));
        item.put("brand", brand);
        item.put("color_id", String.valueOf(color));
        item.put("description", comment);
        TypedFile picture = picture();
        CoordinateItemDetailWrapper posted = call(cb -> api().itemsPost(item, picture, cb));
        // The coordinate names the freshly posted item by id and reuses the same picture file.
        UploadCoordinateDetail detail = new UploadCoordinateDetail(comment, new ArrayList<>(), new int[]{posted.item.id}, 1);
        UserJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(detail), picture, cb));
    }

    /** Picks a language as the settings' language row does ("en", "ja", ...). */
    private static void language(String code) throws Exception {
        // Precondition: PropertiesInfo must already be loaded, as member does, because the
        // language list is read from it.
        AppCompatActivity host = host();
        CustomLocale.showPickerDialog(host, null, null);
        List<String> codes = new ArrayList<>();
        PropertiesInfo.instance.languages.forEach(l -> codes.add(l.code));
        // The dialog's rows follow the order of the loaded languages, so the code's index in that
        // list is the row to tap.
        shadowOf(dialog()).clickOnItem(codes.indexOf(code));
        settle();
        // Waits until CustomLocale reports the new code, because the switch may finish after the
        // tap.
        waitFor(() -> CustomLocale.getLanguage().equals(code));
    }

    // helpers: the phone's part

    /** A user's profile, as a user icon opens it. */
    private static Activity profile(UserInfo user) throws Exception {
        AppCompatActivity host = host();
        // Uses UserActivity's own starter, so the intent carries the user exactly as a tap on an
        // icon would.
        UserActivity.startActivity(host, user.user);
        return open(startedBy(host));
    }

    private static Activity profileEdit() throws Exception {
        Activity mine = profile(LoginUser.getUserInfo());
        click(mine, R.id.edit_button);
        return next(mine);
    }

    /** Taps a row of the edit form, types into the dialog it opens and presses its button. */
    private static void write(Activity activity, int row, String text) throws Exception {
        click(activity, row);
        AlertDialog dialog = dialog();
        // Collecting with NO_ID gathers every shown view in the dialog. The first EditText is
        // taken as the input field.
        TextView field = views(dialog.getWindow().getDecorView(), View.NO_ID).stream()
                .filter(v -> v instanceof EditText).map(v -> (TextView) v).findFirst().get();
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static List<String> names(UserAndCoordinatesWithOffset list) {
        List<String> names = new ArrayList<>();
        // Keeps the server's order of users.
        list.users.forEach(u -> names.add(u.user.userName));
        return names;
    }

    private static Activity home() throws Exception {
        AppCompatActivity host = host();
        HomeActivity.startActivity(host);
        return open(startedBy(host));
    }

    /** Taps a drawer row by its title, or the drawer header for 0. */
    private static void drawer(Activity activity, int title) throws Exception {
        // Each row is built fresh from the adapter and clicked directly, so the drawer never has
        // to be opened.
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Title 0 stands for the header, which is the first row, so the loop clicks it and
            // stops.
            if (title == 0) {
                row.performClick();
                break;
            }
            TextView rowTitle = row.findViewById(R.id.row_title);
            if (rowTitle != null && rowTitle.getText().toString().equals(activity.getString(title))) {
                row.findViewById(R.id.left_menu_layout).performClick();
                break;
            }
        }
        // Runs work that the drawer posted with a delay, up to a second ahead, before the started
        // screen is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Presses a toolbar menu item. */
    private static void menu(Activity activity, int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // performIdentifierAction returns false when no item with that id handles the press, so a
        // missing item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip only.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> cls) throws Exception {
        AppCompatActivity host = host();
        // Starts the screen from the host, as if another screen had launched it.
        host.startActivity(new Intent(host, cls));
        return open(startedBy(host));
    }

    /** Opens the screen that the caller started last. */
    private static <T extends Activity> T next(Activity caller) throws Exception {
        // The intent is peeked before the screen is opened and is kept under that screen, so
        // answer can return its result to the same request.
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        T started = open(startedBy(caller));
        pending.put(started, intent);
        return started;
    }

    /**
     * Entries live only until answer removes them. Screens that are never answered stay in the map
     * for the rest of the run.
     */
    private static final Map<Activity, Intent> pending = new HashMap<>();

    /** Hands the finished screen's result to the screen (or its fragment) that started it. */
    private static void answer(Activity caller, Activity finished) throws Exception {
        // The finished screen must already have called finish. Otherwise its result code and
        // intent would not be final.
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
        // The field reacts to the keyboard's search action, which is how the form applies a free
        // word.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static void clickItem(AdapterView<?> list, int position) throws Exception {
        // The adapter builds a fresh row view; the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static AlertDialog dialog() {
        // The latest dialog must be an AlertDialog, or the cast fails.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The shown list row or grid cell whose name is that text. */
    private static View row(View root, String name) {
        // Only shown views named R.id.name are compared. The first exact match wins.
        for (View view : views(root, R.id.name)) {
            if (((TextView) view).getText().toString().equals(name)) {
                View row = view;
                // Climbs until the parent is a RecyclerView, so the returned view is the whole
                // item. The name must lie inside a RecyclerView item.
                while (!(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The view with that id, scrolling the list down until it shows. */
    private static View scrolledTo(Activity activity, int listId, int id) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // Scrolls one position at a time until the view is bound, stopping at the last item. It
        // returns null if the view never appears.
        for (int i = 0; list.findViewById(id) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
        }
        return list.findViewById(id);
    }

    /** Shows the tab with that title. */
    private static void tab(ViewPager pager, String title) throws Exception {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i).toString())) {
                // Switches without smooth scrolling, so the page sits in place before page reads
                // it.
                pager.setCurrentItem(i, false);
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The page a pager shows. */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset. For
            // example, at scroll 720 it is the page laid out at x 720.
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
        for (View view : views(root, id)) {
            // Each found view must be a TextView, or the cast fails.
            found.add(((TextView) view).getText().toString());
        }
        return found;
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its whole subtree, so the walk stops there. Off-screen pages and
        // hidden rows are skipped this way.
        if (!view.isShown()) {
            return;
        }
        // NO_ID matches every shown view. write uses this to search a dialog for its input field.
        if (view.getId() == id || id == View.NO_ID) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
