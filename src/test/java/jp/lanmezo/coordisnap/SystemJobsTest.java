/*
 * Drives the app's screens under Robolectric against an in-process BackendServer and checks what
 * they show and which Intents they start. The areas covered are the bell's activity list, the
 * campaign dialog, the drawer's information count and banner, push delivery and routing, the web
 * view screen with its login redirect and script bridge, and ad cells that get no ad. Each test
 * seeds accounts and content through the app's own API calls (signUp, logIn, post). Tests that
 * need other master data call restartWith first, before any seeding. The helpers share the
 * inherited server field and the app's static login state, so each logIn switches whose session
 * the following API calls use. Push handling completes within a test only because runGcmService
 * runs the queued service starts by hand.
 */
package jp.lanmezo.coordisnap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMConstants;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import jp.lanmezo.coordisnap.activity.PushDialogActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.Information;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.ActivityData;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.CommentWithMessage;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.user_list.ThankYouUserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.view.activity.ActivityDialog;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.mime.TypedFile;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: the bell's activity list, the campaign pop-up, information and the drawer
 * banner, push, web pages and ads, run through the app's screens against the backend stand-in.
 */
public class SystemJobsTest extends AppTestBase {

    /**
     * Bob posts, then Alice posts, opens a thread and likes Bob's coat. Bob then does six things
     * to Alice: follows, likes, comments, answers her thread, sends a message push and thanks.
     * Alice's bell should hold those six plus the seeded information item, seven rows in all.
     */
    @Test
    public void bellListsActivitiesOfEachTypeAndOpensTheirScreens() throws Exception {
        signUp("bob00001", "Bob");
        long bobsCoordinate = post("Bob's coat");
        signUp("alice001", "Alice");
        long alicesCoordinate = post("Alice's denim");
        BbsThread question = SystemJobsTest.<BbsThreadResultWrapper>call(cb -> api().bbsThreadsPost(1,
                "What goes with a red coat?", 0, null, cb)).bbsThread;
        SystemJobsTest.<JustMessage>call(cb -> api().picGood(bobsCoordinate, cb));
        logIn("bob00001");
        // Alice's id is read from the thread she created, because the current session is Bob's
        // from here on.
        long alice = question.user.userId;
        SystemJobsTest.<JustMessage>call(cb -> api().followAdd(alice, cb));
        SystemJobsTest.<JustMessage>call(cb -> api().picGood(alicesCoordinate, cb));
        SystemJobsTest.<CommentWithMessage>call(cb -> api().picComment(alicesCoordinate, null, "Nice denim", cb));
        SystemJobsTest.<BbsCommentResultWrapper>call(cb -> api().bbsCommentsPost(question.id, "A white shirt", null, cb));
        SystemJobsTest.<JustMessage>call(cb -> api().sendMessagePush(String.valueOf(alice), cb));
        SystemJobsTest.<JustMessage>call(cb -> api().thankYouSendAll(bobsCoordinate, cb));
        logIn("alice001");

        HomeActivity home = home();
        TextView badge = home.findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Six, one per action Bob took toward Alice.
        assertEquals("6", badge.getText().toString());

        ListView list = openBell(badge);
        // The campaign, admin-message and empty rows, then the six activities and the seeded information.
        assertEquals(3 + 7, list.getAdapter().getCount());
        // Row 3 is the first activity after the three leading rows, and the latest comes first:
        // thankYouSendAll was Bob's last action, so its text shows here.
        assertEquals("Bob thanked you.", message(list, 3));
        // 3 + 6 = 9 is the first row after the six activities, which is the information item.
        assertEquals("Service started", message(list, 9));
        // Listing them marked them seen on the stand-in, so the badge goes.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Expected screens in list order, newest first: thank-you, message, thread answer, outfit
        // comment, like, follow, information.
        Class<?>[] opens = {ThankYouUserActivity.class, ChatActivity.class, CommunityDetailActivity.class,
                CoordinateDetailActivity.class, CoordinateDetailActivity.class, UserActivity.class, WebViewActivity.class};
        // The bell is reopened on each pass because a row click closes the dialog, as the last
        // assertion in the loop checks. Activity i sits at adapter position 3 + i.
        for (int i = 0; i < opens.length; i++) {
            list = openBell(badge);
            ActivityData row = ActivityList.list.get(i);
            assertFalse(row.isRead(row.activity_id));
            list.performItemClick(list.getAdapter().getView(3 + i, null, list), 3 + i, 3 + i);
            settle();
            assertEquals(opens[i].getName(), startedBy(home).getComponent().getClassName());
            // Null here proves the click started exactly one screen.
            assertNull("opened once", shadowOf(home).getNextStartedActivity());
            assertTrue(row.isRead(row.activity_id));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // Pulling the list down loads it again: Bob's new comment comes in.
        logIn("bob00001");
        SystemJobsTest.<CommentWithMessage>call(cb -> api().picComment(alicesCoordinate, null, "Love it", cb));
        logIn("alice001");
        list = openBell(badge);
        SwipeRefreshLayout refresh = ShadowDialog.getLatestDialog().findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // field and calls onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Eight rows: the seven from before plus the one Bob's new comment brings.
        waitFor(() -> ActivityList.list.size() == 8);
        assertEquals("Bob and 1 others commented on your outfit.", message(list, 3));
    }

    @Test
    public void campaignShowsOnceAtALaterStartAndOpensItsPage() throws Exception {
        // Campaign 7 goes into the master data before any screen starts.
        campaign(7);
        // The first launch shows the tutorial, not the campaign. (The app's preferences outlive a test, so it is made
        // a first launch again.)
        PreferencesUtils.remove("ALREADY_BOOT");
        // Built directly rather than through home(), so ALREADY_BOOT stays unset and this counts
        // as a first launch.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        assertEquals(TutorialActivity.class.getName(), startedBy(first).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // home() marks the boot key first, so this start is a later one and the campaign dialog
        // appears.
        HomeActivity home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog; no page opens.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Clearing the shadow's record means a non-null dialog from the next home() could only be
        // a second showing of campaign 7.
        ShadowAlertDialog.reset();
        home();
        assertNull("shown once", ShadowAlertDialog.getLatestAlertDialog());

        // A new campaign id shows again even though campaign 7 was already seen.
        campaign(8);
        home = home();
        // Turning the phone keeps the pop-up and its campaign.
        home.recreate();
        settle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent page = startedBy(home);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/web/campaign/8", page.getStringExtra(WebViewActivity.URL_KEY));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void drawerInformationClearsItsCountAndTheBannerOpensItsTarget() throws Exception {
        // The banner entry has a custom-scheme url and an http fallback with the same {base}
        // placeholder the campaign uses.
        restartWith(data -> data.add("drawer_banner", json("{image: 'generated', url: 'jp.example.closet://',"
                + " fallback: 'http://{base}/web/closet-app'}")));
        // The master data fetch of the app's start.
        AtomicBoolean fetched = new AtomicBoolean();
        // The callback flips the flag when the fetch ends; waitFor polls until it does.
        PropertiesInfo.fetchAndUpdate(() -> fetched.set(true));
        waitFor(fetched::get);
        HomeActivity home = home();
        // The seeded information item counts as one unread.
        assertEquals(1, Information.INSTANCE.getCount(home));

        View drawer = home.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
        ListView rows = drawer.findViewById(R.id.listview);
        // The adapter builds each drawer row; the one whose title matches the information string
        // gets its layout clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView title = row.findViewById(R.id.row_title);
            if (title != null && title.getText().toString().equals(home.getString(R.string.information))) {
                row.findViewById(R.id.left_menu_layout).performClick();
            }
        }
        // Two seconds of main-looper time run the delayed work, both the count reset and the
        // banner that appears two seconds after the drawer resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, Information.INSTANCE.getCount(home));
        Intent page = startedBy(home);
        // The click opens the information page in WebViewActivity.
        assertEquals(Constants.PAGE_URL_INFORMATION, page.getStringExtra(WebViewActivity.URL_KEY));

        // The banner shows two seconds after the drawer resumes. No app of its package is installed: the fallback opens.
        ImageView banner = drawer.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent fallback = startedBy(home);
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        // The fallback is opened as a VIEW intent with {base} resolved to the server's host.
        assertEquals(server.baseUrl() + "/web/closet-app", fallback.getDataString());
        // With the app installed, its launcher opens instead.
        ActivityInfo launcher = new ActivityInfo();
        // Registering a launcher ResolveInfo for MAIN/LAUNCHER makes the package manager report
        // the banner's package as installed.
        launcher.packageName = "jp.example.closet";
        launcher.name = "jp.example.closet.MainActivity";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = launcher;
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), app);
        banner.performClick();
        assertEquals("jp.example.closet.MainActivity", startedBy(home).getComponent().getClassName());
    }

    @Test
    public void pushRegistersAtHomeAndOpensWhatItsTypeNames() throws Exception {
        // Bob signs up first, then Carol, so Carol holds the session and the device registration.
        signUp("bob00001", "Bob");
        String bob = String.valueOf(LoginUser.getUserInfo().user.userId);
        signUp("carol001", "Carol");
        long carol = LoginUser.getUserInfo().user.userId;
        // The controller is kept so that notification taps can be handed to this same Home through
        // newIntent.
        ActivityController<HomeActivity> controller = homeController();
        HomeActivity home = controller.get();
        // Home's start registers: the registration reaches the app's receiver and its GCM service.
        runGcmService();
        waitFor(() -> server.pushDevices().containsValue(carol));
        // The map holds a single entry: this device's registration id, owned by Carol.
        assertEquals(Collections.singletonMap(PushServiceHelper.getRegIdString(), carol), server.pushDevices());

        String info = Constants.PAGE_URL + "/information/?id=1";
        String page = server.baseUrl() + "/web/sale";
        // Each row gives the push extras, the screen it must open, the extra to check and its
        // expected value. A non-numeric "c" gives coordinate id 0. A type-15 push without "u"
        // falls back to the information page.
        Object[][] routes = {
                {new String[]{"t", "1", "i", "1"}, WebViewActivity.class, WebViewActivity.URL_KEY, info},
                {new String[]{"t", "2", "c", "5"}, CoordinateDetailActivity.class, "1", 5L},
                {new String[]{"t", "7", "c", "x"}, CoordinateDetailActivity.class, "1", 0L},
                {new String[]{"t", "3", "u", String.valueOf(carol)}, UserActivity.class, "user_id", carol},
                {new String[]{"t", "6", "u", bob}, ChatActivity.class, "user_id", Long.valueOf(bob)},
                {new String[]{"t", "13", "b", "3"}, CommunityDetailActivity.class, CommunityDetailActivity.BBS_THREAD_ID_KEY, 3},
                {new String[]{"t", "11"}, FeaturedUserActivity.class, null, null},
                {new String[]{"t", "14"}, ThankYouUserActivity.class, null, null},
                {new String[]{"t", "15", "u", page}, WebViewActivity.class, WebViewActivity.URL_KEY, page},
                {new String[]{"t", "15"}, WebViewActivity.class, WebViewActivity.URL_KEY, Constants.PAGE_URL_INFORMATION},
        };
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object[] route : routes) {
            // Every delivered push also carries "m" = "hello", checked as the notification text.
            deliver((String[]) route[0]);
            Notification shown = shadowOf(notifications).getNotification(0);
            assertEquals("hello", shadowOf(shown).getContentText().toString());
            // Passing the PendingIntent's saved Intent to newIntent acts as tapping the
            // notification.
            controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
            AtomicReference<Intent> opened = new AtomicReference<>();
            // Polls until Home has started a screen for this push.
            waitFor(() -> {
                opened.set(shadowOf(home).getNextStartedActivity());
                return opened.get() != null;
            });
            assertEquals(((Class<?>) route[1]).getName(), opened.get().getComponent().getClassName());
            if (route[2] != null) {
                assertEquals(route[3], opened.get().getExtras().get((String) route[2]));
            }
            // Clears the notification so the next route's getNotification(0) reads its own push.
            notifications.cancelAll();
        }
        // Type 12 opens an ActivityDialog over Home instead of starting a screen.
        deliver("t", "12");
        controller.newIntent(shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActivityDialog);
        notifications.cancelAll();

        // Good pushes switched off (as the notification settings store the stand-in's reply) are not shown.
        PreferencesUtils.putBoolean(PreferencesUtils.NOTIFI_SETTING_GOOD_KEY, false);
        deliver("t", "2", "c", "5");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Restored because preferences outlive a test.
        PreferencesUtils.putBoolean(PreferencesUtils.NOTIFI_SETTING_GOOD_KEY, true);

        // With the screen off, a push with "o" shows over the lock screen, and its open button goes home with it.
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        // "o" = "1" asks for the lock-screen dialog while the screen is off.
        deliver("t", "3", "u", String.valueOf(carol), "o", "1");
        PushDialogActivity dialog = open(startedBy(home));
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.open_button).performClick();
        Intent toHome = startedBy(dialog);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // The push's "u" value is passed on to Home together with the OPENED_FROM_PUSH flag.
        assertEquals(String.valueOf(carol), toHome.getStringExtra("u"));
        assertTrue(toHome.getBooleanExtra(HomeActivity.OPENED_FROM_PUSH, false));
    }

    @Test
    public void webPageGoesThroughTheLoginWrapperAndItsScriptOpensScreens() throws Exception {
        // A signed-up user gives LoginUser a token for the X-TOKEN header.
        signUp("dave0001", "Dave");
        AppCompatActivity host = host();
        WebViewActivity.startActivity(host, Constants.PAGE_URL_INFORMATION, host.getString(R.string.information));
        WebViewActivity screen = open(startedBy(host));
        WebView web = screen.findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // The page is loaded through the login-from-app address, with the real page URL encoded as
        // forwardUri.
        assertEquals(Constants.PAGE_URL + "/mode/account/login-from-app/?forwardUri="
                + Uri.encode(Constants.PAGE_URL_INFORMATION), loaded);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(LoginUser.getToken(), headers.get("X-TOKEN"));
        assertEquals("play", headers.get("X-MARKET"));
        // The stand-in takes the token and sends the page on.
        HttpURLConnection page = (HttpURLConnection) new URL(loaded).openConnection();
        // Redirects are not followed, so the 302 and its headers can be read.
        page.setInstanceFollowRedirects(false);
        // The WebView's headers are copied so the server sees the same token.
        headers.forEach(page::setRequestProperty);
        assertEquals(302, page.getResponseCode());
        assertEquals(Constants.PAGE_URL_INFORMATION, page.getHeaderField("Location"));
        assertTrue(page.getHeaderField("Set-Cookie").contains(LoginUser.getToken()));
        // After the redirect step the page itself answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(Constants.PAGE_URL_INFORMATION).openConnection()).getResponseCode());

        // Share, browser and copy from the toolbar.
        Toolbar toolbar = screen.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.share_page, 0);
        Intent share = startedBy(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared, browser and copied addresses are all the loaded login-wrapper URL, not the bare
        // page.
        assertEquals(loaded, share.getStringExtra(Intent.EXTRA_TEXT));
        toolbar.getMenu().performIdentifierAction(R.id.share_by_browser, 0);
        assertEquals(loaded, startedBy(screen).getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.copy_url, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(loaded, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Links: the web stays inside, other schemes go outside.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the WebView load http itself, so no screen starts.
        assertFalse(client.shouldOverrideUrlLoading(web, server.baseUrl() + "/web/sale"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        for (String outside : new String[]{"market://details?id=jp.example.closet", "line://msg/text/hello"}) {
            // True means the app took the link and started a VIEW intent with it.
            assertTrue(client.shouldOverrideUrlLoading(web, outside));
            assertEquals(outside, startedBy(screen).getDataString());
        }

        // The page's script bridge opens screens, and ignores empty or non-numeric arguments.
        Object bridge = shadowOf(web).getJavascriptInterface("coordisnap");
        Object[][] calls = {
                {"search", "denim", SearchCoordinateActivity.class},
                {"shop", "text=coat", ShopFeaturedItemActivity.class},
                {"profile", "12", UserActivity.class},
                {"detail", "5", CoordinateDetailActivity.class},
                {"bbsThread", "3", CommunityDetailActivity.class},
                {"recommend", null, HomeActivity.class},
                {"search", "", null}, {"shop", "", null}, {"profile", "", null}, {"detail", "abc", null},
                {"bbsThread", "x1", null},
        };
        for (Object[] call : calls) {
            // A null argument picks the no-argument method (recommend); otherwise the one-String
            // overload is used.
            Method method = call[1] == null ? bridge.getClass().getMethod((String) call[0])
                    : bridge.getClass().getMethod((String) call[0], String.class);
            // setAccessible lets invoke succeed even if the bridge's class is not public.
            method.setAccessible(true);
            if (call[1] == null) {
                method.invoke(bridge);
            } else {
                method.invoke(bridge, call[1]);
            }
            // Null is expected when the bridge rejects an empty or non-numeric argument.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(call[0] + " " + call[1], call[2] == null ? null : ((Class<?>) call[2]).getName(),
                    opened == null ? null : opened.getComponent().getClassName());
        }

        // A page without an address closes at once.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class).setup().get().isFinishing());
    }

    /**
     * The very tall screen lets every row be laid out, so findViewHolderForAdapterPosition finds
     * their holders.
     */
    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void adsThatGetNoAdAreHiddenOrRemovedAndTheListsStayWhole() throws Exception {
        restartWith(data -> {
            // Three feed ad cards: style 1 with a unit id, style 2, and a type-15 card of style 6.
            data.add("feed_ads", JsonParser.parseString("[{type: 8, ad: {ad_style: 1, ad_unit_id: 'feed-1'}},"
                    + " {type: 8, ad: {ad_style: 2}}, {type: 15, ad: {ad_style: 6, five_app_id: 'a1', five_slot_id: 's1'}}]"));
            data.add("grid_ad", json("{ad_style: 10, five_app_id: 'a1', five_slot_id: 's2'}"));
            data.add("detail_ad", json("{ad_style: 1, ad_unit_id: 'detail-1', ad_size_type: 2}"));
        });
        signUp("erin0001", "Erin");
        long coordinate = post("Denim day");

        // Home feed: the AdMob and AdGeneration cards stay empty, the Five movie card goes.
        HomeActivity home = home();
        int channel = LoginUser.getUserInfo().followChannels.get(0).channel;
        List<Integer> expected = new ArrayList<>();
        // The expected feed is the server's card list, with each AD card mapped to its view type:
        // style 2 gives ADGENERATION and any other style gives ADMOB.
        for (Recommend card : SystemJobsTest.<HomeFeedFragment.FeedWrapper>call(cb -> api().customFeed(channel, 1, cb)).recommends) {
            expected.add(card.type == HomeFeedFragment.AD ? (card.ad.adStyle == 2 ? HomeFeedFragment.AD_STYLE_ADGENERATION
                    : HomeFeedFragment.AD_STYLE_ADMOB) : card.type);
        }
        // Index 3 holds the type-15 card. It is removed because that card gets no ad and leaves
        // the list.
        assertEquals(HomeFeedFragment.MOVIE_AD, (int) expected.remove(3));
        RecyclerView feed = null;
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            // Picks the feed fragment showing the user's first followed channel.
            if (tab instanceof HomeFeedFragment && tab.getArguments().getInt("channel_id") == channel) {
                feed = tab.getView().findViewById(R.id.feed_list);
            }
        }
        settle();
        assertEquals(expected, viewTypes(feed));
        // Positions 1 and 2 are the two banner ad cards that remain. Each keeps its frame but has
        // no ad view inside and a height of 0.
        for (int i = 1; i <= 2; i++) {
            ViewGroup frame = feed.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ad_target_layout);
            assertEquals(0, ((ViewGroup) frame.getChildAt(0)).getChildCount());
            assertEquals(0, frame.getHeight());
        }

        // A grid: its Five in-feed cell gets no ad and falls back to an AdMob cell, which stays empty after the coordinate.
        SearchOption option = new SearchOption();
        option.setText("Denim");
        AppCompatActivity host = host();
        SearchCoordinateActivity.startActivity(host, option);
        RecyclerView grid = open(startedBy(host)).findViewById(R.id.recyclerView);
        settle();
        List<Integer> cells = viewTypes(grid);
        // The grid ends with the fallback ad cell, directly after the posted coordinate.
        int ad = cells.size() - 1;
        assertEquals(RecyclerModel.ItemViewType.AdMob.ordinal(), (int) cells.get(ad));
        assertEquals(RecyclerModel.ItemViewType.Coordinate.ordinal(), (int) cells.get(ad - 1));
        assertEquals(0, grid.findViewHolderForAdapterPosition(ad).itemView.getHeight());

        // The coordinate's detail: its AdMob row stays empty below the rest.
        CoordinateDetailActivity.startActivity(host, coordinate);
        RecyclerView detail = open(startedBy(host)).findViewById(R.id.recyclerView);
        settle();
        // The detail's last row holds an AdView that got no ad, so its height is 0.
        ViewGroup last = (ViewGroup) detail.findViewHolderForAdapterPosition(detail.getAdapter().getItemCount() - 1).itemView;
        assertTrue(last.getChildAt(0) instanceof AdView);
        assertEquals(0, last.getHeight());
    }

    @Test
    public void homeFeedLeavesOutAnAdCardThatComesWithoutAnAd() throws Exception {
        // An AD card with no ad object at all.
        restartWith(data -> data.add("feed_ads", JsonParser.parseString("[{type: 8}]")));
        signUp("fred0001", "Fred");
        RecyclerView feed = home().findViewById(R.id.feed_list);
        assertTrue(feed.getChildCount() > 0);
        assertFalse(viewTypes(feed).contains(HomeFeedFragment.AD));
    }

    /**
     * Asks the adapter rather than the laid-out children, so rows off screen count too.
     */
    private static List<Integer> viewTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** A push message as GCM delivers it: a broadcast to the app's receiver, which hands it to the app's GCM service. */
    private static void deliver(String... keysAndValues) {
        Intent message = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        message.putExtra("m", "hello");
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        runGcmService();
    }

    /** Runs the services that the app's receiver started, as the phone would. */
    private static void runGcmService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        }
    }

    private void campaign(int id) throws Exception {
        restartWith(data -> data.add("campaign", json("{id: " + id + ", title: 'Winter sale', banner: 'generated',"
                + " url: 'http://{base}/web/campaign/" + id + "', created: '2026-12-01 10:00:00'}")));
    }

    /** Restarts the stand-in on its data file changed by edit, given through its setting stub.backend.data. */
    private void restartWith(Consumer<JsonObject> edit) throws Exception {
        JsonObject data;
        try (Reader in = new InputStreamReader(BackendServer.class.getResourceAsStream("masterdata.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        edit.accept(data);
        File file = File.createTempFile("masterdata", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("stub.backend.data", file.getPath());
        try {
            server = new BackendServer(0);
            server.start();
        } finally {
            System.clearProperty("stub.backend.data");
        }
        pointAt(server.baseUrl());
        Constants.refreshUrl();
    }

    /**
     * Gson's JsonParser reads leniently, so the single-quoted values and unquoted keys used above
     * are accepted.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The badge's parent is the bell button; settle lets the dialog load its list before it is
     * returned.
     */
    private static ListView openBell(TextView badge) throws Exception {
        ((View) badge.getParent()).performClick();
        settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.main_list);
    }

    /**
     * Builds the row view at position and reads its message text.
     */
    private static String message(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message)).getText().toString();
    }

    // helpers

    /** As SignupActivity: register, then keep the session (which registers for push). */
    private static void signUp(String id, String name) throws Exception {
        LoginUser.init(SystemJobsTest.<LoginUserInfo>call(cb -> api().accountRegist(id, "secret99", name,
                UUIDManager.getInstance().uuid(), "android", cb)));
        runGcmService();
    }

    /** As IdLoginActivity: Basic credentials, then keep the session (which registers for push). */
    private static void logIn(String id) throws Exception {
        // NO_WRAP keeps the Base64 of "id:secret99" on one line, as a header value needs.
        String basic = "Basic " + Base64.encodeToString((id + ":secret99").getBytes(), Base64.NO_WRAP);
        LoginUser.init(SystemJobsTest.<LoginUserInfo>call(cb -> api().accountLogin(basic, cb)));
        runGcmService();
    }

    /** Posts a public coordinate with a picture, as UploadCoordiActivity does; gives its id. */
    private static long post(String text) throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", file);
        UploadCoordinateDetail data = new UploadCoordinateDetail(text, Collections.singletonList("coat"), new int[0], 1);
        SystemJobsTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(data),
                new TypedFile("image/png", file), cb));
        long me = LoginUser.getUserInfo().user.userId;
        return SystemJobsTest.<CoordinateResultWithOffset>call(cb -> api().listUser(me, null, null, cb))
                .coordinates.get(0).coordinateId;
    }

    /** Home on a start after the first one, with the accounts permission the push registration asks for. */
    private static HomeActivity home() throws Exception {
        return homeController().get();
    }

    /**
     * Marking the boot key makes this a later start. setup runs Home through create, start and
     * resume before settle lets its startup work finish.
     */
    private static ActivityController<HomeActivity> homeController() throws Exception {
        PreferencesUtils.isFirstTimeKey("ALREADY_BOOT");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        return home;
    }
}
