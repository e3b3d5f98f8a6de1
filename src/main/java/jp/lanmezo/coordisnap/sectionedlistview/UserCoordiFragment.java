/*
 * Lists one user's coordinates from a path built from the user id, without user info in each cell
 * and with no empty view.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.util.GLog;

@SuppressLint("ValidFragment")
public class UserCoordiFragment extends SectionedListViewFragment {
	public static final String USER_ID = "USER_ID";
	public static final String USER_NAME = "USER_NAME";

	private long userId;
	private String userName;

	/**
	 * Fragmentが再生成されるとインスタンス変数は消えるため、
	 * 値はargumentsに保存する
	 *
	 * @param userId
	 * @param userName
	 * @return
	 * @note 必ずnewInstanceを使う！
	 */
	public static Fragment newInstance(final long userId, final String userName) {
		// A null name is rejected up front; the id is not checked.
		if (userName == null) {
			throw new UnsupportedOperationException("Please set model instance in constructor.");
		}

		final UserCoordiFragment fragment = new UserCoordiFragment();
		final Bundle bundle = new Bundle();
		bundle.putLong(USER_ID, userId);
		// The id and name go into the arguments, so they survive the system recreating the
		// fragment, unlike the fields.
		bundle.putString(USER_NAME, userName);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Read back before calling super, because super starts the fetch and getUrl needs userId
		// by then.
		userId = getArguments().getLong(USER_ID);
		userName = getArguments().getString(USER_NAME);

		// This is only logged: a missing name does not stop the list from loading.
		if (userName == null) {
			GLog.w("Lifecycle", "Lifecycle", new Exception("No model instances since fragment is recycled."));
		}

		return super.onCreateContentView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getUrl() {
		return "/list/user/" + userId;
	}

	@Override
	protected View getEmptyView() {
		return null;
	}

	@Override
	protected boolean shouldShowUserInfoForCoordinateCell() {
		return false;
	}
}
