/*
 * Shows a user's profile page: it inflates the layout, hides it until a UserInfo is available
 * (fetching it by user id when only a User was given), then load() fills the header, counts, link
 * and introduction, reports an app-index view and fetches recent coordinate thumbnails. On the
 * logged-in user's own page, the icon, name and edit button open profile editing; on other pages,
 * tapping the icon opens the large thumbnail in a photo viewer. Before editing or upgrading
 * starts, a local broadcast receiver is registered. When the edit-finished broadcast arrives, it
 * may show a share dialog, then refetches the login user, reloads the page and unregisters itself.
 */
package jp.lanmezo.coordisnap.fragment.user;

import retrofit.RetrofitError;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.DecimalFormat;
import java.util.List;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.user.ProfileEditActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.list.FollowUserFragment;
import jp.lanmezo.coordisnap.fragment.list.FollowerUserFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.MyPageShare;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;
import jp.lanmezo.coordisnap.view.WatchButton;

import org.apache.commons.lang3.StringUtils;

/**
 * ユーザページ
 */
@SuppressLint("ValidFragment")
public final class UserFragment extends BaseFragment {
	/**
	 * Request code passed to the signup screen when the watch button is pressed while logged out.
	 */
	public static final int REQUEST_CODE_LOGIN = 0;
	/**
	 * Request code shared by profile editing and ID registration, so both return under the same
	 * code.
	 */
	public static final int REQUEST_CODE_EDIT_PROFILE = 808;
	/**
	 * Action of the local broadcast that mMessageReceiver is registered for when editing or
	 * upgrading starts.
	 */
	public static final String PROFILE_EDIT_FINISH_BROADCAST = "profile_edit_finish_broadcast";
	
	private WatchButton watchButton;
	private ImageView icon;
	private TextView nameView;
	private View urlView;
	private TextURLView introductionFullView;
	private View rootView;
	private LinearLayout recentCoordinateLayout;
    public ProfileSlidingTabFragment profileSlidingTabFragment;
	
	/**
	 * Stays null until the UserInfo constructor sets it or the fetch in onCreateContentView
	 * completes; load(), isLoginUser() and several click handlers check it before use.
	 */
	private UserInfo userInfo = null;
	/**
	 * Null only after the no-argument constructor, in which case onCreateContentView returns the
	 * bare layout.
	 */
	private User user = null;
	/**
	 * Four slots filled from the ids recentCoord0 to recentCoord3; setRecentCoordinates never
	 * loads more images than this.
	 */
	private ImageView []recentCoordinateImages = new ImageView[4];
	
    // AppIndex用
	private GoogleApiClient googleApiClient;
    /**
     * Non-null only between setAppIndex and onStop, where it signals that a view must be ended and
     * the client disconnected.
     */
    private Uri appIndexUri;

	/**
	 * Create user fragment with user instance.
	 * 
	 * @param user
	 *            User object to be displayed.
	 */
	public UserFragment(User user) {
		this.user = user;
		// A null user is rejected at construction, so a fragment built this way never takes the
		// recycled path in onCreateContentView.
		if (user == null)
			throw new UnsupportedOperationException(
					"Please set model instance in constructor.");
	}

    public UserFragment(UserInfo userInfo) {
        this.userInfo = userInfo;
        // The page needs the nested user as well; a UserInfo without one is rejected by the check
        // below.
        this.user = userInfo.user;
        if (user == null)
            throw new UnsupportedOperationException(
                    "Please set model instance in constructor.");
    }

