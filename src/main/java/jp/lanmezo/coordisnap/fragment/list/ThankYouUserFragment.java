/*
 * Lists the users who sent thanks to the logged-in user, supplying the path, list type and title
 * to UserCountListFragment. No user data is passed in, so the fragment has nothing to restore on
 * re-creation.
 */
package jp.lanmezo.coordisnap.fragment.list;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

/**
 * 「ありがとう」をいただいたユーザーのリストUI.
 *
 */
@SuppressLint("ValidFragment")
public class ThankYouUserFragment extends UserCountListFragment {

    public ThankYouUserFragment() {
        super();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrl() {
        // Requires a logged-in user with user info, since the id comes from LoginUser; for
        // example, id 42 gives "/thank-you/list/42".
        return "/thank-you/list/" + LoginUser.getUserInfo().user.userId;
    }

    @Override
    protected ListType getListType() {
        return ListType.THANK_YOU_USER;
    }

    @Override
    protected View getThankYouRow() {
        // No thank-you header row is shown for this list.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.setTitleAndActivityList(this,R.string.user_count_view_thankyou);
    }

}
