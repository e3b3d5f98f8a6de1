/*
 * Shows one switch per entry of a resource array for linking posts to Facebook or Twitter. Each
 * switch is set from stored state when its row is drawn. Switching on starts Twitter OAuth in
 * another activity, or a two-step Facebook flow that logs in and then requests publish permission.
 * Switching off clears the stored Facebook flag or the Twitter token. Results come back through
 * onActivityResult, which redraws the rows and passes the data to the current Facebook callback
 * manager; its callbacks store the outcome and redraw again.
 */
package jp.lanmezo.coordisnap.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.util.FBHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TwitterUtils;

/**
 * SNS連携設定画面
 */
public final class ShareSettingsFragment extends SettingBaseFragment {

	private SettingRowAdapter adapter;

	/**
	 * Holds the manager registered for the Facebook step now in progress. Each step replaces it,
	 * and onActivityResult sends results only to this one.
	 */
	private CallbackManager facebookCallBackManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ListView listView = (ListView) inflater.inflate(R.layout.share_setting, null);
		adapter = new SettingRowAdapter(getActivity(), createList());
		listView.setAdapter(adapter);

		return listView;
	}

	/**
	 * First step of the Facebook flow. Only a successful login goes on to ask for publish
	 * permission; cancel or error stores false and redraws, which turns the switch back off.
	 */
	private void loginFB() {
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GLog.d("fb_login", "success");
				registerFBPublishPermission();
			}

			@Override
			public void onCancel() {
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(final FacebookException error) {
				Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}
		});
		FBHelper.logIn(this);
	}

	/**
	 * Second step of the Facebook flow. Only success here stores true, so the switch stays on only
	 * when both steps succeed.
	 */
	private void registerFBPublishPermission() {
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GLog.d("fb_login", "success");
				PreferencesUtils.putSocialPostFacebook(true);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel() {
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(final FacebookException error) {
				Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}
		});
		FBHelper.fetchPublicPermission(this);
	}

	private List<SettingRow> createList() {
		TypedArray labels = getResources().obtainTypedArray(R.array.share_setting_labels);
		List<SettingRow> list = new ArrayList<>(labels.length());
		for (int i = 0; i < labels.length(); i++) {
			// Every id in the array becomes a row, with no filtering.
			final int tagId = labels.getResourceId(i, -1);
			list.add(new SettingRow(tagId));
		}
		labels.recycle();
		return list;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the Twitter OAuth screen: the switches show the stored state again.
		adapter.notifyDataSetChanged();
		// The manager is null until the user first switches Facebook on, so results from the
		// Twitter screen alone skip this call.
		if (facebookCallBackManager != null) {
			facebookCallBackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setToolbarTitle(R.string.setting_share);
	}

	private class SettingRowAdapter extends ArrayAdapter<SettingRow> {

		public static final int REQUEST_CODE_SHARE_SETTING = 0;

		/**
		 * Holds the title of the row drawn most recently; getView sets it on each call before
		 * reading it.
		 */
		private int titleRes;

		SettingRowAdapter(Context context, List<SettingRow> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SettingRow item = getItem(position);
			titleRes = item.titleRes;

			View view = LayoutInflater.from(getContext()).inflate(R.layout.settings_switch_row, null);

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.titleRes);

			Switch toggleSwitch = (Switch) view.findViewById(R.id.toggle_switch);
			if (titleRes == R.string.share_facebook) {
				// Facebook shows as on only when the stored flag is true and the publish
				// permission is still granted.
				toggleSwitch.setChecked(PreferencesUtils.getSocialPostFacebook() && FBHelper.hasPublishPermission());
			} else if (titleRes == R.string.share_twitter) {
				toggleSwitch.setChecked(TwitterUtils.hasAccessToken());
			}

			// The listener is set after setChecked, so restoring stored state on a new row does
			// not start a login or clear a token.
			toggleSwitch.setOnCheckedChangeListener(new MyOnCheckedChangeListener(item.titleRes));

			return view;
		}

		private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

			private final int titleRes;

			public MyOnCheckedChangeListener(int titleRes) {
				this.titleRes = titleRes;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The title id is captured when the row is drawn, so each switch dispatches for
				// its own row.
				if (titleRes == R.string.share_facebook) {
					facebookSetting(isChecked);
				} else if (titleRes == R.string.share_twitter) {
					twitterSetting(isChecked);
				}
			}
		}

		private void twitterSetting(boolean isAdd) {
			if (isAdd) {
				Intent intent = new Intent(getActivity(), TwitterOAuthActivity.class);
				// The result arrives in the fragment's onActivityResult, which redraws the rows;
				// the switch then shows whether a token was stored.
				startActivityForResult(intent, REQUEST_CODE_SHARE_SETTING);
			} else {
				TwitterUtils.removeAccessToken();
			}
		}

		private void facebookSetting(boolean isAdd) {
			if (!isAdd) {
				// Only the stored flag is cleared here; the Facebook login and its permissions are
				// left as they are.
				PreferencesUtils.putSocialPostFacebook(false);
			} else {
				loginFB();
			}
		}
	}

	private class SettingRow {
		final int titleRes;

		SettingRow(int t) {
			this.titleRes = t;
		}
	}
}
