/*
 * Shows a list of share targets, built from a resource array, each with a switch. The Facebook
 * switch is on only when the stored posting preference is set and a publish permission exists; the
 * Twitter switch is on when a Twitter access token is stored. Turning a switch on or off calls
 * facebookSetting or twitterSetting through the row's listener. For Facebook this can chain a
 * login and then a publish-permission request, each with a new CallbackManager whose callbacks
 * write the preference and redraw the list. onActivityResult passes results to whichever
 * CallbackManager was created last, so both Facebook screens must report back through this
 * fragment.
 */
package jp.lanmezo.coordisnap.fragment;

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
import jp.lanmezo.coordisnap.activity.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.util.FBHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

/**
 * 共有設定画面のfragment
 */
public final class ShareSettingsFragment extends BaseFragment {

	/**
	 * 設定項目のadapter
	 */
	private SettingRowAdapter adapter;

	/**
	 * 設定項目のリスト
	 */
	private ListView listView;
	/**
	 * facebookのcallback
	 */
	private CallbackManager facebookCallBackManager;

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// The list is inflated with no parent and returned as the whole content view.
		listView = (ListView)inflater.inflate(R.layout.share_setting, null);

		adapter = new SettingRowAdapter(getActivity(), createList());

		listView.setAdapter(adapter);

		return listView;
	}

	@Override
	protected void removeListenersAndAdapters(View contentView){
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
        // listView is only assigned in onCreateContentView, so it is still null if no content view
        // was created.
        if(listView != null){
		    ListenerRemover.removeOnClickListenersAndAdapters(listView, null,null);
		    listView.setOnItemClickListener(null);
        }
	}

	private void loginFB() {
		// A new manager replaces any earlier one, and onActivityResult forwards only to the
		// newest.
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult result) {
				GLog.d("fb_login", "success");

				// A successful login does not turn posting on yet; it chains to the
				// publish-permission request, whose callbacks decide the final state.
				registerFBPublishPermission();
			}

			@Override
			public void onCancel() {
				// Storing false and calling notifyDataSetChanged makes getView re-read the state,
				// so the switch the user just turned on goes back to off.
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(FacebookException exception) {
				Toast.makeText(getActivity(),
                        exception.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}
		});

		// The login result comes back through onActivityResult into the callback manager created
		// above.
		FBHelper.logIn(this);
	}

	private void registerFBPublishPermission(){
		// This replaces the login's callback manager, so the permission screen's result reaches
		// the callbacks below.
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult result) {
				GLog.d("fb_login", "success");
				// Apart from the already-permitted branch in facebookSetting, this is the only
				// place the Facebook preference becomes true.
				PreferencesUtils.putSocialPostFacebook(true);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel() {
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(FacebookException exception) {
				Toast.makeText(getActivity(),
                        exception.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
				PreferencesUtils.putSocialPostFacebook(false);
				adapter.notifyDataSetChanged();
			}
		});
		FBHelper.fetchPublicPermission(this);
	}

	private List<SettingRow> createList() {
		// Each entry is expected to be a string resource id, which becomes a row's title and
		// selects its service; getResourceId gives -1 for an entry that is not a reference.
		TypedArray labels = getResources().obtainTypedArray(R.array.share_setting_labels);
		List<SettingRow>list = new ArrayList<SettingRow>(labels.length());

		for(int i = 0;i < labels.length();i++){
			int tagId = labels.getResourceId(i, -1);
			list.add(new SettingRow(tagId));
		}
		// The TypedArray must be recycled after reading, and labels cannot be used after this.
		labels.recycle();

		return list;
	}

	private class SettingRowAdapter extends ArrayAdapter<SettingRow>{
		/**
		 * ツイッター設定結果のコード
		 */
		public static final int REQUEST_CODE_SHARE_SETTING = 0;

		/**
		 * Overwritten on every getView call, so it only holds the row currently being built.
		 */
		private int titleRes;

		SettingRowAdapter(Context context, List<SettingRow> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			SettingRow item = getItem(position);
			titleRes = item.titleRes;

			// convertView is ignored and a fresh row is inflated each time, so every call builds a
			// new switch with a new listener.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_switch_row, null);

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(item.titleRes);

			Switch toggleSwitch = (Switch)convertView.findViewById(R.id.toggle_switch);
			if (titleRes == R.string.share_facebook) {
				// For example, if the preference is true but the publish permission is gone, the
				// switch shows off.
				toggleSwitch.setChecked(PreferencesUtils.getSocialPostFacebook() && FBHelper.hasPublishPermission());
			} else if (titleRes == R.string.share_twitter) {
				toggleSwitch.setChecked(TwitterUtils.hasAccessToken());
			}
			// The listener is attached after setChecked, so setting the initial state does not
			// trigger facebookSetting or twitterSetting.
			toggleSwitch.setOnCheckedChangeListener(new MyOnCheckedChangeListener(item.titleRes));
			return convertView;
		}

		/**
		 * twitterの設定オン/オフを処理
		 *
		 * @param isAdd
		 */
		private void twitterSetting(boolean isAdd) {
			if (isAdd) {
				Intent intent = new Intent(getActivity(), TwitterOAuthActivity.class);
				// The token is saved by the OAuth activity, and the switch shows it when rows are
				// next redrawn; onActivityResult here only forwards to Facebook.
				startActivityForResult(intent, ShareSettingsFragment.SettingRowAdapter.REQUEST_CODE_SHARE_SETTING);
			} else {
				TwitterUtils.removeAccessToken();
			}
		}

		/**
		 * facebookの設定オン/オフを処理
		 *
		 * @param isAdd
		 */
		private void facebookSetting(boolean isAdd) {
			// Turning it off only clears the posting preference; the Facebook token and permission
			// stay in place.
			if (!isAdd) {
				PreferencesUtils.putSocialPostFacebook(false);
				return;
			}
			if (!FBHelper.hasAccessToken()) {
				//アクセストークンが存在しなければ、ログイン
				loginFB();
			} else {
				// With a token but no publish permission, only the permission step runs, without
				// another login.
				if(!FBHelper.hasPublishPermission()){
					registerFBPublishPermission();
				} else {
					//アクセストークンがあるので、オン/オフ切り替えのみ
					PreferencesUtils.putSocialPostFacebook(true);
				}
			}
		}

		/**
		 * siwtchのボタンチェンジのリスナー
		 */
		private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

			private int titleRes;

			public MyOnCheckedChangeListener(int titleRes) {
				// The row's title resource decides which service this listener controls.
				this.titleRes = titleRes;

			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (titleRes == R.string.share_facebook) {
					facebookSetting(isChecked);
				} else if (titleRes == R.string.share_twitter) {
					twitterSetting(isChecked);
				}
			}
		}
	}

	/**
	 * 設定項目
	 */
	private class SettingRow {

		final int titleRes;

		SettingRow(int titleRes) {
			this.titleRes = titleRes;
		}
	}

	public void onResume(){
		super.onResume();
		// The title is set again on every resume, so it is restored when this fragment comes back
		// to the front.
		ActionBarViewHelper.setTitle(this, R.string.setting_share);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This stays null until the first Facebook flow, and results from other activities then
		// only reach the base class.
		if (facebookCallBackManager != null) {
			facebookCallBackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
