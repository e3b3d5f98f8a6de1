/*
 * Builds and runs the app's tabbed home screen and routes launches that come from push
 * notifications. onCreate sets up the toolbar and analytics, refreshes the server URLs, handles
 * the launch intent, fills the pages list, and only then attaches the pager adapter and tabs. The
 * pages list is the shared state: the adapter, the tab labels and the tab-change event all look up
 * entries by pager position, so initPages must run before setupTabs. Launch intents go through
 * openContent, which starts the tutorial on first boot. Otherwise it registers push services and
 * then either opens the pushed content after a delay or checks for a campaign dialog.
 */
package jp.lanmezo.coordisnap.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.PushServiceHelper;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PushDialogActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.collection.NewCollectionsFragment;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.event.ChangeHomeTabEvent;
import jp.lanmezo.coordisnap.event.EventHelper;
import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.Information;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Campaign;
import jp.lanmezo.coordisnap.model.data.Channel;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.recyclerview.fragment.GoodCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.NewCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.PopularCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.WatchedBrandCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.WatchedUserAndBrandCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.WatchedUserCoordinateGridFragment;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.user_list.HomeFeedPickupUsersFragment;
import jp.lanmezo.coordisnap.user_list.ThankYouUserActivity;
import jp.lanmezo.coordisnap.util.CampaignDialog;
import jp.lanmezo.coordisnap.util.FirebaseUtil;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.view.activity.ActivityDialog;
import jp.lanmezo.coordisnap.view.activity.ActivityListAdapter;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the permission callback so that the GET_ACCOUNTS request made by registerServices
 * comes back to onRequestPermissionsResult.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int TUTORIAL_REQUEST = 1001;
    /**
     * Static handle to the running screen; onDestroy sets it back to null.
     */
    public static HomeActivity instance;
    /**
     * One entry per tab, in display order; an entry's index is its ViewPager position and its
     * TabLayout tab position.
     */
    private final ArrayList<HomeTabPage> pages = new ArrayList<>();
    /**
     * When true, onResume clears the dismiss-keyguard and show-when-locked window flags once and
     * then resets this flag.
     */
    private boolean needsToLetGoLock; // Lock解除処理が必要なら true
    /**
     * Pager position selected at the end of onCreate; initPages sets it to the last channel tab
     * when there are any channel tabs.
     */
    private int initialPage = 0;
    /**
     * プッシュ通知メッセージからの遷移確認用。
     */
    public static final String OPENED_FROM_PUSH = "OPENFG";
    /**
     * Boolean extra; when it is true, onCreate finishes any open PushDialogActivity.
     */
    public static final String OPENED_FROM_PUSH_DIALOG = "CLOSEDD";
    private View notificationItemView;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 200;
    private ViewPager viewPager;
    /**
     * Badge inside the notification action view; setNotificationCount shows it only while there
     * are new activities.
     */
    private TextView countText;

    public static void startActivity(Activity activity) {
        startActivity(activity, false);
    }

    /**
     * With clearTask, CLEAR_TOP removes activities above an existing HomeActivity in the task, and
     * NEW_TASK allows the launch into a fresh task.
     */
    public static void startActivity(Activity activity, boolean clearTask) {
        Intent intent = new Intent(activity, HomeActivity.class);
        if (clearTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());
        setContentView(R.layout.activity_tab_layout);

        // Fragment Setting
        viewPager = (ViewPager)findViewById(R.id.pager);

        // The toolbar must exist before onResume runs, because setNotificationItem does nothing
        // while notificationItemView is still null.
        setToolBar();

        /* Apsalar session start  */
        Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET", getIntent().getData());
        Apsalar.setFBAppId(getString(R.string.facebook_app_id));
        Apsalar.event("起動");

        // プッシュダイアログを閉じる
        if (getIntent().getBooleanExtra(OPENED_FROM_PUSH_DIALOG, false)) {
            if (PushDialogActivity.instance != null) {
                PushDialogActivity.instance.finishUp();
            }
        }

        // CoordiSnapサーバーのAPロケール設定。
        aboutLocale();

        // 画像Loader設定。
        ImageLoader.initImageLoader(getApplicationContext());

        // push通知からの遷移確認。
        if (savedInstanceState == null) {
            openContent(getIntent());
        }
        // The fetch callback is empty, so initPages below builds channel tabs from whatever user
        // info LoginUser holds at this moment.
        updateLoggedInUserInfo();

        // The order matters: the adapter and the tab labels read pages by position, so the list
        // must be filled before the tabs are created.
        initPages();
        setupTabs();
        viewPager.setCurrentItem(initialPage);
    }

    /**
     * Asks the server for the current campaign and shows it as a dialog only if its id has not
     * been marked as displayed.
     */
    private void checkCampaignDialog() {
        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        coordiSnapAPI.campaigns(new ApiCallback<Campaign>() {
            @Override
            public void success(Campaign campaign, Response response) {
                // The response arrives asynchronously. The foreground check stops the dialog from
                // being shown after onPause has cleared the flag.
                if (Application.isInForeground && campaign.isEnable() && !PreferencesUtils.campaignIsDisplayed(campaign.id)) {
                    CampaignDialog campaignDialog = new CampaignDialog(campaign);
                    campaignDialog.show(getFragmentManager(), "");
                }
            }
        });
    }

    /**
     * setupWithViewPager creates one tab per page, titled by getPageTitle. Each tab then gets a
     * custom view that carries the title and an optional label.
     */
    private void setupTabs(){
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        for (int i=0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                setCustomTabView(tab, tabLayout);
            }
        }

        // onTabSelected moves the pager itself, so tapping a tab still changes the page with this
        // listener installed.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setupTabSelected(tab, R.color.material_grey_900);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setupTabSelected(tab, R.color.material_grey_600);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // おなじタブが再度選択された
            }
        });

        // The listener is not called for the tab that is already selected, so that tab is given
        // the selected colour here.
        setupTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()), R.color.material_grey_900);
    }

    /**
     * Tabs without a custom view are skipped. Otherwise both the title and the label take the
     * given colour.
     */
    private void setupTabSelected(TabLayout.Tab tab, int colorId) {
        View customView = tab.getCustomView();
        if (customView != null) {
            TextView tabTitle = (TextView) customView.findViewById(R.id.title);
            tabTitle.setTextColor(ViewUtils.getColor(this, colorId));
            TextView tabLabel = (TextView) customView.findViewById(R.id.label);
            tabLabel.setTextColor(ViewUtils.getColor(this, colorId));
        }
    }

    private void setCustomTabView(TabLayout.Tab tab, TabLayout tabLayout){
        //inflate custom tab layout
        View tabView = getLayoutInflater().inflate(R.layout.home_tab, tabLayout, false);
        TextView tabTitle = (TextView)tabView.findViewById(R.id.title);
        tabTitle.setText(tab.getText());

        TextView tabLabel = (TextView)tabView.findViewById(R.id.label);
        String label = getTabLabelFor(tab);
        // A null label hides the label view entirely, so it takes up no space under the title.
        if (label == null) {
            tabLabel.setVisibility(View.GONE);
        } else {
            tabLabel.setText(label);
        }

        tab.setCustomView(tabView);
    }

    @Nullable
    private String getTabLabelFor(TabLayout.Tab tab) {
        String label = null;
        HomeTabPage tabPage = pages.get(tab.getPosition());
        switch (tabPage.type) {
            case WATCH_MIX:
                label = getString(R.string.follow_users_label) + " / " + getString(R.string.follow_brands_label);
                break;
            case WATCH_USER:
                label = getString(R.string.follow_users_label);
                break;
            case WATCH_BRAND:
                label = getString(R.string.follow_brands_label);
                break;
            case CHANNEL:
                if (StringUtils.isNotEmpty(tabPage.subTitle)) {
                    label = tabPage.subTitle;
                }
                break;
        }
        return label;
    }

    /**
     * ToolbarInitializeHelper may return null; in that case there are no menu actions and
     * notificationItemView stays null.
     */
    private void setToolBar() {
        // Toolbar Setting.
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, "");
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo_white);
            toolbar.inflateMenu(R.menu.toolbar_home);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_search:
                            SearchCoordinateFormActivity.startActivity(HomeActivity.this);
                            break;
                    }
                    // Returns false from every click, so the event is not reported as consumed;
                    // search is the only item handled here.
                    return false;
                }
            });

            // Notification setting.
            MenuItem notification = toolbar.getMenu().findItem(R.id.action_notification);
            // The notification item uses a custom action view. Clicks on that view go to its own
            // listener and not to the menu listener above.
            MenuItemCompat.setActionView(notification, R.layout.notification_icon);
            notificationItemView = MenuItemCompat.getActionView(notification);
            countText = (TextView) notificationItemView.findViewById(R.id.notification_count);
            notificationItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotificationDialog();
                }
            });
        }
    }

    /**
     * Builds the notification dialog from the static ActivityList data. When the dialog finishes a
     * refresh, the toolbar badge is recounted.
     */
    private void openNotificationDialog() {
        // Posted to the UI thread because openContentFromPush, which can call this method, runs on
        // the push Timer's thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityListAdapter adapter = new ActivityListAdapter(HomeActivity.this);
                adapter.setActivites(ActivityList.list);
                adapter.setCampaignActivites(ActivityList.campaign);
                adapter.setAdminMessages(ActivityList.hasAdminMessages, ActivityList.admimMessageTitle);
                ActivityDialog dialog = new ActivityDialog(HomeActivity.this, adapter);
                dialog.setNotificationRefreshListener(new ActivityDialog.OnNotificationRefreshListener() {
                    @Override
                    public void OnRefreshComplete() {
                        setNotificationCount();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Refreshes the logged-in user's data from the server. The result and any error are ignored
     * here.
     */
    private void updateLoggedInUserInfo() {
        if (LoginUser.isLoggedIn()) {
            // 最新のログインユーザー情報を取得。
            LoginUser.fetch(new LoginUser.OnCompleteListener() {

                @Override
                public void onComplete(RetrofitError e) {
                }
            });
        }
    }

    private void aboutLocale() {
        // URL切り替え。
        Constants.refreshUrl();
    }

    @Override
    public void onResume() {
        GLog.d("Lifecycle", "Activity onResume");
        super.onResume();
        // Logs the push flag of getIntent(), which is still the intent that created the activity
        // even after onNewIntent has run.
        GLog.d("Lifecycle", String.valueOf(getIntent().getBooleanExtra(OPENED_FROM_PUSH, false)));

        Information.INSTANCE.refresh();

        PreferencesUtils.removeHasActivities();

        // An IllegalStateException from the Facebook SDK is only logged, so onResume always goes
        // on to set the foreground flag.
        try {
            // Facebook関連リセット。
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        } catch (IllegalStateException e) {
            GLog.d("BaseActivity", "Facebook Setting Exception again!");
        }

        // Read by the campaign callback to decide whether a dialog may be shown.
        Application.isInForeground = true;
        // ロック解除
        if (needsToLetGoLock) {
            needsToLetGoLock = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setNotificationItem();
    }

    /**
     * The notification icon is shown, with its badge, only to logged-in users.
     */
    private void setNotificationItem() {
        if (notificationItemView != null) {
            if (LoginUser.isLoggedIn()) {
                notificationItemView.setVisibility(View.VISIBLE);
                setNotificationCount();
            } else {
                notificationItemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, a new-activity count of 3 shows "3". INVISIBLE keeps the badge's space in the
     * layout when there is nothing new.
     */
    private void setNotificationCount() {
        if (ActivityList.hasNewActivities()) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(ActivityList.getNewActivityCount()));
        } else {
            countText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any return from the tutorial finishes this instance and
        // starts a new one, so pages and launch handling are built again.
        switch (requestCode) {
            case TUTORIAL_REQUEST:
                finish();
                startActivity(this);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Apsalar.unregisterApsalarReceiver();
        // Cleared so that a campaign response arriving in the background does not open a dialog.
        Application.isInForeground = false;
    }

    @Override
    public void onDestroy(){
        instance = null;
        super.onDestroy();
    }

    /**
     * プッシュ通知から開かれたかどうか。履歴からの起動は除く。
     *
     * @param intent
     * @return
     */
    private boolean openedFromPush(Intent intent) {
        // 履歴から起動された場合はプッシュからの遷移とみなさない
        return ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
               == 0 && intent.getBooleanExtra(OPENED_FROM_PUSH, false));
    }

    /**
     * A running instance receives later launches here, so push navigation is applied without
     * recreating the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openContent(intent);
    }

    /**
     * First boot starts the tutorial and nothing else. On later boots, push services are
     * registered; a push launch then opens its target after one second, and any other launch
     * checks for a campaign dialog instead.
     */
    private void openContent(final Intent intent) {
        if (isFirstBoot()) {
            // チュートリアル
            startActivityForResult(new Intent(this, TutorialActivity.class), TUTORIAL_REQUEST);
        }
        else {
            registerServices();

            // openedFromPush ignores launches from recent history, so reopening an old push intent
            // does not navigate again.
            if (openedFromPush(intent)) {
                // プッシュからの場合は、タイマーで1秒後に画面遷移
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        openContentFromPush(intent);
                    }
                }, 1000L);
            }
            else {
                checkCampaignDialog();
            }
        }
    }

    /**
     * The extra "t" selects the target. A missing type, or one not listed below, does nothing.
     * Numeric ids are parsed by getIntValueFromIntent and default to 0.
     */
    private void openContentFromPush(Intent intent) {
        // 通知タイプ
        String type = intent.getStringExtra("t");
        if (type == null)
            return;

        switch (type) {
            case "1":
                // For example, "i" = "42" opens PAGE_URL_INFORMATION + "/?id=42"; a missing or
                // non-numeric id opens the plain information page.
                int infoId = getIntValueFromIntent(intent, "i", 0);
                String url = Constants.PAGE_URL_INFORMATION;
                if (infoId != 0)
                    url += "/?id=" + String.valueOf(infoId);
                WebViewActivity.startActivity(this, url, getString(R.string.information));
                break;
            case "2":
            case "4":
            case "7":
                int itemId = getIntValueFromIntent(intent, "c", 0);
                CoordinateDetailActivity.startActivity(this, itemId);
                break;
            case "3":
                // The key "u" holds a numeric user id for types "3" and "6", but a URL string for
                // type "15".
                int userId = getIntValueFromIntent(intent, "u", 0);
                UserActivity.startActivity(this, userId);
                break;
            case "6":
                // チャット
                int partnerUserId = getIntValueFromIntent(intent, "u", 0);
                // An id of 0 or below, which includes an unparsable value, opens no chat.
                if (partnerUserId > 0){
                    // チャットユーザーのユーザーIDが有効値である場合
                    fetchById(partnerUserId);
                }
                break;
            case "9":
            case "13":
                int threadId = getIntValueFromIntent(intent, "b", 0);
                CommunityDetailActivity.startActivity(this, threadId);
                break;
            case "11":
                FeaturedUserActivity.startActivity(this);
                break;
            case "14":
                ThankYouUserActivity.startActivity(this);
                break;
            case "15":
                String open_url = intent.getStringExtra("u");
                // An empty or missing URL falls back to the information page so that a web view
                // still opens.
                if (StringUtils.isEmpty(open_url))
                {
                    GLog.e("Push", "URL parameter is empty.");
                    open_url = Constants.PAGE_URL_INFORMATION;
                }
                WebViewActivity.startActivity(this, open_url, "", true);
                break;
            case "12":
                openNotificationDialog();
                break;
        }
    }


    /**
     * プッシュ通知からユーザー情報を取得し、チャットに渡す。
     */
    public void fetchById(final long partnerUserId) {
        // Loads the partner's profile asynchronously. On success it runs the Firebase user check
        // and opens the chat with that user and name; on failure it shows the error message in a
        // toast.
        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        coordiSnapAPI.userDetail(partnerUserId, new ApiCallback<UserInfo>() {
            @Override
            public void success(UserInfo data, Response response) {
                FirebaseUtil.checkIfUserExits(partnerUserId, data.user);
                ChatActivity.startActivityWithBundle(HomeActivity.this, data.user, partnerUserId, data.user.userName);
            }

            @Override
            public void failure(RetrofitError error) {
                // エラーメッセージを表示
                Toast.makeText(HomeActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * String型で渡された値をintに変換する。数値でなければデフォルト値を返す。
     * @param intent
     * @param key
     * @param defaultValue
     * @return
     */
    private int getIntValueFromIntent(Intent intent, String key, int defaultValue) {
        String value = intent.getStringExtra(key);
        // isNumber is checked first, so null and text such as "abc" return the default. A value
        // like "1.5" passes isNumber but cannot be parsed by toInt, so it also returns the
        // default, 0 here.
        return NumberUtils.isNumber(value) ? NumberUtils.toInt(value, defaultValue) : defaultValue;
    }

    /**
     * If GET_ACCOUNTS is not yet granted, this only asks for it, and onRequestPermissionsResult
     * calls this method again once it is granted. A denial leaves push unregistered until the next
     * openContent. Any exception is logged and swallowed.
     */
    private void registerServices() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_GET_ACCOUNTS);
            } else {
                /* Push service helper, 起動時に登録。 */
                PushServiceHelper.register(this);
            }
        }catch(Exception e){
            GLog.e("PushServiceHelper",e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity receives ChangeHomeTabEvent only between onStart and onStop.
        EventHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventHelper.unregister(this);
    }

    /**
     * Decides whether openContent shows the tutorial.
     */
    private boolean isFirstBoot() {
        return PreferencesUtils.isFirstTimeKey("ALREADY_BOOT");
    }

    private void initPages() {
        // Cleared first so that repeated calls do not duplicate tabs.
        pages.clear();

        // 他のタブより前に表示されるチャンネルタブ
        if (LoginUser.isLoggedIn() && LoginUser.getUserInfo() != null && LoginUser.getUserInfo().followChannels != null) {
            for (Channel channel : LoginUser.getUserInfo().followChannels) {
                // Each channel is inserted at index 0, so channel tabs appear in reverse of the
                // source order: A, B, C becomes C, B, A.
                pages.add(0, new HomeTabPage(HomeTabPage.Type.CHANNEL, channel.channel, channel.title, channel.subTitle, channel.defaultHome));
            }
        } else {
            if (PropertiesInfo.instance != null && PropertiesInfo.instance.channels != null) {
                for (Channel channel : PropertiesInfo.instance.channels) {
                    if (channel.defaultHome) {
                        pages.add(0, new HomeTabPage(HomeTabPage.Type.CHANNEL, channel.channel, channel.title, channel.subTitle, channel.defaultHome));
                    }
                }
            }
        }

        // Points at the last channel tab, which is the first channel in the source list. With no
        // channels, initialPage keeps its previous value (0 on the first run).
        if (pages.size() > 0)
            initialPage = pages.size() -1;

        // A logged-in Japanese-locale user gets: channels, WATCH_BRAND, WATCH_USER, COLLECTION,
        // PICKUP_USER, POPULAR, NEW, GOOD. A logged-out user in another locale gets: channels,
        // POPULAR, NEW.
        if (LoginUser.isLoggedIn()) {
            if (CustomLocale.isJapanese()) {
                // フォローブランド
                pages.add(new HomeTabPage(HomeTabPage.Type.WATCH_BRAND));
                // 日本だけ特殊
                pages.add(new HomeTabPage(HomeTabPage.Type.WATCH_USER));
            } else {
                // 日本以外はユーザー・ブランド混合
                pages.add(new HomeTabPage(HomeTabPage.Type.WATCH_MIX));
            }

        }
        // 日本と台湾だけ「特集」表示
        if (CustomLocale.isJapanese() || CustomLocale.isTaiwanese()) {
            pages.add(new HomeTabPage(HomeTabPage.Type.COLLECTION));
        }

        // 日本だけ
        if (CustomLocale.isJapanese()) {
            // おすすめユーザー
            pages.add(new HomeTabPage(HomeTabPage.Type.PICKUP_USER));
        }

        pages.add(new HomeTabPage(HomeTabPage.Type.POPULAR));
        pages.add(new HomeTabPage(HomeTabPage.Type.NEW));

        if (LoginUser.isLoggedIn()) {
            pages.add(new HomeTabPage(HomeTabPage.Type.GOOD));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_GET_ACCOUNTS:
                // The grant array can be empty when the request is interrupted, so its length is
                // checked before the first result is read.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerServices();
                }
                break;
        }
    }

    /**
     * Builds each page's fragment and title from the pages entry at the same position. The page
     * count is the size of pages.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HomeTabPage p = pages.get(position);
            Fragment itemFragment;
            switch (p.type) {
                case HOME:
                    itemFragment = new HomeFeedFragment();
                    break;
                case SHOP:
                    itemFragment = new NewCoordinateGridFragment();
                    break;
                case POPULAR:
                    itemFragment = new PopularCoordinateGridFragment();
                    break;
                case NEW:
                    itemFragment = new NewCoordinateGridFragment();
                    break;
                case WATCH_USER:
                    itemFragment = new WatchedUserCoordinateGridFragment();
                    break;
                case WATCH_BRAND:
                    itemFragment = new WatchedBrandCoordinateGridFragment();
                    break;
                case WATCH_MIX:
                    itemFragment = new WatchedUserAndBrandCoordinateGridFragment();
                    break;
                case CHANNEL:
                    // Tracking name for the channel tab, for example channelId 5 with title
                    // "Summer" and subtitle "Beach" gives "5(Summer-Beach)".
                    String multiShotGAEvent = p.channelId + "(" + p.title +
                            "-" + p.subTitle + ")";
                    itemFragment = HomeFeedFragment.createFragment(p.channelId, multiShotGAEvent);
                    break;
                case GOOD:
                    itemFragment = new GoodCoordinateGridFragment();
                    break;
                case COLLECTION:
                    itemFragment = new NewCollectionsFragment();
                    break;
                case PICKUP_USER:
                    itemFragment = new HomeFeedPickupUsersFragment();
                    break;
                // Any type not matched above gets the new-coordinates grid.
                default:
                    itemFragment = new NewCoordinateGridFragment();
            }

            return itemFragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            HomeTabPage p = pages.get(position);
            String title;
            switch (p.type) {
                case HOME:
                    title = getString(R.string.home);
                    break;
                // The three follow types share one title and are told apart by the label from
                // getTabLabelFor.
                case WATCH_USER:
                case WATCH_BRAND:
                case WATCH_MIX:
                    title = getString(R.string.timeline);
                    break;
                case COLLECTION:
                    title = getString(R.string.collection);
                    break;
                case POPULAR:
                    title = getString(R.string.top_coordi);
                    break;
                case GOOD:
                    title = getString(R.string.good_list);
                    break;
                case CHANNEL:
                    title = p.title;
                    break;
                case PICKUP_USER:
                    title = getString(R.string.pickup_users);
                    break;
                // NEW, SHOP and any other unmatched type get the new-coordinates title.
                default:
                    title = getString(R.string.new_coordi);
            }
            return title;
        }
    }

    /**
     * Selects the first page whose type matches the event's page type. With several channel tabs
     * that is the first one, and with no match the current page is left as it is.
     */
    public void onEvent(ChangeHomeTabEvent changeHomeTabEvent) {
        for (int i=0; i < pages.size(); i++) {
            HomeTabPage p = pages.get(i);
            if (p.type == changeHomeTabEvent.page.type) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
