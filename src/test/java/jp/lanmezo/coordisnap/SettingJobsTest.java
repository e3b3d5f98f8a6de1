/*
 * Runs whole user flows of the app under Robolectric and checks both what the screens show and
 * what the server or the chat's Firebase database ends up holding. The flows cover collections,
 * chat between two members, the settings rows, the notification switches, Twitter and Facebook
 * sharing, and the choice of language. Each test first sets up a session through the app's own API
 * calls: a sign-up, a log-in or a log-out. It then opens screens from the home drawer or a host
 * activity and follows each started intent into the next activity. Static helpers find views by
 * exact text, click the nearest ancestor that takes clicks, and read adapter rows, tabs, switches
 * and dialogs. The language is a process-wide setting, so it is saved before each test and put
 * back afterwards, together with the addresses and properties derived from it.
 */
package jp.lanmezo.coordisnap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.chat.ChattingUserListFragment;
import jp.lanmezo.coordisnap.collection.CollectionActivity;
import jp.lanmezo.coordisnap.collection.FavoriteCollectionsFragment;
import jp.lanmezo.coordisnap.collection.NewCollectionsFragment;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.ActivityResult;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.CollectionResultWithOffset;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.NoticeSettings;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.setting.SettingActivity;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.PackageUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.PushMessageHandler;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.lanmezo.coordisnap.webview.WebViewActivity;
import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: collections, chat, the settings menu, notification switches, share settings and
 * the language, driven from the screens the user starts, against the backend stand-in.
 */
public class SettingJobsTest extends AppTestBase {

    /**
     * Language code read before each test. restoreLanguage compares the current code against it
     * and writes it back when they differ.
     */
    private String languageBefore;

    @Before
    public void keepLanguage() {
        languageBefore = CustomLocale.getLanguage();
    }

    /** The language is the app's process-wide choice: later tests start from the one before. */
    @After
    public void restoreLanguage() throws Exception {
        // Nothing is reset when the test left the language alone. That skips a properties fetch
        // from the server after tests such as settingsRowsOpenTheirPages, which never change the
        // language.
        if (languageBefore.equals(CustomLocale.getLanguage())) {
            return;
        }
        // languageCode is a static field, so it is set by reflection with a null target.
        Field code = CustomLocale.class.getDeclaredField("languageCode");
        code.setAccessible(true);
        code.set(null, languageBefore);
        // The addresses are recomputed after the code changes so PAGE_URL and its relatives follow
        // it. languageFromTheTutorial shows that PAGE_URL carries the language, for example ending
        // in "/web/vi".
        Constants.refreshUrl();
        AtomicBoolean done = new AtomicBoolean();
        // fetchAndUpdate reports only through its callback. The flag lets waitFor block until that
        // callback runs, so the next test does not start while properties for the other language
        // are still loading.
        PropertiesInfo.fetchAndUpdate(() -> done.set(true));
        waitFor(done::get);
    }

    // collections

