/*
 * Edits the signed-in user's profile. The launch extras carry a UserInfo as JSON, which is wrapped
 * in a Profile whose fields fill each row. Each row opens a dialog whose confirmation writes back
 * into that shared profile and sets edited. save() checks the name and introduction, sends the
 * profile through LoginUser.profileUpdate and, on success, broadcasts locally and finishes through
 * doFinish. The back key asks for confirmation once anything was edited. The openPrefecture flag
 * makes the first onResume open the prefecture picker by itself.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Prefecture;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;

import org.apache.commons.lang3.StringUtils;

/**
 * プロフィール編集画面Activity
 */
public class ProfileEditActivity extends EditDialogActivity {

    /**
     * Extras key for the Gson-serialized UserInfo. startProfileEditActivity writes it and onCreate
     * reads it back.
     */
    private static final String USER_INFO = "user_info_json";
    /**
     * Action of the local broadcast sent by doFinish, carrying PROFILE_EDIT as a boolean extra.
     */
    public static final String PROFILE_EDIT_BROADCAST = "signup_finish_broadcast";
    public static final String PROFILE_EDIT = "profile_finish_value";
    /**
     * Extras flag. When true, onResume opens the prefecture dialog once without a tap.
     */
    public static final String OPEN_PREFECTURE = "open_prefecture";
    /**
     * Request code for the image picker, matched in onActivityResult to tell its result apart.
     */
    private final int REQUEST_GALLERY = 100;

    private TextView birthdayEdit;
    private ImageView thumbnailView;
    /**
     * Working copy edited by every dialog and sent as-is by save(). It is built once in onCreate
     * from the launch extras.
     */
    private Profile profile;

    private LinearLayout prefectureTouch;

    private Button saveButton;
    /**
     * Copied from the extras in onCreate and cleared in onResume after its first use.
     */
    private boolean openPrefecture;
    /**
     * Set to true by each confirmed text, height, gender, prefecture or birthday dialog. onKeyDown
     * reads it to decide whether to ask before leaving. Picking a new thumbnail does not set it.
     */
    private boolean edited = false;

    /**
     * Convenience overload that launches without auto-opening the prefecture picker.
     */
    public static void startProfileEditActivity(UserInfo userInfo, Fragment caller, int requestCode) {
        startProfileEditActivity(userInfo, caller, requestCode, false);
    }

