/*
 * Wraps the activity's support fragment manager so that screens are swapped into one container
 * view, each added to the back stack.
 */
package jp.lanmezo.coordisnap.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import jp.lanmezo.coordisnap.util.GLog;

public class FragmentStack {

	private FragmentActivity mActivity;

	private int mLayout;

	public FragmentStack(FragmentActivity activity, int layout) {
		mActivity = activity;
		mLayout = layout;
	}

	public void push(Fragment fragment) {
		try {
			mActivity.getSupportFragmentManager().beginTransaction()
					.replace(mLayout, fragment).addToBackStack(null).commit();
		} catch (IllegalStateException e) {
			// A commit after the activity has saved its state throws; the push is then dropped and
			// only logged.
			GLog.e("Can not perform this action after onSaveInstanceState",
					"Can not perform this action after onSaveInstanceState", e);
		}
	}

	public void popAll() {
		// Pops every back-stack entry.
		mActivity.getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
