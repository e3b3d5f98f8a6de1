/*
 * Lets the user change the account e-mail. The field starts with the address passed to create, the
 * keyboard is raised by simulated taps, and the send button either pops the screen when nothing
 * changed or posts the new address. The server's message, or an error message, is shown in a
 * dialog; closing it after a success updates the cached UserExtraInfo and pops the fragment.
 */
package jp.lanmezo.coordisnap.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public class EditEmailFragment extends BaseFragment {

	private static final String INITIAL = "INITIAL";

	/**
	 * Builds the fragment with the starting address in its arguments, which onCreateContentView
	 * reads back.
	 */
	public static EditEmailFragment create(String initialEmail) {
		EditEmailFragment fragment = new EditEmailFragment();
		Bundle args = new Bundle();
		args.putString(INITIAL, initialEmail);
		fragment.setArguments(args);

		return fragment;
	}

	private EditText text;
	private String initial;

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		getActivity().invalidateOptionsMenu();
		setHasOptionsMenu(true);

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.email_update,
				null);

		text = (EditText) root.findViewById(R.id.mail_edit);
		// A missing or null argument falls back to an empty string.
		initial = getArguments().getString(INITIAL, "");
		this.text.setText(initial);

		// ソフトキーボードを出す
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// テキスト入力域をクリックしたのと同じイベントを発行する
				text.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				text.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);

		root.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send();
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBarViewHelper.setTitle(this, R.string.mail_edit);
	}

	@Override
	protected void removeListenersAndAdapters(View contentview) {
	}

	private void send() {
		Log.d("foo", "send");
		final String newEmail = text.getText().toString();

		// An unchanged address needs no request and simply returns to the previous screen.
		if (newEmail.equals(initial)) {
			getBaseActivity().popCurrentFragment();
		} else {
			send(newEmail);
		}
	}

	private void send(final String newEmail) {
		new APITypedClient<JustMessage>() {

			@Override
			protected void onSuccess(JustMessage msg) {
				response(true, msg.message, newEmail);
			}

			@Override
			protected void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

				// The error text comes from the client base and is shown the same way as a success
				// message.
				String message = super.getErrorMessage(error, content);
				response(false, message, newEmail);
			}

		}.post("/account/set-email-address",
				new RequestParams("email", newEmail), JustMessage.class);
	}

	private void response(final boolean success, String message,
			final String newEmail) {
		// Both outcomes use one dialog; only after a success does closing it save the address and
		// leave the screen, so after a failure the user stays to retry.
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setNegativeButton(R.string.close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (success) {
									changeEmail(newEmail);
								}
							}
						}).show();
	}

	private void changeEmail(String newEmail) {
		// Updating the cached info lets the account settings screen show the new address when it
		// resumes.
		if (UserExtraInfo.instance != null) {
			UserExtraInfo.instance.email = newEmail;
		}

		getBaseActivity().popCurrentFragment();
	}
}