    @Test
    public void collectionsFromDrawerAndHomeTab() throws Exception {
        // The test starts as a guest. With no session the page shows two tabs, popular and new,
        // and the create item leads to sign-up instead of the edit page.
        logOut();
        // The language is chosen through the same picker dialog the app shows, and restoreLanguage
        // undoes it after the test.
        language("日本語");
        CollectionActivity collections = openFromDrawer(R.string.collection);
        assertEquals(Arrays.asList(collections.getString(R.string.tab_popular),
                collections.getString(R.string.tab_new)), tabs(collections));
        // find returns the TextView whose text is exactly the title. click then climbs to the
        // first ancestor with a click listener, the collection's row, which starts a web page.
        click(find(collections.findViewById(R.id.pager), "春のコーデ特集"));
        Intent page = startedBy(collections);
        // The url itself is the failure message, so a mismatch shows the address that was sent.
        // The pattern needs a numeric id at the end, for example ".../web/collection/12".
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").matches(".*/web/collection/\\d+"));
        assertEquals(WebViewActivity.class, open(page).getClass());
        menu(collections, R.id.create_collection);
        // For a guest, the create item starts SignupActivity. After sign-up the same item starts
        // the collection edit page, as checked below.
        assertEquals(SignupActivity.class.getName(), startedBy(collections).getComponent().getClassName());

        // A member favourites the denim collection on its page, as the page's button does.
        signUp("collect1", "Collector");
        // favourite returns the collection's page url, and that is the url the favourites tab must
        // start when its row is clicked.
        String denim = favourite("デニムの着こなし");
        collections = openFromDrawer(R.string.collection);
        // A member gets a third tab at index 2 for favourites; the guest above had only two.
        assertEquals(collections.getString(R.string.favorite), tabs(collections).get(2));
        ((ViewPager) collections.findViewById(R.id.pager)).setCurrentItem(2);
        // Lets the pager create the favourites fragment and load its list before fragmentView
        // looks it up.
        settle();
        View favourites = fragmentView(collections, FavoriteCollectionsFragment.class);
        assertNotNull(find(favourites, "デニムの着こなし"));
        // A collection that was not favourited must not appear in the favourites tab.
        assertNull(find(favourites, "春のコーデ特集"));
        click(find(favourites, "デニムの着こなし"));
        assertEquals(denim, startedBy(collections).getStringExtra("url"));
        menu(collections, R.id.create_collection);
        assertEquals(Constants.PAGE_URL + "/collection/edit/", startedBy(collections).getStringExtra("url"));
        menu(collections, R.id.edit_collection);
        assertEquals(Constants.PAGE_URL + "/collection/my-list/", startedBy(collections).getStringExtra("url"));

        // A fresh home screen. Its collection tab is found by title, so the index follows wherever
        // the tab sits.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        int tab = tabs(home).indexOf(home.getString(R.string.collection));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
        settle();
        assertNotNull(find(fragmentView(home, NewCollectionsFragment.class), "春のコーデ特集"));
    }

    // chat

    @Test
    public void chatBetweenTwoMembers() throws Exception {
        // Clears the whole chat database so that messages, typing flags and chat lists from
        // earlier tests cannot meet the counts below, such as the room holding exactly three
        // entries.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        language("Tiếng Việt");
        signUp("chatbob1", "Bob");
        // Each signUp replaces the session, so the id is read right after it. Ann, signed up last,
        // is the one logged in for the steps that follow.
        long bob = LoginUser.getUserInfo().user.userId;
        signUp("chatann1", "Ann");
        long ann = LoginUser.getUserInfo().user.userId;

        // Ann, on Bob's profile: the message button.
        AppCompatActivity host = host();
        // UserActivity.startActivity takes an int id here, so Bob's long id is cast.
        UserActivity.startActivity(host, (int) bob);
        UserActivity profile = open(startedBy(host));
        Button message = profile.findViewById(R.id.send_message_button);
        // The visibility checked is that of the button's parent, the layout that holds it.
        assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());
        message.performClick();
        ChatActivity annChat = open(startedBy(profile));

        Button send = annChat.findViewById(R.id.sendButton);
        EditText text = annChat.findViewById(R.id.messageEditText);
        // Text of only spaces must leave Send disabled, while any non-blank text enables it.
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("Xin chào Bob");
        assertTrue(send.isEnabled());
        // Typing makes the chat write a flag under messages/haveTyping/userId:<ann>. settle lets
        // that write land before read looks.
        settle();
        assertEquals(Boolean.TRUE, ((Map<?, ?>) read("messages/haveTyping/userId:" + ann)).get("typing"));
        send.performClick();
        text.setText("Hẹn gặp lại");
        send.performClick();
        settle();
        // After the two sends, Ann's typing flag must be back to false.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) read("messages/haveTyping/userId:" + ann)).get("typing"));

