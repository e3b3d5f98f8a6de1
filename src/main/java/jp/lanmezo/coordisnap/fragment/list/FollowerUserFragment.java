/*
 * Shows the followers of a given user by supplying the request path, list type and action bar
 * title to UserCountListFragment. The UserInfo given to the constructor is held in a field and
 * serialized to JSON in the arguments. After re-creation through the no-argument constructor,
 * onCreateContentView can then restore it before the superclass builds the content; getUrl and
 * onResume both read that field.
 */
package jp.lanmezo.coordisnap.fragment.list;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

/**
 * フォロワーユーザーリスト.
 *
 */
@SuppressLint("ValidFragment")
public class FollowerUserFragment extends UserCountListFragment {

    /**
     * Argument key for the JSON form of userInfo; the same key is read back in
     * onCreateContentView.
     */
    private static final String USER_INFO = "USER_INFO";

    private UserInfo userInfo;

    /**
     * Constructor with no arguments, which the framework uses to re-create the fragment. It leaves
     * userInfo null until onCreateContentView reads it back from the arguments.
     */
    public FollowerUserFragment() {
        super();
    }

    public FollowerUserFragment(UserInfo userInfo) {
        super();
        this.userInfo = userInfo;

        if (userInfo == null) {
            throw new UnsupportedOperationException("Please set model instance in constructor.");
        }

        // The arguments are set here because the framework keeps them when it re-creates the
        // fragment, while the userInfo field is not kept.
        Bundle args = new Bundle();
        args.putString(USER_INFO, GsonUtil.toJSON(userInfo));
        setArguments(args);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // In the re-created case userInfo is null: it is logged and read back from the arguments.
        if (this.userInfo == null) {
            GLog.e("Lifecycle", "Lifecycle", new Exception("No model instances since fragment is recycled."));
            userInfo = GsonUtil.fromJSON(getArguments().getString(USER_INFO), UserInfo.class);
        }

        return super.onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrl() {
        // For userId 7 this yields "/user/follower/7".
        return "/user/follower/" + userInfo.user.userId;
    }

    @Override
    protected ListType getListType() {
        return ListType.FOLLOWER_USER;
    }

    @Override
    protected View getThankYouRow() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.setTitle(this, getString(R.string.follower_list , userInfo.user.userName));
    }

}
