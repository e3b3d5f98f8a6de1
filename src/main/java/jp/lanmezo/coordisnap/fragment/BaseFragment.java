/*
 * Base for the app's fragments: it builds the content view once and reuses it, clears listeners
 * when destroyed, reports screen views, and acts as the response handler for API calls by driving
 * the activity's progress dialog and showing error toasts. Subclasses supply onCreateContentView
 * and removeListenersAndAdapters.
 */
package jp.lanmezo.coordisnap.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.lanmezo.coordisnap.activity.BaseActivity;
import jp.lanmezo.coordisnap.model.api.ResponseMetaHandler;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.ErrorToast;

public abstract class BaseFragment extends Fragment implements
		ResponseMetaHandler {

	/**
	 * Set in onResume to the last fragment that resumed while visible.
	 */
	public static BaseFragment current;

	/**
	 * When false, showProgress does nothing, so a subclass can keep the dialog from appearing.
	 */
	protected boolean showProgress = true;

	private View contentView = null;

	public BaseFragment() {
		GLog.d("Lifecycle", "Fragment constructor " + getClass().getName());
	}

	public FragmentStack getFragmentStack() {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			final BaseActivity root = (BaseActivity) activity;
			return root.getFragmentStack();
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		GLog.d("Lifecycle", "Fragment onCreateView " + getClass().getName());

		// The view built on the first call is returned on later calls, so a fragment coming back
		// from the back stack keeps its existing views and data instead of being rebuilt.
		if (contentView != null) {
			return contentView;
		} else {
			contentView = onCreateContentView(inflater, container,
					savedInstanceState);
			return contentView;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GAHelper.sendView(this.getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLog.d("Lifecycle", "Fragment onDestroy " + getClass().getName());

		// destroy時にonClickListener等をremove
		removeListenersAndAdapters(contentView);
		contentView = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the cached view from its old parent lets the next onCreateView return it into
		// a new container; a view can have only one parent.
		if (contentView != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.isVisible()) {
			current = this;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the dialog on pause so it does not outlive the screen.
		showProgress(false);
	}

	public boolean onBackPressed() {
		return false;
	}

	public void showProgress(boolean animating) {
		if (showProgress) {
			showCustomDialog(animating);
		}
	}

	protected abstract View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	protected abstract void removeListenersAndAdapters(View contentview);

	protected BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	@Override
	public void preRequest() {

		showProgress(true);
	}

	@Override
	public void onFailure() {
		FragmentActivity activity = getActivity();

		if (activity != null) {
			ErrorToast.show(activity);
		}
	}

	@Override
	public void onFailure(String message) {

		FragmentActivity activity = getActivity();

		// A null or empty message produces no toast.
		if (activity != null && message != null && message.length() > 0) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onResponse() {

		showProgress(false);

	}

	@Override
	public boolean shouldHandleOnSuccess() {
		// Success results are handled only while the fragment is attached to an activity.
		return getActivity() != null;
	}

	private void showCustomDialog(boolean animating) {

		if (getBaseActivity() != null) {
			getBaseActivity().showCustomDialog(animating);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		GLog.d("Lifecycle", "Saved fragment state: " + getClass().getName());
	}
}
