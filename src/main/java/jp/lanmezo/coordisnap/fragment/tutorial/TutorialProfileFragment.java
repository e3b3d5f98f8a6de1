/*
 * Collects the nickname, birthday, language, gender and thumbnail for the tutorial, then registers
 * or updates the user. Every edit is written into the hosting TutorialActivity's shared data
 * object, and onCreateView reads that object back, so values entered earlier are shown again when
 * the view is rebuilt. Each row opens a dialog whose callback updates activity.data, refreshes the
 * matching TextView and sends an analytics event. The Next button calls register, which calls
 * LoginUser.profileUpdate for a logged-in user and LoginUser.simpleRegister otherwise. Both paths
 * show a progress dialog and, on success, replace this fragment with Tutorial6Fragment.
 */
package jp.lanmezo.coordisnap.fragment.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.squareup.picasso.Picasso;

import java.util.Date;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.Dimmer;

import org.apache.commons.lang3.StringUtils;

public class TutorialProfileFragment extends TutorialBaseFragment {

	private TutorialActivity activity;
	private Button nextButton;
	private TextView nickName;
	private TextView birthdayEdit;
	private TextView languageEdit;
	private TextView genderEdit;
	private ImageView thumbnailView;
	/**
	 * Request code sent with the image picker intent; onActivityResult handles only results that
	 * carry it.
	 */
	private final int REQUEST_GALLERY = 100;
	private String[] genderArray;
	private static final String GA_ACTION = "Profile";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_profile, null);

		// The cast requires the fragment to be hosted by a TutorialActivity; any other host throws
		// ClassCastException here.
		activity = (TutorialActivity) getActivity();
		this.genderArray = getResources().getStringArray(R.array.gender);

		this.thumbnailView = (ImageView)view.findViewById(R.id.thumbnail);
		// Restores a thumbnail picked earlier in this tutorial, since the bitmap is kept on the
		// activity and not on this fragment.
		if(activity.data.thumbnailBitmap != null) {
			thumbnailView.setImageBitmap(activity.data.thumbnailBitmap);
		}
		Dimmer.setDimmer(this.thumbnailView, onClickImageListener);
		Button changeThumbnail = (Button) view.findViewById(R.id.changeThumbnailButton);
		// The image and the change button share one listener, so both open the same picker.
		thumbnailView.setOnClickListener(onClickImageListener);
		changeThumbnail.setOnClickListener(onClickImageListener);
		changeThumbnail.setEnabled(true);

		nextButton = (Button) view.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot start a second registration. It is re-enabled
				// only when simpleRegister or profileUpdate reports an error.
				nextButton.setEnabled(false);
				register();
			}
		});

		nickName = (TextView) view.findViewById(R.id.nicknameEdit);
		// Assumes activity.data.username is non-null; calling length() on null would throw. The
		// same holds for birthday below.
		if(activity.data.username.length() > 0) {
			nickName.setText(activity.data.username);
		}
		LinearLayout nicknameTouch = (LinearLayout) view.findViewById(R.id.nickNameTouch);
		nicknameTouch.setOnClickListener(new NickNameOnClickListener());

		birthdayEdit = (TextView)view.findViewById(R.id.birthdayEdit);
		if(activity.data.birthday.length() > 0) {
			birthdayEdit.setText(activity.data.getDisplayBirthday());
		}
		LinearLayout birthdayTouch = (LinearLayout) view.findViewById(R.id.birthdayTouch);
		birthdayTouch.setOnClickListener(new BirthdayOnClickListener());

		languageEdit = (TextView)view.findViewById(R.id.languageEdit);
		languageEdit.setText(CustomLocale.getLanguageName());
		LinearLayout languageTouch = (LinearLayout) view.findViewById(R.id.languageTouch);
		languageTouch.setOnClickListener(new LanguageOnClickListener());

		genderEdit = (TextView)view.findViewById(R.id.genderEdit);
		// gender is used as an index into the gender string array, so it must lie between 0 and
		// the array length minus 1. GenderOnClickListener only ever stores a position from this
		// same array.
		genderEdit.setText(genderArray[activity.data.gender]);
		LinearLayout genderTouch = (LinearLayout) view.findViewById(R.id.genderTouch);
		genderTouch.setOnClickListener(new GenderOnClickListener());

		// ログイン済みならユーザ情報を反映
		if(LoginUser.isLoggedIn()) {
			UserInfo userInfo = LoginUser.getUserInfo();
			if(userInfo != null) {
				if(activity.data.username.length() == 0) {
					this.nickName.setText(userInfo.user.userName);
					activity.data.username = userInfo.user.userName;
				}
				if(userInfo.user.birthday != null && activity.data.birthday.length() == 0) {
					activity.data.birthday = userInfo.user.birthday;
					this.birthdayEdit.setText(activity.data.getDisplayBirthday());
				}
				Picasso.with(this.getActivity()).load(userInfo.profile_thumbnail).into(this.thumbnailView);
				this.enableNextButton();
			}
		}

		Apsalar.event("プロフィール入力画面");

		return view;
	}

	private View.OnClickListener onClickImageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_GALLERY);
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or a result with another request code, leaves the current thumbnail
		// unchanged.
		if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK){
			Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(this.getActivity(), data.getData());
			if (bitmap == null) {
				Toast.makeText(this.getActivity(), R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
			} else {
				GAHelper.sendEvent(this.getActivity(), "Tutorial", GA_ACTION, "Thumbnail");
				this.thumbnailView.setImageBitmap(bitmap);
				// The bitmap is kept for redisplay when the view is rebuilt. The temp file is what
				// register attaches to the profile upload.
				activity.data.thumbnailBitmap = bitmap;
				activity.data.thumbnailImageFile = BitmapUtils.createTempFile(this.getActivity(), bitmap);
			}
		}
	}

	private void enableNextButton() {
		// Only the nickname gates Next; an empty birthday is allowed. For example, a saved ""
		// disables the button and "abc" enables it.
		this.nextButton.setEnabled(activity.data.username.length() > 0);
	}

	/**
	 * 実際にユーザ登録する
	 */
	private void register() {
		// Each completion callback below hides this progress dialog, on both the error path and
		// the success path.
		activity.showCustomDialog(true);

		if(LoginUser.isLoggedIn()) {
			// The Profile starts from the current server user info and is then overwritten with
			// the tutorial values. The thumbnail file is replaced only if a new image was picked;
			// otherwise it is left as the constructor set it.
			Profile profile = new Profile(LoginUser.getUserInfo());
			profile.name = activity.data.username;
			profile.gender = activity.data.gender;
			profile.birthday = activity.data.birthday;
			if(activity.data.thumbnailImageFile != null) profile.thumbnailImageFile = activity.data.thumbnailImageFile;
			LoginUser.profileUpdate(profile, new LoginUser.OnProfileUpdateCompleteListener() {
				@Override
				public void onComplete(Throwable error, UserInfo user) {
					activity.showCustomDialog(false);

					// On error the user stays here and can tap Next again; otherwise moves on to
					// Tutorial6Fragment.
					if (error != null) {
						nextButton.setEnabled(true);
						return;
					}
					activity.setReplaceFragment(new Tutorial6Fragment());
				}
			});
		} else {
			// A user who is not logged in is registered with the whole activity.data object. On
			// success the birthday dialog preference is switched on before moving on.
			LoginUser.simpleRegister(new LoginUser.OnCompleteListener() {
				@Override
				public void onComplete(Throwable error) {
					activity.showCustomDialog(false);

					if (error != null) {
						nextButton.setEnabled(true);
					} else {
						GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "rom");
						//ユーザ登録完了
						PreferencesUtils.putBirthDayDialogEnable(true);
						activity.setReplaceFragment(new Tutorial6Fragment());
					}
				}
			}, activity.data);
		}
	}

	private class NickNameOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final EditText editText = new EditText(activity);
			// The LengthFilter caps the nickname at 10 characters. Longer typed or pasted text is
			// cut to that length.
			int maxLength = 10;
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(FilterArray);
			editText.setMaxLines(1);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setText(activity.data.username);
			editText.setSelection(editText.getText().length());

			//ダイアログ生成
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.name_hint);
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The text is stored as entered, without trimming. Saving an empty field
					// disables Next through enableNextButton.
					activity.data.username = editText.getText().toString();
					nickName.setText(activity.data.username);
					enableNextButton();
					GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "Nickname");
				}
			});
			builder.setView(editText);
			AlertDialog dialog = builder.create();
			// The soft keyboard is requested only once the dialog is showing, so the EditText is
			// attached when showSoftInput runs.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(editText, 0);
				}
			});
			dialog.show();
		}
	}

	/**
	 * 誕生日
	 */
	private class BirthdayOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {

			Date birthday = null;
			// The stored API-format string is converted to a Date to preselect the picker. When
			// nothing is stored, null is passed.
			if(StringUtils.isNotEmpty(activity.data.birthday)) {
				birthday = DateUtils.convertToDate(activity.data.birthday);
			}
			BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(birthday, new BirthDayFragmentDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// DatePicker months are 0-based, hence the +1. For example, picking March
					// gives monthOfYear 2, which is sent as 3.
					activity.data.birthday = DateUtils.getSendAPIDateString(year, monthOfYear + 1, dayOfMonth);
					birthdayEdit.setText(activity.data.getDisplayBirthday());
					GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "Birthday");
					enableNextButton();
				}
			});
			// The dialog is attached to the activity's fragment manager under the tag "1".
			dialog.show(activity.getFragmentManager(), "1");
		}
	}

	/**
	 * 性別
	 */
	private class GenderOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.gender);
			// The index i passed back is the position in genderArray, the same array used to
			// display gender in onCreateView.
			builder.setItems(genderArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					//選択肢のIDにはswitch文などで使いやすいよう、0始まりのint値が返る
					activity.data.gender = i;
					genderEdit.setText(genderArray[i]);
					GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "Gender");
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * ロケール
	 */
	private class LanguageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The picker writes its choice into languageEdit and not into activity.data. The
			// analytics event is sent when the picker opens, not when a language is chosen.
			CustomLocale.showPickerDialog(activity, languageEdit, null);
			GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "Language");
		}
	}
}
