/*
 * Shows one user's profile page inside UserActivity. The user arrives as JSON in the fragment
 * arguments, is parsed in onCreateView and drawn at once by setView. reloadUserInfo then fetches a
 * fresh copy, through LoginUser for the signed-in user or by id for anyone else, and fetchComplete
 * stores it and calls setView again. setView fills every profile widget and wires click handlers
 * back to the host activity. When the user has coordinates, it also queues a request for up to
 * four recent thumbnails. Most handlers read the userInfo field when tapped, so they act on the
 * latest fetched copy.
 */
package jp.lanmezo.coordisnap.user;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.user_list.FollowUserActivity;
import jp.lanmezo.coordisnap.user_list.FollowerUserActivity;
import jp.lanmezo.coordisnap.util.FirebaseUtil;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.FollowButton;
import jp.lanmezo.coordisnap.view.TextURLView;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserInformationFragment extends Fragment {

    /**
     * Bundle key for the user. Despite its text, the value stored under it is the whole UserInfo
     * serialized to JSON, not just an id.
     */
    private static final String USER_INFORMATION = "user_id_param";

    /**
     * The user being shown. Each successful fetch replaces it as a whole object, and setView
     * redraws every widget from it.
     */
    private UserInfo userInfo;

    /**
     * Inflated once per onCreateView. setView and its helpers find every child view through it.
     */
    private View rootView;
    private UserActivity activity;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Shared by the avatar, the name and the edit button on the user's own page. It relies on
     * activity having been set in onAttach.
     */
    private final View.OnClickListener openProfileEdit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.openProfileEdit();
        }
    };

    /**
     * Putting the user in the arguments Bundle as JSON lets it be restored when the system
     * recreates the fragment; onCreateView does the reverse parse.
     */
    public static UserInformationFragment newInstance(UserInfo userInfo) {
        UserInformationFragment fragment = new UserInformationFragment();
        Bundle args = new Bundle();
        args.putString(USER_INFORMATION, GsonUtil.toJSON(userInfo));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a UserActivity. openProfileEdit,
        // movePage, startRegister and startSignApActivity are all called on this reference.
        activity = (UserActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_information_fragment, null);

        // When the argument is missing, the default "" skips all setup, leaving userInfo and
        // refreshLayout null. reloadUserInfo and fetchComplete need both of them set.
        String userInfoString = getArguments().getString(USER_INFORMATION, "");

        if (StringUtils.isNotEmpty(userInfoString)) {
            userInfo = GsonUtil.fromJSON(userInfoString, UserInfo.class);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
            refreshLayout.setColorSchemeResources(R.color.accent);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloadUserInfo();
                }
            });
            // Drawing the cached argument data first keeps the page from being blank while
            // reloadUserInfo waits for the server; the response then redraws it.
            setView();
            reloadUserInfo();
        }

        return rootView;
    }

    /**
     * For the signed-in user, this refreshes the shared LoginUser state and reads it back, so the
     * session copy and this page stay in step. Any other user is fetched by id. Both paths end in
     * fetchComplete, and userInfo must already be non-null.
     */
    public void reloadUserInfo() {
        if (LoginUser.getUserInfo() != null && LoginUser.isLoginUser(userInfo.user.userId)) {
            LoginUser.fetch(new LoginUser.OnCompleteListener() {
                @Override
                public void onComplete(RetrofitError error) {
                    fetchComplete(LoginUser.getUserInfo(), error);
                }
            });
        } else {

            UserInfo.fetchById(userInfo.user.userId, new UserInfo.OnFetchCompleteListener() {
                @Override
                public void onComplete(RetrofitError error, UserInfo user) {
                    fetchComplete(user, error);
                }
            });
        }
    }

    /**
     * The spinner is stopped first, so it clears on success and failure alike. A toast appears
     * only for errors with no HTTP response, and only while attached; HTTP error responses and a
     * null user with no error leave the old data shown.
     */
    public void fetchComplete(UserInfo userInfo, RetrofitError error) {
        refreshLayout.setRefreshing(false);
        if (error == null && userInfo != null) {
            this.userInfo = userInfo;
            setView();
        } else if (error != null && error.getResponse() == null && getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.api_error_body), Toast.LENGTH_LONG).show();
        }
    }

    private void setView() {
        // Fetch callbacks can return after the view or activity is gone, so drawing stops early in
        // that case.
        if (rootView == null || userInfo == null || getActivity() == null) return;
        ImageView typeBadge = (ImageView) rootView.findViewById(R.id.badgeImage);
        TextView typeText = (TextView) rootView.findViewById(R.id.special_user_type);

        // A badge resource id of 0 means no badge, and then the icon and its caption are hidden
        // together.
        if (userInfo.user.getBadgeResourceId() != 0) {
            typeBadge.setVisibility(View.VISIBLE);
            typeText.setVisibility(View.VISIBLE);

            typeBadge.setImageResource(userInfo.user.getBadgeResourceId());
            typeText.setText(userInfo.user.getBadgeResourceInfoText(getContext()));

        } else {
            typeBadge.setVisibility(View.GONE);
            typeText.setVisibility(View.GONE);
        }

        final ImageView icon = (ImageView) rootView.findViewById(R.id.thumbnail);
        TextView nameView = (TextView) rootView.findViewById(R.id.name);
        FollowButton followButton = (FollowButton) rootView.findViewById(R.id.watch);
        TextURLView introductionFullView = (TextURLView) rootView.findViewById(R.id.introduction_full);

        LinearLayout linkLayout = (LinearLayout) rootView.findViewById(R.id.link_layout);
        TextView url = (TextView) rootView.findViewById(R.id.url);

        // The message button needs three things: the profile belongs to someone else, the app
        // locale is Vietnamese, and the user has isDisplayMessage set.
        if (!LoginUser.isLoginUser(userInfo.user.userId) && CustomLocale.isVietnamese()
                && userInfo.user != null && userInfo.user.isDisplayMessage) {
            final LinearLayout gotoMessageLayout = (LinearLayout) rootView.findViewById(R.id.send_message_layout);
            final Button gotoMessageButton = (Button) rootView.findViewById(R.id.send_message_button);
            gotoMessageLayout.setVisibility(View.VISIBLE);
            gotoMessageButton.setText(String.format(activity.getString(R.string.send_message_btn), userInfo.user.userName));
            gotoMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        GAHelper.sendEvent("Message", "Go to chat from UserPage");
                        // FirebaseUtil.checkIfUserExits is called with the user's id and user
                        // object before the chat screen starts. An ActivityNotFoundException from
                        // either call is swallowed.
                        FirebaseUtil.checkIfUserExits(userInfo.user.userId, userInfo.user);
                        ChatActivity.startActivityWithBundle(activity, userInfo.user, userInfo.user.userId, null);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            });
        }

        ImageLoader.loadImage(activity, icon, userInfo.user.large_thumbnail);

        nameView.setText(userInfo.user.userName);

        String introduction;
        introduction = userInfo.user.introduction;
        // Only on the user's own page does an empty introduction get the default prompt text;
        // other users' empty introductions stay empty.
        if (isMyPage()) {
            if (StringUtils.isEmpty(introduction)) {
                introduction = getString(R.string.user_defalut_introduction);
            }
        }

        // The link row shows only for a non-empty url. userInfo.url must not be null here.
        if (userInfo.url.length() > 0) {
            final String original = userInfo.url;
            linkLayout.setVisibility(View.VISIBLE);
            ViewUtils.addRippleEffectView(url);
            url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (original == null || original.length() <= 0) {
                        return;
                    }
                    String link = String.format(Constants.PAGE_URL_USER_URL_WITH_REDIRECT, userInfo.user.userId, Uri.encode(original));
                    Uri uri = Uri.parse(link);
                    Intent web = new Intent(Intent.ACTION_VIEW, uri);
                    GAHelper.sendUrlInDescriptionToGA(web, "プロフ");
                    startActivity(web);
                }
            });
            // Every non-greedy <...> run is removed before display, so "<b>x</b>y" shows as "xy".
            // The text is then wrapped in underline markup for Html.fromHtml.
            url.setText(Html.fromHtml("<u>" + original.replaceAll("<.+?>", "") + "</>"));

        } else {
            linkLayout.setVisibility(View.GONE);
        }
        // The header image is made visible only when the user has a header with a non-empty url.
        if (userInfo.user.header != null && userInfo.user.header.url.length() != 0) {
            ImageView headerImage = (ImageView) rootView.findViewById(R.id.header_image);
            headerImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(activity, headerImage, userInfo.user.header.url);
        }
        introductionFullView.setTextWithId(introduction, userInfo.user.userId);

        // On the user's own page, the avatar and name open the profile editor. For other users,
        // the avatar opens the full-size photo viewer and passes the icon view along for the
        // transition.
        if (isMyPage()) {
            Dimmer.setDimmer(icon, openProfileEdit);
            nameView.setOnClickListener(openProfileEdit);
        } else {
            Dimmer.setDimmer(icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userInfo != null) {
                        PhotoViewActivity.startActivity(activity, userInfo.user.large_thumbnail, userInfo.profile_thumbnail, icon);
                    }
                }
            });
        }

        // The FollowButton gets the user and a source label. A tap while signed out sends the host
        // activity to sign-in.
        followButton.setUser(userInfo, "UserDetail");
        followButton.setOnNotLogedInListener(new FollowButton.OnNotLogedInListener() {
            @Override
            public void onNotLogedIn() {
                activity.startSignApActivity();
            }
        });

        setViewUserInfo(rootView, R.id.prefecture, userInfo.user.prefecture, "");
        // A height of 0 counts as unknown and becomes "", which setViewUserInfo hides; a height of
        // 170 shows as "170cm".
        String height = userInfo.user.height != 0 ? Integer.toString(userInfo.user.height) : "";
        setViewUserInfo(rootView, R.id.height, height, "cm");
        setViewUserInfo(rootView, R.id.gender, userInfo.user.getGender(), "");

        populateWatchCountCell(rootView, R.id.followeesCountView, R.string.followees_count_label,
                userInfo.count.followee);
        populateWatchCountCell(rootView, R.id.followersCountView, R.string.followers_count_label,
                userInfo.count.follower);
        populateWatchCountCell(rootView, R.id.codeCountView, R.string.code,
                userInfo.count.coordinate);

        TextView goodTextView = (TextView) rootView.findViewById(R.id.good);
        goodTextView.setText(TextUtils.getFormat3SeparatorComma(userInfo.count.good));

        TextView viewTextView = (TextView) rootView.findViewById(R.id.views);
        viewTextView.setText(TextUtils.getFormat3SeparatorComma(userInfo.count.view));

        // The edit button and the upgrade prompt for isRomUser accounts are set up only on the
        // user's own page.
        if (isMyPage()) {
            Button editButton = (Button) rootView.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(openProfileEdit);

            if (userInfo.user.isRomUser()) {
                setRegisterLayout(rootView);
            }

        }
        final LinearLayout recentImageLayout = (LinearLayout) rootView.findViewById(R.id.recent_image_layout);

        // Thumbnails are requested only when the user has at least one coordinate. post() runs the
        // request on a later pass of the main thread's message loop rather than inside setView.
        if (userInfo.count.coordinate > 0) {
            recentImageLayout.setVisibility(View.VISIBLE);
            recentImageLayout.post(new Runnable() {
                @Override
                public void run() {
                    fetchRecentCoordinate(recentImageLayout);
                }
            });
            recentImageLayout.setOnClickListener(moreImageListener);
            recentImageLayout.findViewById(R.id.more_image).setOnClickListener(moreImageListener);
        } else {
            recentImageLayout.setVisibility(View.GONE);
        }
    }

    private void setRegisterLayout(View rootView) {
        rootView.findViewById(R.id.registerLayout).setVisibility(View.VISIBLE);
        Button upgradeBtn = (Button) rootView.findViewById(R.id.upgrade_button);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startRegister();
            }
        });
    }

    /**
     * Shows info followed by endString, or info alone when endString is null. A null or empty info
     * hides the row and clears its text, so a row emptied by a later fetch does not keep old text.
     */
    private void setViewUserInfo(View rootView, int viewResId, String info, String endString) {
        TextView label = (TextView) rootView.findViewById(viewResId);
        if (StringUtils.isNotEmpty(info)) {
            label.setVisibility(View.VISIBLE);
            label.setText(endString != null ? info + endString : info);
        } else {
            label.setVisibility(View.GONE);
            label.setText("");
        }
    }

    /**
     * Writes the count with thousands grouping, then a space and the label, so 12345 becomes
     * "12,345 " followed by the label text.
     */
    private void populateCountCell(View rootView, int viewResId, int labelResId, int count) {
        TextView textView = (TextView) rootView.findViewById(viewResId);
        DecimalFormat formatter = new DecimalFormat("#,###");
        textView.setText(String.format("%s %s", formatter.format(count), getString(labelResId)));
    }

    /**
     * Fills a count cell's label and grouped number, e.g. 1200 becomes "1,200". A tap is routed by
     * viewResId, and the count is read from userInfo when tapped. A zero count makes the tap do
     * nothing.
     */
    private void populateWatchCountCell(View rootView, final int viewResId, int labelResId, int count) {
        View cell = rootView.findViewById(viewResId);
        TextView label = (TextView) cell.findViewById(R.id.watchCountLabel);
        label.setText(labelResId);
        TextView num = (TextView) cell.findViewById(R.id.watchCount);
        DecimalFormat formatter = new DecimalFormat("#,###");
        num.setText(formatter.format(count));

        ViewUtils.addRippleEffectView(cell);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewResId == R.id.followeesCountView && userInfo.count.followee != 0) {
                    FollowUserActivity.startActivity(activity, userInfo);
                } else if (viewResId == R.id.followersCountView && userInfo.count.follower != 0) {
                    FollowerUserActivity.startActivity(activity, userInfo);
                } else if (viewResId == R.id.codeCountView && userInfo.count.coordinate != 0) {
                    moreImageListener.onClick(v);
                }
            }
        });
    }

    /**
     * The most recent images requested and shown. It must not exceed the number of recentCoordN
     * views in the layout.
     */
    private static final int RECENT_IMAGE_NUMBER = 4;

    private boolean isMyPage() {
        // Returns false while no user is loaded; otherwise it checks whether the shown user is the
        // signed-in one.
        return userInfo == null ? false : LoginUser.isLoginUser(userInfo.user.userId);
    }

    /**
     * Asks for up to RECENT_IMAGE_NUMBER of the user's coordinates with a null offset. On failure
     * the whole row is hidden.
     */
    private void fetchRecentCoordinate(@NonNull final LinearLayout recentImagesLayout) {
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .listUser(userInfo.user.userId, RECENT_IMAGE_NUMBER, null, new ApiCallback<CoordinateResultWithOffset>() {
                    @Override
                    public void success(CoordinateResultWithOffset coordinateResultWithOffset, Response response) {
                        setRecentCoordinate(recentImagesLayout, coordinateResultWithOffset.coordinates);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        recentImagesLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The response may arrive after the fragment has detached, and a null context ends the call
     * before any resource lookup.
     */
    private void setRecentCoordinate(LinearLayout recentImagesLayout, List<Coordinate> coordinates) {
        if (getContext() == null) return;
        Resources resources = getResources();
        ImageView image;
        String pkgName = getContext().getPackageName();

        // image views are named recentCoord0, recentCoord1, ... in the layout
        for (int i = 0; i < coordinates.size() && i < RECENT_IMAGE_NUMBER; i++) {
            // Each ImageView is looked up by name at run time. With 2 results, recentCoord0 and
            // recentCoord1 are filled and recentCoord2 and recentCoord3 are left as they were.
            image = (ImageView) recentImagesLayout.findViewById(resources.getIdentifier("recentCoord" + i, "id", pkgName));
            ImageLoader.loadImage(activity, image, coordinates.get(i).thumbnail.middle.url);
            Dimmer.setDimmer(image, moreImageListener);
        }
    }

    /**
     * Switches the host activity to its coordinate page. The recent-images row, its more button,
     * each thumbnail and the coordinate count cell all use this handler.
     */
    private View.OnClickListener moreImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.movePage(UserActivity.Page.COORDINATE);
        }
    };
}
