/*
 * Shows the account's login identity and e-mail from the cached UserExtraInfo, and opens the
 * e-mail editor when the e-mail row is tapped, passing it the address currently shown.
 */
package jp.lanmezo.coordisnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public class AccountSettingsFragment extends BaseFragment {

	private TextView loginId;
	private TextView mail;
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.account_settings, null);
		
		// ログイン
		loginId = (TextView) view.findViewById(R.id.loginId);
		// The first matching social login wins, checked in the order Facebook, Google, Twitter,
		// LINE; otherwise the stored login id is shown. With no cached info the text is left as
		// laid out.
		if (UserExtraInfo.instance != null){
			if (UserExtraInfo.instance.facebookLogin) {
				loginId.setText(R.string.facebook_logged_in);
			} else if (UserExtraInfo.instance.googleplusLogin) {
				loginId.setText(R.string.google_logged_in);
			} else if (UserExtraInfo.instance.twitterLogin) {
				loginId.setText(R.string.twitter_logged_in);
			} else if (UserExtraInfo.instance.lineLogin) {
				loginId.setText(R.string.line_logged_in);
			} else {
				loginId.setText(UserExtraInfo.instance.loginId);
			}
		}
		
		// メールアドレス
		mail = (TextView) view.findViewById(R.id.mail);
		view.findViewById(R.id.mail_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentStack().push(EditEmailFragment.create(mail.getText().toString()));
			}
		});
		
		return view;
	}
	
	@Override
	protected void removeListenersAndAdapters(View contentView) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActionBarViewHelper.setTitle(this, R.string.setting_account);
		// Set on every resume so that the address saved by the e-mail editor shows once that
		// screen is popped.
		mail.setText(UserExtraInfo.instance == null ? "" : UserExtraInfo.instance.email);
	}
}
