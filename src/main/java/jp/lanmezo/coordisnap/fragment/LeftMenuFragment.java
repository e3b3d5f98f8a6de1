/*
 * Builds the navigation drawer: a list of screen entries below a header, where the header shows
 * either the signed-in user or a login prompt, plus an upload button and a campaign banner.
 * onCreateView inflates the views and wires up the header clicks. onResume refreshes the header
 * from LoginUser and, two seconds later, shows or hides the banner based on PropertiesInfo. A row
 * tap closes the drawer passed to setDrawerLayout and starts the entry's action after a short
 * delay. Login and upload flows come back through onActivityResult, keyed by the request codes.
 */
package jp.lanmezo.coordisnap.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.collection.CollectionActivity;
import jp.lanmezo.coordisnap.community.CommunityActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.Information;
import jp.lanmezo.coordisnap.model.LeftMenuItem;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.setting.SettingActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

public final class LeftMenuFragment extends Fragment {

    /**
     * Preference key set to true whenever the collection entry is tapped.
     */
    private static final String MENU_COLLECTION_OPENED = "MENU_COLLECTION_OPENED";
    private static final String MENU_FEATURED_ITEMS_OPENED = "MENU_FEATURED_ITEMS_OPENED";
    /**
     * These request codes tell apart the login flow, the login-then-upload flow and the upload
     * picker in onActivityResult. The picker code has no case there, so its result only produces
     * the analytics event.
     */
    public static final int REQUEST_CODE_LOGIN = 0;
    public static final int REQUEST_CODE_LOGIN_UPLOAD = 4;
    public static final int REQUEST_CODE_SELECT_UPLOAD = 9;

    /**
     * Row adapter; click handlers call it to refresh the rows.
     */
    private LeftMenuAdapter menuAdapter;

    private LinearLayout uploadButton;
    private Button loginButton;
    private TextView mainText;
    private ImageView userImage;
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreateView and used to delay row actions; onResume uses its own local Handler
     * for the banner.
     */
    private Handler handler;
    private ImageView bannerView;