        // A photo from the gallery: uploaded, then its address posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        annChat.findViewById(R.id.img_take_file).performClick();
        Intent gallery = startedBy(annChat);
        // The picker's answer is handed back as RESULT_OK with a file Uri, as a gallery app would
        // return it.
        shadowOf(annChat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));
        // The room key puts the smaller id first, so both members name the same room. Ids 7 and 3
        // give "messages/room:3and7".
        String room = "messages/room:" + Math.min(ann, bob) + "and" + Math.max(ann, bob);
        // Waits for exactly three entries: the two texts and the photo. The photo entry appears
        // only after its upload has finished.
        waitFor(() -> read(room) != null && ((Map<?, ?>) read(room)).size() == 3);
        List<Map<?, ?>> sent = new ArrayList<>();
        // TreeMap orders the entries by key. The indexes below rely on the keys sorting in the
        // order the messages were sent.
        for (Object m : new TreeMap<>((Map<?, ?>) read(room)).values()) {
            sent.add((Map<?, ?>) m);
        }
        assertEquals("Xin chào Bob", sent.get(0).get("text"));
        assertEquals("Hẹn gặp lại", sent.get(1).get("text"));
        assertTrue(String.valueOf(sent.get(2).get("photoUrl")).startsWith(server.baseUrl() + "/images/"));
        // The chat-list path is Bob's id followed directly by "chatList/users/", with no
        // separator, for example "12chatList/users/15".
        assertEquals(Boolean.TRUE, ((Map<?, ?>) read(bob + "chatList/users/" + ann)).get("haveUnreadMessage"));

        // Bob: his chat list shows Ann unread; her chat shows the messages and marks them read.
        logIn("chatbob1");
        // Bob's activity feed must list three type-6 entries from Ann, as many as the messages she
        // sent, photo included.
        assertEquals(3, SettingJobsTest.<ActivityResult>call(cb -> api().activity(2, cb)).activities.stream()
                .filter(a -> a.type == 6 && a.user != null && a.user.userId == ann).count());
        UserActivity.startActivity(host, LoginUser.getUserInfo());
        UserActivity mine = open(startedBy(host));
        assertEquals(mine.getString(R.string.chatingList), tabs(mine).get(0));
        // The row is the parent of the TextView showing Ann's name. The unread marker and the name
        // view are looked up inside that row.
        View row = (View) find(fragmentView(mine, ChattingUserListFragment.class), "Ann").getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());
        click(row.findViewById(R.id.userName));
        ChatActivity bobChat = open(startedBy(mine));
        List<String> shown = texts(bobChat.findViewById(R.id.messageRecyclerView));
        assertTrue(shown.toString(), shown.contains("Xin chào Bob") && shown.contains("Hẹn gặp lại"));
        // Opening the chat from the list clears Bob's unread flag for Ann in the database.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) read(bob + "chatList/users/" + ann)).get("haveUnreadMessage"));
        settle(); // Ann's chat, still open, shows her messages read
        // Child 0 is Ann's first message row. Its readFlag shows once Bob has opened the chat.
        View annRow = ((ViewGroup) annChat.findViewById(R.id.messageRecyclerView)).getChildAt(0);
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.readFlag).getVisibility());

        TextView typing = bobChat.findViewById(R.id.typingText);
        // Ann types in her chat, which is still open. Bob's typing line must appear, and it must
        // go back to GONE once her text is empty.
        text.setText("Bob?");
        settle();
        assertEquals(View.VISIBLE, typing.getVisibility());
        text.setText("");
        settle();
        assertEquals(View.GONE, typing.getVisibility());
    }

    // settings from the drawer

    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        // The test starts as a guest, whose settings lack the notification and logout rows but
        // still show the version name.
        logOut();
        SettingActivity settings = openFromDrawer(R.string.settings);
        ListView rows = settings.findViewById(R.id.list_view);
        List<String> titles = rowTexts(rows);
        assertFalse(titles.contains(settings.getString(R.string.setting_notification)));
        assertFalse(titles.contains(settings.getString(R.string.setting_logout)));
        assertTrue(titles.contains(PackageUtil.getVersionName()));

        // Each pair holds a string resource name and the page path under PAGE_URL. getIdentifier
        // resolves the name at run time, so "setting_faq" must start PAGE_URL + "/faq/".
        String[][] pages = {{"setting_faq", "/faq/"}, {"setting_privacy", "/privacy/"},
                {"setting_user_policy", "/agreement/"}, {"setting_contact", "/contact/"}};
        for (String[] page : pages) {
            clickRow(rows, settings.getString(settings.getResources().getIdentifier(page[0], "string",
                    settings.getPackageName())));
            Intent web = startedBy(settings);
            assertEquals(Constants.PAGE_URL + page[1], web.getStringExtra("url"));
            WebViewActivity shown = open(web);
            assertEquals(WebViewActivity.class, shown.getClass());
        }
        clickRow(rows, settings.getString(R.string.setting_review));
        // The review row opens the market: URI for the app's own package.
        assertEquals("market://details?id=" + settings.getPackageName(), startedBy(settings).getDataString());

        signUp("setuser1", "Setter");
        settings = openFromDrawer(R.string.settings);
        titles = rowTexts(settings.findViewById(R.id.list_view));
        // After sign-up, the four member-only rows must all be present.
        for (int row : new int[]{R.string.setting_account, R.string.setting_share, R.string.setting_notification,
                R.string.setting_logout}) {
            assertTrue(titles.contains(settings.getString(row)));
        }
    }

    // notification switches

    @Test
    public void notificationSwitchesAreStoredAndFilterPushes() throws Exception {
        signUp("notice01", "Notice");
        SettingActivity settings = openFromDrawer(R.string.settings);
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_notification));
        settle();
        // The notification page is the fragment in content_frame, and its root view is the
        // ListView of switches.
        ListView switches = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Each click turns one switch off and saves it. settle between the clicks lets each save
        // finish before the next starts.
        switchOf(switches, settings.getString(R.string.good)).performClick();
        settle();
        switchOf(switches, settings.getString(R.string.follow)).performClick();
        settle();

        // The follow switch maps to watch_notice. Values are the strings "0" and "1", and comment,
        // left untouched, stays "1".
        Map<String, String> stored = storedNotice();
        assertEquals("0", stored.get("good_notice"));
        assertEquals("0", stored.get("watch_notice"));
        assertEquals("1", stored.get("comment_notice"));

        // Going back leaves the page, and opening it again rebuilds the switches. Their states
        // must therefore come from the saved values.
        settings.onBackPressed();
        settle();
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_notification));
        settle();
        switches = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertFalse(switchOf(switches, settings.getString(R.string.good)).isChecked());
        assertTrue(switchOf(switches, settings.getString(R.string.comment)).isChecked());

        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push of type "2", paired with a good, posts nothing now that good is off. Type "4", a
        // comment, still posts one notification.
        push("2", "Bob gave good");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        push("4", "Bob commented");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * On a 320x360dp screen the switch list is taller than its view, so scrolling recycles rows.
     * After scrolling away and back, clicking update must save only its own setting, and
     * thankyou_notice must still read "1".
     */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void notificationSwitchesOnASmallScreenStoreOnlyTheirOwnRow() throws Exception {
        signUp("notice03", "Small");
        AppCompatActivity host = host();
        SettingActivity.startActivity(host);
        SettingActivity settings = open(startedBy(host));
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_notification));
        ListView switches = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        switchOf(switches, settings.getString(R.string.information)).performClick();
        // Waits on the saved preference rather than settling: it reads false once the click has
        // been stored.
        waitFor(() -> !PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_INFORMATION_KEY));
        // Scrolls down by one full view height and back up, so rows leave the screen and are bound
        // again.
        switches.scrollListBy(switches.getHeight());
        settle();
        switches.scrollListBy(-switches.getHeight());
        settle();
        switchOf(switches, settings.getString(R.string.update_notification)).performClick();
        waitFor(() -> !PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_UPDATE_KEY));
        assertEquals("1", storedNotice().get("thankyou_notice"));
    }

    // share settings

    @Test
    public void twitterLinksThroughOAuthAndPostsStatuses() throws Exception {
        signUp("share001", "Sharer");
        // Removes any token from earlier tests so the switch starts off and a click goes to OAuth.
        TwitterUtils.removeAccessToken();
        SettingActivity settings = openFromDrawer(R.string.settings);
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_share));
        settle();
        Fragment share = settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Switch twitter = switchOf((ListView) share.getView(), settings.getString(R.string.share_twitter));

        // Cancelled on the authorize page: no token, the switch is off again.
        twitter.performClick();
        Intent start = startedBy(settings);
        // authorize follows the "cancel" link. The screen's result then arrives as
        // RESULT_CANCELED, and the switch, looked up again, must be off.
        authorize(start, "cancel");
        assertFalse(TwitterUtils.hasAccessToken());
        shadowOf(settings).receiveResult(start, Activity.RESULT_CANCELED, null);
        settle();
        twitter = switchOf((ListView) share.getView(), settings.getString(R.string.share_twitter));
        assertFalse(twitter.isChecked());

        twitter.performClick();
        authorize(startedBy(settings), "allow");
        assertTrue(TwitterUtils.hasAccessToken());

        // As an upload with Twitter ticked does (UploadCoordiActivity.shareTwitter): the status and its picture go
        // to the account of the stored token.
        File picture = pictureFile();
        // tweet receives the text, the picture's path and a stream of the same file.
        TwitterUtils.tweet("My coordinate #CoordiSnap", picture.getPath(), new FileInputStream(picture));
        AtomicReference<List<Status>> timeline = new AtomicReference<>();
        // Polls the timeline until it is non-empty and keeps the last list for the assertions.
        // Only one status was posted, so index 0 is that one.
        waitFor(() -> {
            List<Status> statuses = TwitterUtils.getTwitterInstance().getUserTimeline();
            timeline.set(statuses);
            return !statuses.isEmpty();
        });
        assertEquals("My coordinate #CoordiSnap", timeline.get().get(0).getText());
        assertEquals(1, timeline.get().get(0).getMediaEntities().length);

        // Clicking the switch again, while it is on, unlinks the account and removes the stored
        // token.
        switchOf((ListView) share.getView(), settings.getString(R.string.share_twitter)).performClick();
        assertFalse(TwitterUtils.hasAccessToken());
    }

    @Test
    public void facebookSwitchAsksForPublishingAndTurnsOff() throws Exception {
        signUp("share002", "Fb");
        SettingActivity settings = openFromDrawer(R.string.settings);
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_share));
        settle();
        Fragment share = settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        String facebook = settings.getString(R.string.share_facebook);

        // Backing out of the sign-in turns the switch off again.
        switchOf((ListView) share.getView(), facebook).performClick();
        // The first screen the switch starts is the sign-in, and backing out of it is answered
        // with Cancel.
        answer(settings, "Cancel");
        assertFalse(switchOf((ListView) share.getView(), facebook).isChecked());

        // Sign-in, then the permission to post: on.
        switchOf((ListView) share.getView(), facebook).performClick();
        answer(settings, "Continue");
        answer(settings, "Continue");
        assertTrue(PreferencesUtils.getSocialPostFacebook());
        assertTrue(switchOf((ListView) share.getView(), facebook).isChecked());

        switchOf((ListView) share.getView(), facebook).performClick();
        assertFalse(PreferencesUtils.getSocialPostFacebook());
    }

    /** Opens the screen the caller started, presses the button and hands its result back. */
    private static void answer(Activity caller, String button) throws Exception {
        Intent started = startedBy(caller);
        Activity screen = open(started);
        click(find(screen.getWindow().getDecorView(), button));
        // The pressed button must finish the screen. Its result code and intent are then delivered
        // to the caller as the system would deliver them.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    // language

    @Test
    public void languageFromSettingsRestartsHomeInIt() throws Exception {
        signUp("lang0001", "Lang");
        SettingActivity settings = openFromDrawer(R.string.settings);
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.switch_contents));
        pick("日本語");
        // The restart into home can follow asynchronous work after the pick, so the test waits
        // until a started activity shows up.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        HomeActivity home = open(startedBy(settings));

        // The pick must set "ja", rebuild the FAQ address under /web/ja/, and save the language on
        // the account, as accountData returns it.
        assertEquals("ja", CustomLocale.getLanguage());
        assertTrue(Constants.PAGE_URL_FAQ.endsWith("/web/ja/faq/"));
        assertEquals("ja", SettingJobsTest.<UserInfo>call(cb -> api().accountData(cb)).user.language);
        List<String> tabs = tabs(home);
        // The list of tabs is the failure message. A Japanese tab title must be among them.
        assertTrue(tabs.toString(), tabs.contains("レディース"));
        assertTrue(tabs.contains(home.getString(R.string.collection)));
    }

    @Test
    public void languageFromTheTutorial() throws Exception {
        logOut();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        settle();
        tutorial.findViewById(R.id.next).performClick();
        settle();
        // Closes every dialog shown so far, so the picker opened next is the latest dialog that
        // pick reads.
        dismissDialogs();
        tutorial.findViewById(R.id.skip).performClick();
        settle();
        tutorial.findViewById(R.id.languageTouch).performClick();
        pick("Tiếng Việt");
        settle();
        assertEquals("vi", CustomLocale.getLanguage());
        assertEquals("Tiếng Việt", ((TextView) tutorial.findViewById(R.id.languageEdit)).getText().toString());
        assertTrue(Constants.PAGE_URL.endsWith("/web/vi"));

        // The guest the tutorial registers keeps the language.
        ((EditText) tutorial.findViewById(R.id.nicknameEdit)).setText("Khách");
        tutorial.findViewById(R.id.next).performClick();
        // Next with a nickname registers a guest. waitFor blocks until LoginUser reports one.
        waitFor(LoginUser::isRomUser);
        assertEquals("vi", SettingJobsTest.<UserInfo>call(cb -> api().accountData(cb)).user.language);

        // A guest's collection pages ask for an ID first.
        AppCompatActivity host = host();
        CollectionActivity.startActivity(host);
        CollectionActivity collections = open(startedBy(host));
        // For a guest, the edit item starts IdRegisterActivity instead of the collection page.
        menu(collections, R.id.edit_collection);
        assertEquals(IdRegisterActivity.class.getName(), startedBy(collections).getComponent().getClassName());
    }

    @Test
    public void notificationSwitchRedrawsFromStoredValuesWhenTheCallFails() throws Exception {
        signUp("notice02", "Offline");
        SettingActivity settings = openFromDrawer(R.string.settings);
        clickRow(settings.findViewById(R.id.list_view), settings.getString(R.string.setting_notification));
        settle();
        ListView switches = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // With the server stopped, the save cannot reach it. Clicking the comment switch off
        // fails, and the redraw from the stored true must show the switch checked again.
        server.stop();
        Switch comment = switchOf(switches, settings.getString(R.string.comment));
        comment.performClick();
        waitFor(comment::isChecked);
        assertTrue(PreferencesUtils.getNotifiSetting().get(PreferencesUtils.NOTIFI_SETTING_COMMENT_KEY));
    }

    // helpers

    /** As SignupActivity: register, then keep the session. */
    private static void signUp(String id, String name) throws Exception {
        // Registers with the fixed password "secret99" and device id "device-" plus the id.
        // LoginUser.init keeps the returned session in place of any earlier one.
        LoginUser.init(SettingJobsTest.<LoginUserInfo>call(cb -> api().accountRegist(id, "secret99", name,
                "device-" + id, "android", cb)));
    }

    /** As IdLoginActivity. */
    private static void logIn(String id) throws Exception {
        // The HTTP Basic header is Base64 of "id:secret99". NO_WRAP keeps the encoding on one
        // line, as a header needs.
        String basic = "Basic " + Base64.encodeToString((id + ":secret99").getBytes(), Base64.NO_WRAP);
        LoginUser.init(SettingJobsTest.<LoginUserInfo>call(cb -> api().accountLogin(basic, cb)));
    }

    /** As the settings' logout; a session of an earlier server is replaced by a fresh member first. */
    private static void logOut() throws Exception {
        // Acts only with a session. A new member, "leaving" plus up to five digits of nanoTime
        // such as "leaving4821", is signed up, and then the test waits for logout's callback.
        if (LoginUser.isLoggedIn()) {
            signUp("leaving" + System.nanoTime() % 100000, "Leaving");
            AtomicBoolean done = new AtomicBoolean();
            LoginUser.logout(() -> done.set(true));
            waitFor(done::get);
        }
    }

    /** Home, then the drawer row with that title. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromDrawer(int row) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // The loop body is empty. Each getNextStartedActivity call removes one started intent, so
        // the loop drains the queue and startedBy(home) then sees only the drawer row's intent.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the first launch's tutorial and other screens the start opens
        }
        click(find(home.findViewById(R.id.left_drawer), home.getString(row)));
        // Runs the main looper a second ahead so work the click posts with a delay has run before
        // the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (T) open(startedBy(home));
    }

    private static View find(View root, String text) {
        // Depth-first search that checks the root before its children and returns the first exact
        // text match in child order, or null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view or its nearest parent that takes clicks. */
    private static void click(View view) {
        assertNotNull(view);
        // assertNotNull checks only the starting view. The climb then assumes some ancestor has a
        // click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        // Collects the text of every TextView, including subclasses such as Button and EditText,
        // in depth-first order.
        if (root instanceof TextView) {
            found.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** Every row of the list as its adapter makes it, on screen or below. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // getView with a null convertView builds every row fresh, including rows off screen,
        // whereas getChildAt sees only rows already laid out.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> rowTexts(ListView list) {
        List<String> found = new ArrayList<>();
        for (View row : rows(list)) {
            found.addAll(texts(row));
        }
        return found;
    }

    private static void clickRow(ListView list, String title) throws InterruptedException {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (find(rows.get(i), title) != null) {
                // Clicks with the freshly built row, its position and the adapter's id, as a tap
                // on that row would, then settles.
                list.performItemClick(rows.get(i), i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        // The error lists every row text, so a failure shows which titles were there.
        throw new AssertionError("no row " + title + " in " + rowTexts(list));
    }

    private static Switch switchOf(ListView list, String title) {
        // Uses getChildAt, so only rows on screen are searched. That is why the small-screen test
        // scrolls back before clicking. The switch returned belongs to the attached row, so clicks
        // reach its real listener.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) {
                return list.getChildAt(i).findViewById(R.id.toggle_switch);
            }
        }
        throw new AssertionError("no switch " + title + " in " + texts(list));
    }

    /** The settings the stand-in keeps: sending only the push token changes none of them. */
    private static Map<String, String> storedNotice() throws Exception {
        // Sends only the push token and reads the values the server returns in notice_settings, as
        // "0" or "1" strings.
        Map<String, String> params = new HashMap<>();
        params.put("push_token", PushServiceHelper.getRegIdString());
        NoticeSettings settings = call(cb -> api().notificationAndroidSettings(params, cb));
        Map<String, String> stored = new HashMap<>();
        stored.put("good_notice", settings.notice_settings.good_notice);
        stored.put("watch_notice", settings.notice_settings.watch_notice);
        stored.put("comment_notice", settings.notice_settings.comment_notice);
        stored.put("thankyou_notice", settings.notice_settings.thankyou_notice);
        return stored;
    }

    private static void push(String type, String message) {
        // The type goes under key "t" and the text under "m", the keys handleMessage reads.
        Bundle bundle = new Bundle();
        bundle.putString("t", type);
        bundle.putString("m", message);
        PushMessageHandler.handleMessage(bundle);
    }

    /**
     * The OAuth screen the switch started: it opens the stand-in's authorize page in the browser,
     * where the user follows the link with that id, back to the app's callback address.
     */
    private static void authorize(Intent start, String link) throws Exception {
        // Builds the OAuth screen with the intent the switch started, then waits until it starts
        // the browser.
        ActivityController<TwitterOAuthActivity> oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, start)
                .setup();
        waitFor(() -> shadowOf(oauth.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(oauth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // getNextStartedActivity removed the browser intent, so a second call returning null shows
        // the page was started once.
        assertNull("the authorize page opens once", shadowOf(oauth.get()).getNextStartedActivity());
        StringBuilder page = new StringBuilder();
        // Fetches the authorize page over HTTP from the browser intent's address and joins its
        // lines without separators.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(browser.getDataString()).openStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                page.append(line);
            }
        }
        // Captures the href of the anchor whose id is the link name. The href is HTML-escaped, so
        // "&amp;" is turned back into "&".
        Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page.toString(), m.find());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(m.group(1).replace("&amp;", "&")));
        // The callback address must resolve, through the manifest, to TwitterOAuthActivity.
        assertEquals(TwitterOAuthActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(callback, 0).activityInfo.name);
        // Delivers the callback to the running OAuth screen, as a browser returning to the app
        // would, and waits until the screen finishes.
        oauth.newIntent(callback);
        waitFor(() -> oauth.get().isFinishing());
    }

    /** Picks the language as Settings and the tutorial do. */
    private static void language(String name) throws Exception {
        // Opens the picker from a host activity, with the other two arguments null. pick then
        // selects from it.
        CustomLocale.showPickerDialog(host(), null, null);
        pick(name);
        settle();
    }

    private static void menu(Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // Runs the toolbar item as if it had been chosen, with no flags.
        toolbar.getMenu().performIdentifierAction(item, 0);
    }

    /** The page's favourite button, with the session the app hands to its web pages. */
    private String favourite(String title) throws Exception {
        // Looks up the title among the latest collections at offset 0. The url of the first match
        // is the one favourited and returned.
        for (Collection c : SettingJobsTest.<CollectionResultWithOffset>call(
                cb -> api().collections("latest", 0, cb)).collections) {
            if (c.title.equals(title)) {
                HttpURLConnection post = (HttpURLConnection) new URL(c.url + "/favorite").openConnection();
                post.setRequestMethod("POST");
                // Sends the session token as the X-TOKEN header and expects 200.
                post.setRequestProperty("X-TOKEN", LoginUser.getToken());
                assertEquals(200, post.getResponseCode());
                return c.url;
            }
        }
        throw new AssertionError("no collection " + title);
    }

    private static View fragmentView(FragmentActivity activity, Class<?> type) {
        // Returns the view of the first fragment of that type that the activity's manager holds.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The value at the path of the chat's database, as a listener reads it once. */
    private static Object read(String path) throws Exception {
        // The one-element array tells an empty path, stored as [null], apart from a listener that
        // has not yet fired, which leaves the reference null.
        AtomicReference<Object[]> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(new Object[]{snapshot.getValue()});
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value.get() != null);
        return value.get()[0];
    }

    /** Picks the language row of the open picker dialog. */
    private static void pick(String name) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compares each item's toString with the name, so the name must match the picker's
            // label exactly, for example "日本語".
            if (name.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no language " + name);
    }

    private static void dismissDialogs() {
        // Dismisses every dialog shown so far in this test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    private static List<String> tabs(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab without text into "null" rather than failing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
