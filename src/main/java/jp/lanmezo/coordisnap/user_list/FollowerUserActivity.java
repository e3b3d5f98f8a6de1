/*
 * Shows the users who follow a given user. The UserInfo is passed as JSON in the intent extras and
 * parsed at the start of onCreate. Its user name fills the toolbar title, and its user id is
 * returned by getUserId_2, which FollowerListFragment calls on each page request.
 */
package jp.lanmezo.coordisnap.user_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

/***
 * Activity: 指定ユーザーをフォローしているユーザー一覧を表示します。 (フォロワー -> 一覧)
 */
public class FollowerUserActivity extends AppCompatActivity implements AbstractFollowsListFragment.FollowsListFragmentListener {

    public static void startActivity(Activity activity, UserInfo userInfo) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_KEY_USER_INFO, GsonUtil.toJSON(userInfo));
        Intent intent = new Intent(activity, FollowerUserActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static final String EXTRA_KEY_USER_INFO = "EXTRA_KEY_USER_INFO";
    public static final String FOLLOWER_USER = "follower_user";
    /**
     * This is parsed again from the intent on every onCreate, so it is there after the activity is
     * recreated.
     */
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        userInfo = GsonUtil.fromJSON(getIntent().getStringExtra(EXTRA_KEY_USER_INFO), UserInfo.class);

        if (userInfo == null) {
            GLog.e("Lifecycle", "Lifecycle", new Exception("No model instances since fragment is recycled."));
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_frame);
        ToolbarInitializeHelper.initialize(this, getString(R.string.follower_list, userInfo.user.userName));


        // The list fragment is added only when the tag is not found, because after recreation the
        // fragment manager restores the earlier one.
        if (getSupportFragmentManager().findFragmentByTag(FOLLOWER_USER) == null) {
            Fragment fragment = new FollowerListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, FOLLOWER_USER).commit();
        }
    }

    @Override
    public long getUserId_2() {
        return userInfo.user.userId;
    }


}