    /**
     * Serializes userInfo to JSON in the extras and starts from the fragment's host activity, so
     * the request code comes back to that activity's onActivityResult.
     */
    public static void startProfileEditActivity(UserInfo userInfo, Fragment caller, int requestCode, boolean openPrefecture) {
        Bundle args = new Bundle();
        args.putString(USER_INFO, GsonUtil.toJSON(userInfo));
        args.putBoolean(OPEN_PREFECTURE, openPrefecture);
        Intent intent = new Intent(caller.getActivity(), ProfileEditActivity.class);
        intent.putExtras(args);
        caller.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public int getTitleResource() {
        return R.string.edit_profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit);

        // Keeps the soft keyboard closed on entry. Every field is edited through a dialog, not
        // inline.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Intentの取得
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The screen cannot build a Profile without the extras, so launching it other than through
        // startProfileEditActivity fails here.
        if (bundle == null) {
            throw new IllegalArgumentException("Please set argments with Bundle.");
        }

        TextView birthdayTextView = (TextView) findViewById(R.id.birthday_title);
        // Appends an asterisk to the birthday row's existing label text.
        birthdayTextView.setText(birthdayTextView.getText() + "*");

        UserInfo userInfo = GsonUtil.fromJSON(bundle.getString(USER_INFO), UserInfo.class);
        profile = new Profile(userInfo);
        openPrefecture = bundle.getBoolean(OPEN_PREFECTURE, false);

        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        // An empty URL skips loading and leaves the thumbnail as the layout defines it. The URL
        // must be non-null for length() to work.
        if (profile.thumbnailUrl.length() > 0) {
            ImageLoader.loadImage(getApplicationContext(), thumbnailView, profile.thumbnailUrl);
        }

        // The thumbnail and the camera icon share onClickImageListener, so tapping either one
        // starts the image picker.
        Dimmer.setDimmer(thumbnailView, onClickImageListener);
        thumbnailView.setOnClickListener(onClickImageListener);

        ImageView cameraIconView = (ImageView) findViewById(R.id.cameraIcon);
        Dimmer.setDimmer(cameraIconView, onClickImageListener);

        initNameTextAndClickListener();

        initUrlTextAndClickListener();

        initIntroTextAndClickListener();

        initHeightTextAndClickListener();

        // This assigns prefectureTouch, which onResume later clicks. onCreate always runs before
        // onResume, so the field is set in time.
        initPrefectureTextAndClickListener();

        initGenderTextAndClickListener();

        birthdayEdit = (TextView) findViewById(R.id.birthdayEdit);

        // With no stored birthday, the row keeps its layout text until the picker sets a date.
        if (profile.birthday.length() > 0) {
            birthdayEdit.setText(profile.getDisplayBirthday());
        }

        LinearLayout birthdayTouch = (LinearLayout) findViewById(R.id.birthdayTouch);
        birthdayTouch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                createBirthdayPicker();
            }
        });

        saveButton = (Button) findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.edit_profile));

    }

    @Override
    protected void onResume() {

        super.onResume();
        // 地域をクリックイベント
        if (openPrefecture && prefectureTouch != null) {
            openPrefecture = false;
            prefectureTouch.performClick();
        }

    }

    private void save() {

        // The name must be non-empty and at most 10 characters, the same limit the name dialog's
        // LengthFilter enforces while typing. A loaded name over 10 characters still fails here.
        if (StringUtils.isEmpty(profile.name) || (profile.name.length() > 10)) {
            Toast.makeText(this, R.string.name_validation_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The introduction dialog has no length filter, so its 400-character limit is enforced
        // only here.
        if (profile.introduction.length() > 400) {
            Toast.makeText(this, R.string.introduction_validation_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled while the request runs so a second tap cannot send a duplicate
        // update. The callback re-enables it whether or not the update succeeded.
        showProgress(true);
        saveButton.setEnabled(false);

        LoginUser.profileUpdate(profile, new LoginUser.OnProfileUpdateCompleteListener() {

            public void onComplete(Throwable throwable, UserInfo userInfo) {

                saveButton.setEnabled(true);
                showProgress(false);

                // On failure the screen stays open with the edits intact so the user can retry.
                // Nothing is shown from here.
                if (throwable != null) {
                    return;
                }

                // First broadcast, with the share data as JSON when the server returned it.
                // doFinish(true) then sends a second broadcast on PROFILE_EDIT_BROADCAST before
                // finishing.
                Intent intent = new Intent("profile_edit_finish_broadcast");
                if (userInfo != null && userInfo.myPageShare != null) {
                    intent.putExtra("MYPAGE_SHARE", GsonUtil.toJSON(userInfo.myPageShare));
                }
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ProfileEditActivity.this);
                localBroadcastManager.sendBroadcast(intent);
                doFinish(true);
            }

        });

    }

    private OnClickListener onClickImageListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes, or cancelled picks, are ignored, leaving the thumbnail
        // and profile untouched.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {

            Bitmap bmp = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());

            // A URI that cannot be decoded shows a toast and keeps the previous image and file.
            if (bmp == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {

                thumbnailView.setImageBitmap(bmp);
                // The bitmap is written to a temp file kept on profile, which save() passes to
                // LoginUser.profileUpdate together with the other fields.
                profile.thumbnailImageFile = BitmapUtils.createTempFile(this, bmp);

            }

        }

    }

    private void createBirthdayPicker() {

        // With no stored birthday the dialog receives null instead of a parsed date.
        Date date = null;
        if (StringUtils.isNotEmpty(profile.birthday)) {
            date = DateUtils.convertToDate(profile.birthday);
        }

        BirthDayFragmentDialog birthDayPicker = new BirthDayFragmentDialog(date, new BirthDayFragmentDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                edited = true;
                // DatePicker months are zero-based, hence the +1. Picking March gives monthOfYear
                // 2, which is stored as month 3. The display text is then rebuilt from the stored
                // string.
                profile.birthday = DateUtils.getSendAPIDateString(year, monthOfYear + 1, dayOfMonth);
                birthdayEdit.setText(profile.getDisplayBirthday());
            }
        });

        birthDayPicker.show(getFragmentManager(), "1");

    }

    private void initGenderTextAndClickListener() {

        // profile.gender is used directly as an index into this array, and each choice stores its
        // position back. Picking the third entry stores 2.
        final String[] genderArray = getResources().getStringArray(R.array.gender);

        final TextView genderEdit = (TextView) findViewById(R.id.genderEdit);
        // A null entry at the stored index falls back to the first entry's label.
        genderEdit.setText((genderArray[profile.gender] != null) ? genderArray[profile.gender] : genderArray[0]);

        genderEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.gender);
                builder.setItems(genderArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edited = true;
                        profile.gender = which;
                        genderEdit.setText(genderArray[which]);
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            }
        });
    }

    private void initPrefectureTextAndClickListener() {

        // Builds parallel lists in which the same index picks both the label and the Prefecture.
        // Position 0 is an extra unspecified entry with id 1, and the configured prefectures
        // follow from position 1 on.
        final List<Prefecture> rowPrefectures = PropertiesInfo.instance.prefectures;
        final List<String> prefectureStrings = new ArrayList<>();
        final List<Prefecture> prefectures = new ArrayList<>();

        Prefecture noChoicePrefecture = new Prefecture(1, getString(R.string.unspecified));
        prefectures.add(noChoicePrefecture);
        prefectureStrings.add(noChoicePrefecture.name);

        for (Prefecture prefecture : rowPrefectures) {
            prefectures.add(prefecture);
            prefectureStrings.add(prefecture.name);
        }

        final TextView prefectureEdit = (TextView) findViewById(R.id.prefectureEdit);

        // The name is looked up by stored id. An empty result is shown as the unspecified label.
        String prefecture = PropertiesInfo.getPrefectureName(profile.prefecture);
        if (prefecture.equals("")) {//未設定
            prefecture = getString(R.string.unspecified);
        }
        prefectureEdit.setText(prefecture);

        prefectureTouch = (LinearLayout) findViewById(R.id.prefectureTouch);
        prefectureTouch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.place);

                builder.setItems(prefectureStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edited = true;

                        // Stores the Prefecture's id, not the list position. Choosing position 0
                        // stores id 1, and position 1 stores the first configured prefecture's id.
                        profile.prefecture = prefectures.get(which).id;//id:数字
                        prefectureEdit.setText(prefectureStrings.get(which));
                    }
                });

                AlertDialog d = builder.create();
                d.show();
            }
        });

    }

    private void initHeightTextAndClickListener() {

        final TextView heightEdit = (TextView) findViewById(R.id.heightEdit);
        // The height is an Integer that may be null. Only a positive value is shown, and the unit
        // label is hidden otherwise so an empty row shows no stray unit.
        heightEdit.setText((profile.height != null && profile.height > 0) ? String.valueOf(profile.height) : "");

        final TextView heightUnit = (TextView) findViewById(R.id.heightUnit);
        heightUnit.setVisibility((profile.height != null && profile.height > 0) ? View.VISIBLE : View.GONE);

        LinearLayout heightTouch = (LinearLayout) findViewById(R.id.heightTouch);
        heightTouch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                View dialogView = LayoutInflater.from(ProfileEditActivity.this).inflate(R.layout.height_input, null);
                final EditText heightEditText = (EditText) dialogView.findViewById(R.id.introInput);
                heightEditText.setText((profile.height > 0) ? String.valueOf(profile.height) : "");
                // The row label always shows the same text as the prefill, so its length puts the
                // cursor at the end of the input.
                heightEditText.setSelection(heightEdit.getText().length());

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.height);
                builder.setView(dialogView);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edited = true;
                        String textString = heightEditText.getText().toString();
                        // Empty input stores 0, which clears the label and hides the unit. Input
                        // "170" stores 170, shows "170" and makes the unit visible.
                        profile.height = (StringUtils.isNotEmpty(textString)) ? Integer.valueOf(textString) : 0;
                        heightEdit.setText((profile.height > 0) ? String.valueOf(profile.height) : "");
                        heightUnit.setVisibility((profile.height != null && profile.height > 0) ? View.VISIBLE : View.GONE);
                    }
                });

                builder.show();
            }
        });

    }

    /**
     * The name row uses its own TextView as the tap target, unlike the other rows, which listen on
     * a surrounding LinearLayout.
     */
    private void initNameTextAndClickListener() {
        final TextView nameEdit = (TextView) findViewById(R.id.userName);
        nameEdit.setText(profile.name);
        nameEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                final EditText editText = new EditText(ProfileEditActivity.this);
                // The 10-character filter matches the check in save(), so a name confirmed here
                // passes that length test unless it is empty.
                int maxLength = 10;
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(maxLength);
                editText.setFilters(filters);
                editText.setText(profile.name);
                editText.setSelection(editText.getText().length());

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.name_hint);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edited = true;
                        // An empty name can be confirmed here. save() rejects it later.
                        profile.name = editText.getText().toString();
                        nameEdit.setText(profile.name);
                    }
                });
                builder.setView(editText);
                builder.show();
            }

        });
    }

    /**
     * The URL is stored exactly as typed. Neither this dialog nor save() checks its format or
     * length.
     */
    private void initUrlTextAndClickListener() {
        final TextView urlEdit = (TextView) findViewById(R.id.urlEdit);
        urlEdit.setText(profile.url);
        LinearLayout urlTouch = (LinearLayout) findViewById(R.id.urlTouch);
        urlTouch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                final EditText editText = new EditText(ProfileEditActivity.this);
                editText.setText(profile.url);
                editText.setSelection(editText.getText().length());

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.url_label);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edited = true;
                        profile.url = editText.getText().toString();
                        urlEdit.setText(profile.url);
                    }
                });
                builder.setView(editText);
                builder.show();
            }
        });
    }

    private void initIntroTextAndClickListener() {

        final TextView introEdit = (TextView) findViewById(R.id.introductionEdit);
        introEdit.setText(profile.introduction);

        LinearLayout introTouch = (LinearLayout) findViewById(R.id.introductionTouch);
        introTouch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // This layout gives its input the same id, introInput, that the height layout
                // uses, so each lookup is scoped to its own inflated dialogView.
                View dialogView = LayoutInflater.from(ProfileEditActivity.this).inflate(R.layout.intorduction_input, null);
                final EditText introEditText = (EditText) dialogView.findViewById(R.id.introInput);
                introEditText.setText(profile.introduction);
                introEditText.setSelection(introEditText.getText().length());

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setView(dialogView);
                builder.setTitle(R.string.introduction_hint);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edited = true;
                        // Text over 400 characters is accepted here and only rejected when saving.
                        profile.introduction = introEditText.getText().toString();
                        introEdit.setText(profile.introduction);
                    }
                });
                builder.show();
            }
        });

    }

    /*
     * 閉じるキーを押下した場合に確認ダイアログを表示
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Without unsaved edits, or for other keys, the event goes to the superclass unchanged.
        boolean result = true;

        //戻るボタン
        if ((keyCode == KeyEvent.KEYCODE_BACK) && edited) {

            String msg = getString(R.string.edit_cancel_notification);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doFinish(false);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
            result = false;

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Every exit from this screen ends here. It broadcasts PROFILE_EDIT_BROADCAST with value true
     * after a successful save or false after discarding edits, then finishes.
     */
    public void doFinish(boolean value) {
        Intent intent = new Intent(PROFILE_EDIT_BROADCAST);
        intent.putExtra(PROFILE_EDIT, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

}