    /**
     * Delay in milliseconds between a row tap requesting the drawer close and that row's action
     * running.
     */
    public final int NAVDRAWER_LAUNCH_DELAY = 250;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GLog.d("Lifecycle", "Fragment onCreateView " + getClass().getName());
        // Inflated with a null parent, so the XML root's layout params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.left_menu, null);
        View headerView = inflater.inflate(R.layout.left_menu_header, null);
        prepareView(view, headerView);
        handler = new Handler();
        // Found here and read later by the delayed banner update scheduled in onResume.
        bannerView = (ImageView) view.findViewById(R.id.banner);
        return view;
    }

    private void prepareView(View baseView, View headerView) {
        ListView listView = (ListView) baseView.findViewById(R.id.listview);
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        listView.addHeaderView(headerView);
        // getMenuItems reads getActivity(), so the list is empty if the fragment is not yet
        // attached.
        menuAdapter = new LeftMenuAdapter(getActivity(), getMenuItems());
        listView.setAdapter(menuAdapter);
        ViewUtils.addRippleEffectView(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = LoginUser.getUserInfo();
                // Header taps do nothing until a user profile is loaded.
                if (userInfo != null) {
                    menuAdapter.notifyDataSetChanged();
                    UserActivity.startActivity(getActivity(), userInfo);
                }
            }
        });
        //アップロードボタンをセット
        uploadButton = (LinearLayout) headerView.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context activity = getActivity();
                // The checks run in this order. While login is still being fetched, only a toast
                // is shown. A ROM user goes to ID registration, and a logged-out user goes to
                // signup, both with REQUEST_CODE_LOGIN_UPLOAD. Only a logged-in user goes straight
                // to the upload picker.
                if (LoginUser.beforeFetch()) {
                    Toast.makeText(activity, R.string.alert_logging_in, Toast.LENGTH_SHORT).show();
                } else if (LoginUser.isRomUser()) {
                    startActivityForResult(new Intent(getActivity(), IdRegisterActivity.class), REQUEST_CODE_LOGIN_UPLOAD);
                } else if (!LoginUser.isLoggedIn()) {
                    SignupActivity.startSignupActivity(LeftMenuFragment.this, REQUEST_CODE_LOGIN_UPLOAD);
                } else {
                    showUploadSelectActivity();
                }
            }
        });
        //ログインボタンをセット
        loginButton = (Button) headerView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can refresh the header and go home
                // after login.
                SignupActivity.startSignupActivity(LeftMenuFragment.this, REQUEST_CODE_LOGIN);
            }
        });
        mainText = (TextView) headerView.findViewById(R.id.main_text);
        userImage = (ImageView) headerView.findViewById(R.id.user_thumbnail);
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    private void prepareCampaignBanner(ImageView bannerView) {
        // This runs from a delayed callback, so it is skipped when the view is missing or the
        // fragment is detached.
        if(bannerView != null && getActivity() != null) {
            if (PropertiesInfo.instance.banner != null) {
                bannerView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getActivity(), bannerView, PropertiesInfo.instance.banner.image);
                Dimmer.setDimmer(bannerView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url_scheme_package = PropertiesInfo.instance.banner.url.replaceAll("://", "");
                        startApplication(url_scheme_package, PropertiesInfo.instance.banner.fallback);
                    }
                });
            } else {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    private ArrayList<LeftMenuItem> getMenuItems() {
        // Each entry is marked selected when the hosting activity is that entry's screen. Selected
        // entries are drawn gray and ignore taps.
        ArrayList<LeftMenuItem> itemsList = new ArrayList<>();
        Activity parentActivity = getActivity();
        if (null != parentActivity) {
            itemsList.add(new LeftMenuItem(R.string.home, R.drawable.icon_menu_home,
                    parentActivity instanceof HomeActivity,
                    new LeftMenuItem.TapActionListener() {
                        @Override
                        public void action() {
                            HomeActivity.startActivity(getActivity());
                        }
                    }));
            // The collection entry exists only for Japanese or Taiwanese locales, so the number of
            // rows depends on the locale.
            if (CustomLocale.isJapanese() || CustomLocale.isTaiwanese()) {
                itemsList.add(new LeftMenuItem(R.string.collection, R.drawable.icon_menu_collection,
                        parentActivity instanceof CollectionActivity,
                        new LeftMenuItem.TapActionListener() {
                            @Override
                            public void action() {
                                PreferencesUtils.putBoolean(MENU_COLLECTION_OPENED, true);
                                CollectionActivity.startActivity(getActivity());
                            }
                        }));
            }
            itemsList.add(new LeftMenuItem(R.string.search_users, R.drawable.icon_menu_fashionista,
                            parentActivity instanceof FeaturedUserActivity,
                            new LeftMenuItem.TapActionListener() {
                                @Override
                                public void action() {
                                    FeaturedUserActivity.startActivity(getActivity());
                                }
                            }));
            itemsList.add(new LeftMenuItem(R.string.community_title, R.drawable.icon_menu_community,
                    parentActivity instanceof CommunityActivity,
                    new LeftMenuItem.TapActionListener() {
                        @Override
                        public void action() {
                            CommunityActivity.startActivity(getActivity());
                        }
                    }));
            itemsList.add(new LeftMenuItem(R.string.information, R.drawable.icon_menu_info,
                    parentActivity instanceof WebViewActivity,
                    new LeftMenuItem.TapActionListener() {
                        @Override
                        public void action() {
                            // Clears the information counter before the information page opens.
                            Information.INSTANCE.clearCount(getActivity());
                            WebViewActivity.startActivity(getActivity(), Constants.PAGE_URL_INFORMATION, getString(R.string.information));
                        }
                    }));
            itemsList.add(new LeftMenuItem(R.string.settings, R.drawable.icon_menu_settings,
                    parentActivity instanceof SettingActivity,
                    new LeftMenuItem.TapActionListener() {
                        @Override
                        public void action() {
                            SettingActivity.startActivity(getActivity());
                        }
                    }));
        }
        return itemsList;
    }

    private void showUploadSelectActivity() {
        UploadCoordinateOrItemSelectActivity.startUploadSelectActivity(this, REQUEST_CODE_SELECT_UPLOAD);
    }

    /**
     * アプリを起動する
     */
    public void startApplication(String packageName, String url_fallback) {
        // Scans every launcher activity for one whose package matches case-insensitively and
        // starts the first match in a new task. If nothing matches, or any step throws, the
        // fallback URL is opened instead.
        try {
            Intent mainIntent = new Intent("android.intent.action.MAIN", null);
            mainIntent.addCategory("android.intent.category.LAUNCHER");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);

            for (ResolveInfo resolveInfo : list) {
                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    Intent launch = new Intent(Intent.ACTION_MAIN);
                    launch.addCategory(Intent.CATEGORY_LAUNCHER);
                    launch.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                    return;
                }
            }

            showInMarket(url_fallback);
        } catch (Exception e) {
            showInMarket(url_fallback);
        }
    }

    private void showInMarket(String url_fallback) {
        // The fallback string is handed to ACTION_VIEW as a parsed URI, so whichever app handles
        // that URI opens it.
        Uri uri = Uri.parse(url_fallback);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // The header is refreshed on every resume, so a login or logout done on another screen
        // shows up here.
        applyLoginState();
        Handler handler = new Handler();
        // Banner setup is deferred by 2000 ms. The callback can fire after the fragment is
        // detached, which is why prepareCampaignBanner checks for that first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareCampaignBanner(bannerView);
            }
        }, 2000);
        super.onResume();
    }

    public void applyLoginState(){
        // Logged in: the login button is hidden, the upload button is shown, and the avatar and
        // name are filled once the profile is loaded. Otherwise the avatar is cleared and the
        // registration prompt text is shown.
        if (LoginUser.isLoggedIn()) {
            loginButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
            UserInfo userInfo = LoginUser.getUserInfo();
            if(userInfo != null) {
                ImageLoader.loadImage(getActivity(), userImage, userInfo.profile_thumbnail);
                mainText.setText(userInfo.user.userName);
            }
        } else {
            loginButton.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
            userImage.setImageDrawable(null);
            mainText.setText(getString(R.string.register_melit));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is logged with its result code, cancels and REQUEST_CODE_SELECT_UPLOAD
        // included. resultCode is not checked anywhere else.
        GAHelper.sendEvent("LeftMenuActivityResult", "" + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                //ROMからのログインの場合は遷移を行わないので、LIVEに戻るだけ
                applyLoginState();
                //通常ログインなら遷移する
                if (LoginUser.isLoggedIn()) {
                    HomeActivity.startActivity(getActivity(), true);
                }
                break;
            case REQUEST_CODE_LOGIN_UPLOAD:
                //ROMからのログインの場合は遷移しない
                if (!LoginUser.isRomUser() && LoginUser.isLoggedIn()) {
                    // Resumes the upload the user asked for before being sent to log in.
                    showUploadSelectActivity();
                }
                break;
        }
    }

    /**
     * Renders LeftMenuItem rows. The resource id 0 passed to the base adapter is never used,
     * because getView inflates each row itself.
     */
    private class LeftMenuAdapter extends ArrayAdapter<LeftMenuItem> {
        LeftMenuAdapter(Context context, List<LeftMenuItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Rows are recycled, and setRowView resets the icon, text, color and badge each time,
            // so a reused row keeps nothing from its previous item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.left_menu_row, null);
            }
            final LeftMenuItem item = getItem(position);
            setRowView(convertView, item);
            return convertView;
        }

        private void setRowView(View rowView, final LeftMenuItem item) {
            View baseView = rowView.findViewById(R.id.left_menu_layout);
            //アイコンセット
            ImageView imageView = (ImageView) rowView.findViewById(R.id.row_icon);
            imageView.setImageResource(item.iconRes);
            //テキストセット
            TextView textView = (TextView) rowView.findViewById(R.id.row_title);
            textView.setText(item.titleRes);
            // The selected entry, meaning the current screen, gets plain gray; other entries get a
            // color state list so their color can change with the row's state.
            if(item.selected){
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            } else {
                textView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.left_menu_row_normal));
            }
            //バッジ
            View badgeView = rowView.findViewById(R.id.badgeView);
            // The badge is shown only when the badge string is non-empty.
            if(StringUtils.isEmpty(item.badge)){
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                TextView badgeTextView = (TextView)badgeView.findViewById(R.id.badgeLabel);
                badgeTextView.setText(item.badge);
            }
            //onClick
            ViewUtils.addRippleEffectView(baseView);
            baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //メニューを閉じる
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    //処理
                    if (item.selected) {
                        //選択されている項目なら処理なし
                    } else {
                        // Only entries that are not selected get here; the drawer close above is
                        // requested for every tap.
                        menuAdapter.notifyDataSetChanged();
                        // The action runs on the fragment's handler NAVDRAWER_LAUNCH_DELAY ms
                        // later, that is 250 ms after the drawer close is requested.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                item.actionStart();
                            }
                        }, NAVDRAWER_LAUNCH_DELAY);
                    }
                }
            });
        }
    }
}