    /**
     * Leaves user null, so onCreateContentView only logs a warning and shows the empty layout.
     */
    public UserFragment() {
        this.user = null;
    }
    
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.user, null);

		// Without a model no view fields are looked up, and load() is never reached.
		if (user == null) {
			GLog.w("Lifecycle", "Lifecycle", new Exception(
					"No model instances since fragment is recycled."));
			return rootView; // Fragmentが回収されている。再描画の必要なし。
		}

		icon = (ImageView) rootView.findViewById(R.id.thumbnail);

		nameView = (TextView) rootView.findViewById(R.id.name);

		// リンク
		urlView = rootView.findViewById(R.id.urlView);
        
        // A badge resource id of 0 means no badge, so the badge image keeps its visibility from
        // the layout.
        if(user.getBadgeResourceId() != 0){
            ImageView typeBadge = (ImageView) rootView.findViewById(R.id.badgeImage);
            typeBadge.setVisibility(View.VISIBLE);
            typeBadge.setImageResource(user.getBadgeResourceId());
        }
        
        // 自己紹介
        introductionFullView = (TextURLView) rootView.findViewById(R.id.introduction_full);
		
        // isLoginUser() returns false while userInfo is null, so a fragment built from a User
        // alone always takes the guest branch here, even on the logged-in user's own page.
        if (isLoginUser()) {
        	// マイアカウント
            Dimmer.setDimmer(icon, openProfileEdit);
            nameView.setOnClickListener(openProfileEdit);
        } // ゲストの場合、写真を拡大表示する
        else {
            Dimmer.setDimmer(icon, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While userInfo is still being fetched, taps on the icon do nothing.
                    if (userInfo != null){
                        // 写真画面へ遷移
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        intent.putExtra("url", userInfo.user.large_thumbnail);
                        startActivity(intent);
                    }
                }
            });
        }
        
        // 最新のコーデ画像
        recentCoordinateLayout = (LinearLayout) rootView.findViewById(R.id.recentCoordiImages);
        Resources res = getActivity().getResources();
        String pkgName = getActivity().getPackageName();
        // Finds each slot by building the id name from the index, e.g. index 2 looks up
        // "recentCoord2" in this package.
        for (int i = 0; i < recentCoordinateImages.length; i++){
        	recentCoordinateImages[i] = (ImageView) rootView.findViewById(res.getIdentifier("recentCoord" + i, "id", pkgName));
        }

        // プロフィール情報非表示
		rootView.setVisibility(View.INVISIBLE);

        if (userInfo == null) {
			// uInfo is stored even when e is set; if it is null, load() does nothing and the page
			// shows its empty views. The activity check stops work on a detached fragment, which
			// then stays hidden.
			UserInfo.fetchById(user.userId, new UserInfo.OnFetchCompleteListener() {
				public void onComplete(RetrofitError e, UserInfo uInfo) {
					if (getActivity() == null) {
						return;
					}
					rootView.setVisibility(View.VISIBLE);
					userInfo = uInfo;
					load();
				}
			});
		} else {
			rootView.setVisibility(View.VISIBLE);
			load();
		}

		return rootView;
	}

    private void setAppIndex(){
        if (userInfo != null) {
            // AppIndex用
            googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.APP_INDEX_API).build();
            googleApiClient.connect();
            // Deep-link URI built from the package name and the user id, e.g. user id 42 gives a
            // URI ending in /coordisnap/profile?user_id=42.
            appIndexUri = Uri.parse("android-app://" + getActivity().getPackageName() + "/coordisnap/profile?user_id=" + userInfo.user.userId);
            // A null or empty web URL is passed to the index call as null.
            Uri webUrl = StringUtils.isNotEmpty(userInfo.webUrl) ? Uri.parse(userInfo.webUrl) : null;
            // The title is the user name followed by a fixed suffix string.
            String titile = userInfo.user.userName + "\u3055\u3093\u306e\u30d7\u30ed\u30d5 by CoordiSnap";
            GLog.d("AppIndex", "start: " + appIndexUri.toString());
            AppIndex.AppIndexApi.view(googleApiClient, getActivity(), appIndexUri, titile, webUrl, null);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Receiver削除
		removeLocalBroadcastReceiver();
	}

    @Override
    public void onStop() {
        // AppIndex用
        if(appIndexUri != null) {
            GLog.d("AppIndex", "stop: " + appIndexUri.toString());
            AppIndex.AppIndexApi.viewEnd(googleApiClient, getActivity(), appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }

        super.onStop();
    }

	@Override
	protected void removeListenersAndAdapters(View contentView) {
		ListenerRemover.removeOnClickListenersAndAdapters(contentView);
	}

	/**
	 * Called on first display and again after each successful refetch, so every step reapplies its
	 * state; setAppIndex builds and connects a new client each time.
	 */
	private void load() {
        if (userInfo != null) {
            initViews();
            populateUserInfo();

            setAppIndex();

            fetchRecentCoords();
        }
	}

	private void initViews() {
		watchButton = (WatchButton) rootView.findViewById(R.id.watch);
		watchButton.setUser(userInfo);
		watchButton.setOnNotLogedInListener(new WatchButton.OnNotLogedInListener() {
			@Override
			public void onNotLogedIn() {
				// The signup result is delivered back to this fragment under REQUEST_CODE_LOGIN.
				SignupActivity.startSignupActivity(
						UserFragment.this, REQUEST_CODE_LOGIN);
			}
		});

        setViewUserInfo(R.id.prefecture, userInfo.user.prefecture, "");
        String height = "";
        // A height of 0 counts as unknown; the empty string makes setViewUserInfo hide the row, so
        // "0cm" is never shown.
        if(userInfo.user.height != 0) {
            height = Integer.toString(userInfo.user.height);
        }
        setViewUserInfo(R.id.height, height, "cm");
        setViewUserInfo(R.id.gender, userInfo.user.getGender(), "");

        /* ボタン */
		populateWatchCountCell(R.id.followeesCountView,
				R.string.followees_count_label, userInfo.count.followee);
		populateWatchCountCell(R.id.followersCountView,
				R.string.followers_count_label, userInfo.count.follower);
		populateWatchCountCell(R.id.codeCountView,
				R.string.code, userInfo.count.coordinate);
		// Today's count is passed as 0, so these cells never show the "(+n)" suffix.
		populateCountCell(R.id.goodCountView,
				R.string.good, userInfo.count.good, 0);
		populateCountCell(R.id.viewCountView,
				R.string.views, userInfo.count.view, 0);

        final View countView = rootView.findViewById(R.id.countView);
        final View upgradeView = rootView.findViewById(R.id.userUpgrade);
        // A logged-in ROM user sees an upgrade prompt in place of the count row; every other case
        // shows the counts.
        if(isLoginUser() && userInfo.user.isRomUser()){
            countView.setVisibility(View.GONE);
            upgradeView.setVisibility(View.VISIBLE);

            Button upgradeBtn = (Button) upgradeView.findViewById(R.id.upgradeBtn);
            upgradeBtn.setOnClickListener(openUpgrade);
        }else{
            countView.setVisibility(View.VISIBLE);
            upgradeView.setVisibility(View.GONE);
        }

        // 押下時の見た目用の背景
        final TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the tapped area gives press feedback.
        rootView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        if (isLoginUser()) {
	    	// プロフィール編集を開く
        	Button editButton = (Button) rootView.findViewById(R.id.editBtn);
        	editButton.setVisibility(View.VISIBLE);
        	editButton.setOnClickListener(openProfileEdit);
        }
        
        // The recent coordinates row becomes clickable only when the user has at least one
        // coordinate.
        if(userInfo.count.coordinate > 0) {
        	TextView moreCoordi = (TextView) rootView.findViewById(R.id.view_more);
        	moreCoordi.setText(getString(R.string.view_more_coords, user.userName));
        	LinearLayout recentCoordi = (LinearLayout) rootView.findViewById(R.id.recentCoordsView);
            recentCoordi.setBackgroundResource(outValue.resourceId);
            recentCoordi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // profileSlidingTabFragment is a public field assigned elsewhere; while it is
                    // null the tap does nothing.
                    if (profileSlidingTabFragment != null){
                        profileSlidingTabFragment.setCurrentItem(ProfileSlidingTabFragment.CurrentGrid.COORDINATE);
                    }
                }
            });
		}
	}

	private void populateUserInfo() {
		// 未ロードの時は処理しない
        if (userInfo != null) {
		    ImageLoader.loadImage(getActivity().getApplicationContext(), icon, userInfo.profile_thumbnail);
			nameView.setText(userInfo.user.userName);

			// 自己紹介分
			String introduction = userInfo.user.introduction;
            // Only the owner sees the default prompt text in place of an empty introduction; other
            // viewers get the empty text.
            if (isLoginUser() && StringUtils.isEmpty(introduction)) {
                introduction = getString(R.string.user_defalut_introduction);
            }
			
			// ユーザーリンクの表示
			if (userInfo.url.length() > 0) {
				final String original = userInfo.url;
				urlView.setVisibility(View.VISIBLE);
				urlView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (original != null && original.length() > 0) {
							// Opens the link through a redirect page formatted from
							// Constants.PAGE_URL_USER_URL_WITH_REDIRECT with the user id and the
							// URL-encoded original link.
							String url = String.format(
									Constants.PAGE_URL_USER_URL_WITH_REDIRECT,
									userInfo.user.userId, Uri.encode(original));
							Uri uri = Uri.parse(url);
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					}
				});
				TextView url = (TextView) urlView.findViewById(R.id.url);
				// Tags are removed with a non-greedy pattern before the text is wrapped for
				// underlining, e.g. "<b>site</b>" becomes "site".
				url.setText(Html.fromHtml("<u>" + original.replaceAll("<.+?>", "") + "</>"));
			} else {
				urlView.setVisibility(View.GONE);
			}

            // ヘッダー画像
            if(userInfo.user.header != null){
                // A header with an empty URL leaves the header image at its layout visibility.
                if(userInfo.user.header.url.length() != 0) {
                    ImageView headerImage = (ImageView) rootView.findViewById(R.id.header_image);
                    headerImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(getActivity().getApplicationContext(), headerImage, userInfo.user.header.url);
                }
            }

			// 自己紹介の表示
			introductionFullView.setTextWithId(introduction, userInfo.user.userId);
		}
	}

	/**
	 * Sets the label and a comma-grouped count, e.g. 1234567 shows as "1,234,567". The click
	 * action is chosen by cell id: followees and followers push a list fragment, and any other
	 * cell switches to the coordinate tab.
	 */
	private View populateWatchCountCell(int viewResId, int labelResId,
			int count) {
		View cell = rootView.findViewById(viewResId);

		TextView label = (TextView) cell.findViewById(R.id.watchCountLabel);
		label.setText(labelResId);

		TextView num = (TextView) cell.findViewById(R.id.watchCount);
		DecimalFormat formatter = new DecimalFormat("#,###");
		num.setText(formatter.format(count));

		// 押下時の見た目用の背景
		final TypedValue outValue = new TypedValue();
		rootView.getContext().getTheme()
				.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		cell.setBackgroundResource(outValue.resourceId);
		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewResId == R.id.followeesCountView) { // フォロー
					getFragmentStack().push(new FollowUserFragment(userInfo));
				} else if (viewResId == R.id.followersCountView) { // フォロワー
					getFragmentStack().push(new FollowerUserFragment(userInfo));
				} else if (user != null) {
					if (profileSlidingTabFragment != null){
                        profileSlidingTabFragment.setCurrentItem(ProfileSlidingTabFragment.CurrentGrid.COORDINATE);
                    }
                }
			}
		});

		return cell;
	}

    /**
     * Appends endString to non-empty info, e.g. "170" and "cm" give "170cm"; null or empty info
     * hides the text and clears it.
     */
    private View setViewUserInfo(int viewResId, String info, String endString) {
        View cell = rootView.findViewById(viewResId);
        TextView label = (TextView) cell.findViewById(R.id.user_info_text);
        if (StringUtils.isNotEmpty(info)) {
            label.setVisibility(View.VISIBLE);
            if(endString != null){
                info += endString;
            }
            label.setText(info);
        } else
        {
            label.setVisibility(View.GONE);
            label.setText("");
        }

        return cell;
    }

	@SuppressWarnings("unused")
    private View populateCountCell(int viewResId, int labelResId, int count, int todaysCount) {
		View cell = rootView.findViewById(viewResId);

		TextView countLabel = (TextView) cell
				.findViewById(R.id.countCellLabel);
		countLabel.setText(labelResId);

		TextView num = (TextView) cell
				.findViewById(R.id.countCellNum);
		DecimalFormat formatter = new DecimalFormat("#,###");

		if (todaysCount > 0)
			num.setText(String.format("%s(+%s)",
					formatter.format(count), formatter.format(todaysCount)));
		else
			num.setText(String.format("%s", formatter.format(count)));

		return cell;
	}

    /** プロフィール編集 */
	private final OnClickListener openProfileEdit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Registers the receiver before starting the editor so the finish broadcast reaches
			// this page; the receiver unregisters itself after handling one broadcast.
			if (isLoginUser()) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                        new IntentFilter(PROFILE_EDIT_FINISH_BROADCAST));
				ProfileEditActivity.startProfileEditActivity(userInfo,
						UserFragment.this, REQUEST_CODE_EDIT_PROFILE);
			}
		}
	};

    /** 正会員にアップグレード */
    private final OnClickListener openUpgrade = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only ROM users get the ID registration screen; it reuses the edit request code and
            // the same finish broadcast.
            if (user.isRomUser()) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                        new IntentFilter(PROFILE_EDIT_FINISH_BROADCAST));
                IdRegisterActivity.startIdRegisterActivity(UserFragment.this, REQUEST_CODE_EDIT_PROFILE);
            }
        }
    };

    // Receives the profile edit finish broadcast and reloads the user info.
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

            // When the broadcast carries share JSON, it is parsed and a share dialog is added;
            // commitAllowingStateLoss lets the commit proceed even after the fragment manager has
            // saved its state.
            if (intent != null && intent.hasExtra("MYPAGE_SHARE")) {
                String myPageShareJson = intent.getStringExtra("MYPAGE_SHARE");
                if (StringUtils.isNotEmpty(myPageShareJson)) {
                    MyPageShare myPageShare = GsonUtil.fromJSON(myPageShareJson, MyPageShare.class);
                    MyPageShareDialogFragment dialog = new MyPageShareDialogFragment(myPageShare);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(dialog, null);
                    ft.commitAllowingStateLoss();
                }
            }

			// The page stays hidden until LoginUser.fetch completes. If the fetch reports an error,
			// the previously loaded info is shown again.
			rootView.setVisibility(View.INVISIBLE);
			// 表示し直す為にuserInfoの読み込み
			LoginUser.fetch(new LoginUser.OnCompleteListener() {
				@Override
				public void onComplete(RetrofitError error) {
					rootView.setVisibility(View.VISIBLE);
					if (error == null) {
						userInfo = LoginUser.getUserInfo();
						user = userInfo.user;
						load();
					}
				}
			});
			// Unregistered as soon as the fetch starts, so each registration handles one
			// broadcast.
			removeLocalBroadcastReceiver();
		}
	};

	private boolean isLoginUser() {
		// Returns false until userInfo is loaded, whatever the constructor received.
		return (userInfo == null) ? false : LoginUser.isLoginUser(userInfo.user.userId);
	}

	private void fetchRecentCoords(){

        // The activity check stops image loading after the fragment is detached; on error the
        // recent images are left as they were.
        userInfo.fetchRecentCoords(new UserInfo.OnCompleteListener() {
            @Override
            public void onComplete(Throwable error) {
                if (error == null && getActivity() != null) {
                    setRecentCoordinates();
                }
            }
        });
    }

	private void setRecentCoordinates(){

        List<String> recentCoordiUrls = userInfo.getRecentCoords();
        int recentCoordiUrlsSize = recentCoordiUrls.size();

        // Loads at most four images and ignores extra URLs; with none, both the section and the
        // more button are hidden.
        if (recentCoordiUrlsSize > 0){
            recentCoordinateLayout.setVisibility(View.VISIBLE);
            for(int i = 0; i < recentCoordiUrlsSize && i < recentCoordinateImages.length ; i++){
                String url = recentCoordiUrls.get(i);
                ImageLoader.loadImage(getActivity(), recentCoordinateImages[i], url);
            }
        } else {
            recentCoordinateLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.more_button).setVisibility(View.GONE);
        }
	}

	public void removeLocalBroadcastReceiver() {
		// Receiver削除
		if (getActivity() != null && mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		}
	}

}
