/*
 * Lets the signed-in user edit their profile and send the changes to the server. The static
 * starters put a UserInfo into the launch extras as JSON, and onCreate rebuilds it into one
 * Profile object. Each row on the screen opens a dialog, a picker or the image chooser. On confirm
 * it writes straight into that Profile and sets the edited flag. save checks the name and
 * introduction lengths and then passes the whole Profile to LoginUser.profileUpdate. On success
 * the screen sends local broadcasts, sets RESULT_OK and finishes. The back key checks the edited
 * flag so unsaved changes are not dropped silently.
 */
package jp.lanmezo.coordisnap.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.HeightInputDialogHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PrefectureInputDialogHelper;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds a single mutable Profile for the whole screen. The dialogs write into it, and save submits
 * it as it stands, so a field is sent exactly as the last confirmed dialog left it.
 */
public class ProfileEditActivity extends EditDialogActivity {

    /**
     * Extra key for the boolean passed to doFinish. It is put on the one intent that serves both
     * as the local broadcast and as the activity result.
     */
    public static final String PROFILE_EDIT = "profile_finish_value";
    /**
     * Action of the local broadcast sent by doFinish. Its text differs from the action save
     * broadcasts before calling doFinish, so listeners can tell the two apart.
     */
    public static final String PROFILE_EDIT_BROADCAST = "signup_finish_broadcast";
    /**
     * Launch-extra key. When true, onResume clicks the prefecture row once so its dialog opens
     * right away.
     */
    public static final String OPEN_PREFECTURE = "open_prefecture";
    /**
     * Key for the JSON form of the UserInfo. onCreate reads it back with GsonUtil, so the starters
     * must always set it.
     */
    private static final String USER_INFO = "user_info_json";
    /**
     * Request code for the image chooser. onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    private final int REQUEST_GALLERY = 100;
    /**
     * Set to true by every confirmed edit and checked by onKeyDown. Nothing in this class sets it
     * back to false.
     */
    private boolean edited = false;
    /**
     * One-shot flag. onResume clears it before clicking, so later resumes do not open the
     * prefecture dialog again, for example on return from the image chooser.
     */
    private boolean openPrefecture;
    private Profile profile;
    private ImageView thumbnailView;
    private TextView birthdayEdit;
    /**
     * Kept as a field only so onResume can call performClick on it. It is assigned during
     * onCreate, before the first onResume.
     */
    private LinearLayout prefectureTouch;
    /**
     * Disabled while the update request runs and re-enabled in its callback, so a second tap
     * cannot start another request.
     */
    private Button saveButton;

    public static void startProfileEditActivity(final UserInfo userInfo,
                                                final Fragment from,
                                                final int requestCode) {
        // Same as the four-argument starter, with the prefecture dialog not opened automatically.
        startProfileEditActivity(userInfo, from, requestCode, false);
    }

    /**
     * Launches through the fragment's host activity. The result therefore arrives in that
     * activity's onActivityResult with the given requestCode, not in the fragment's own handler.
     */
    public static void startProfileEditActivity(final UserInfo userInfo,
                                                final Fragment from,
                                                final int requestCode,
                                                final boolean openPrefecture) {
        final Bundle bundle = new Bundle();
        bundle.putString(USER_INFO, GsonUtil.toJSON(userInfo));
        bundle.putBoolean(OPEN_PREFECTURE, openPrefecture);

        Intent intent = new Intent(from.getActivity(), ProfileEditActivity.class);
        intent.putExtras(bundle);
        from.getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Starter for callers that are activities. It always passes false for OPEN_PREFECTURE.
     */
    public static void startActivity(final UserInfo userInfo,
                                     final Activity from,
                                     final int requestCode) {
        final Bundle bundle = new Bundle();
        bundle.putString(USER_INFO, GsonUtil.toJSON(userInfo));
        bundle.putBoolean(OPEN_PREFECTURE, false);

        Intent intent = new Intent(from, ProfileEditActivity.class);
        intent.putExtras(bundle);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit);

        ToolbarInitializeHelper.initialize(this, getString(R.string.edit_profile));
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        // Keeps the soft keyboard hidden when the screen opens. All typing happens inside dialogs
        // that this screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // Without extras there is no USER_INFO to rebuild, so the screen throws at once instead of
        // failing later on a null profile.
        if (bundle == null) {
            throw new IllegalArgumentException("Please set argments with Bundle.");
        }

        // 生年月日の（*）付け加え
        final TextView birthdayTitle = (TextView) findViewById(R.id.birthday_title);
        birthdayTitle.setText(birthdayTitle.getText() + "*");

        // The Profile constructor is the only source of the initial field values. Later code calls
        // length() on thumbnailUrl and birthday without a null check.
        final UserInfo userInfo = GsonUtil.fromJSON(bundle.getString(USER_INFO), UserInfo.class);
        profile = new Profile(userInfo);
        openPrefecture = bundle.getBoolean(OPEN_PREFECTURE, false);

        // サムネイル（画像）取得
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        // The image is loaded only when a URL exists. With an empty URL the thumbnail keeps
        // whatever the layout sets.
        if (profile.thumbnailUrl.length() > 0) {
            ImageLoader.loadImage(getApplicationContext(), thumbnailView, profile.thumbnailUrl);
        }
        // The thumbnail and the camera icon share one listener, so tapping either opens the image
        // chooser. That listener is a field initializer, so it is already set when onCreate runs.
        Dimmer.setDimmer(thumbnailView, onClickImageListener);
        thumbnailView.setOnClickListener(onClickImageListener);

        final ImageView cameraIcon = (ImageView) findViewById(R.id.cameraIcon);
        Dimmer.setDimmer(cameraIcon, onClickImageListener);

        // 名前
        initNameTextAndClickListener();

        // URL
        initUrlTextAndClickListener();

        // FacebookURL
        initUrlFacebookTextAndClickListener();

        // 自己紹介
        initIntroTextAndClickListener();

        // 身長
        initHeightTextAndClickListener();

        // 都道府県
        initPrefectureTextAndClickListener();

        // 性別
        initGenderTextAndClickListener();

        // 生年月日
        birthdayEdit = (TextView) findViewById(R.id.birthdayEdit);
        // A stored birthday is shown in display format. With an empty one the layout's own text
        // stays.
        if (profile.birthday.length() > 0) {
            birthdayEdit.setText(profile.getDisplayBirthday());
        }

        final LinearLayout birthdayTouch = (LinearLayout) findViewById(R.id.birthdayTouch);
        birthdayTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 生年月日のダイアログ作成
                createBirthdayPicker();
            }
        });

        // 保存
        saveButton = (Button) findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the dialog here, not in onCreate, shows it once the window is resumed. The null
        // check guards resumes before the row has been assigned.
        if (openPrefecture && prefectureTouch != null) {
            openPrefecture = false;
            prefectureTouch.performClick();
        }
    }

    /**
     * プロフィール更新APIコール
     */
    private void save() {
        // A null or empty name, or one over 10 characters, is rejected before any request starts.
        // The name dialog caps input at 10, so a longer name can only be one that arrived from the
        // loaded UserInfo.
        if (StringUtils.isEmpty(profile.name) || profile.name.length() > 10) {
            Toast.makeText(this, R.string.name_validation_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The introduction dialog has no length cap here, so this check enforces the limit. For
        // example, 401 characters shows a toast and nothing is sent, while 400 passes.
        if (profile.introduction.length() > 400) {
            Toast.makeText(this, R.string.introduction_validation_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Progress and the disabled button hold until the callback. The callback restores both
        // first, whether or not an error came back.
        showProgress(true);
        saveButton.setEnabled(false);
        LoginUser.profileUpdate(profile, new LoginUser.OnProfileUpdateCompleteListener() {
            @Override
            public void onComplete(Throwable error, UserInfo user) {
                saveButton.setEnabled(true);
                showProgress(false);
                // On error the screen stays open with every edit kept and the button enabled
                // again, so the user can tap save again.
                if (error == null) {
                    // This broadcast goes out first, and doFinish then sends
                    // PROFILE_EDIT_BROADCAST, so a successful save sends two local broadcasts.
                    final Intent intent = new Intent("profile_edit_finish_broadcast");
                    LocalBroadcastManager.getInstance(ProfileEditActivity.this).sendBroadcast(intent);

                    doFinish(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // getData is the content URI returned by the chooser. BitmapUtils turns it into a
            // Bitmap.
            final Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            // When no bitmap comes back, a toast is shown and both the view and the profile stay
            // unchanged.
            if (bitmap != null) {
                thumbnailView.setImageBitmap(bitmap);
                // The chosen image is kept as a temporary file on the profile, and thumbnailUrl is
                // left as it is. Nothing is sent until save runs.
                profile.thumbnailImageFile = BitmapUtils.createTempFile(this, bitmap);
            } else {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void createBirthdayPicker() {
        // Stays null when no birthday is stored, so the dialog gets no starting date from this
        // screen.
        Date birthday = null;
        if (StringUtils.isNotEmpty(profile.birthday)) {
            birthday = DateUtils.convertToDate(profile.birthday);
        }

        BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(
                birthday, new BirthDayFragmentDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                edited = true;

                // DatePicker months start at 0, so one is added before formatting. For example, 5
                // March 1990 arrives as (1990, 2, 5) and is passed on as (1990, 3, 5).
                profile.birthday = DateUtils.getSendAPIDateString(year, monthOfYear + 1, dayOfMonth);
                birthdayEdit.setText(profile.getDisplayBirthday());
            }
        });
        dialog.show(getFragmentManager(), "1");
    }

    private void initGenderTextAndClickListener() {
        final String[] genderArray = getResources().getStringArray(R.array.gender);
        final TextView genderEdit = (TextView) findViewById(R.id.genderEdit);
        // The stored gender code is used directly as an index into R.array.gender. For example,
        // code 1 shows the second entry.
        genderEdit.setText(genderArray[profile.gender] != null ? genderArray[profile.gender] : genderArray[0]);

        genderEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.gender);
                builder.setItems(genderArray, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        edited = true;

                        // The tapped position becomes the gender code, so codes and array
                        // positions stay the same numbers in both directions.
                        profile.gender = which;
                        genderEdit.setText(genderArray[which]);
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void initPrefectureTextAndClickListener() {
        final TextView prefectureEdit = (TextView) findViewById(R.id.prefectureEdit);
        String prefecture = PropertiesInfo.getPrefectureName(profile.prefecture);
        // An empty name from PropertiesInfo, for an id it does not map, is shown as the
        // unspecified text instead of a blank row.
        if (prefecture.equals(StringUtils.EMPTY)) {
            prefecture = getString(R.string.unspecified);
        }
        prefectureEdit.setText(prefecture);

        prefectureTouch = (LinearLayout) findViewById(R.id.prefectureTouch);
        prefectureTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefectureInputDialogHelper dialog = new PrefectureInputDialogHelper();
                // Despite its name, this listener delivers a prefecture id and its display name.
                // The id goes into the profile and the name into the row.
                dialog.show(ProfileEditActivity.this, new PrefectureInputDialogHelper.OnDateSetListener() {
                    @Override
                    public void onDateSet(int prefectureId, String prefecture) {
                        edited = true;

                        profile.prefecture = prefectureId;
                        prefectureEdit.setText(prefecture);
                    }
                });
            }
        });
    }

    private void initHeightTextAndClickListener() {
        final TextView heightEdit = (TextView) findViewById(R.id.heightEdit);
        // A null or non-positive height shows an empty row and hides the unit. For example, 0
        // gives an empty row with no unit, and 165 shows "165" with the unit visible.
        heightEdit.setText(profile.height != null && profile.height > 0 ? String.valueOf(profile.height) : "");

        final TextView heightUnit = (TextView) findViewById(R.id.heightUnit);
        heightUnit.setVisibility(profile.height != null && profile.height > 0 ? View.VISIBLE : View.GONE);

        final LinearLayout heightTouch = (LinearLayout) findViewById(R.id.heightTouch);
        heightTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HeightInputDialogHelper helper = new HeightInputDialogHelper();
                // Passes the current height, which may be null, to the helper. The callback
                // replaces it with the chosen int.
                helper.show(ProfileEditActivity.this, profile.height, new HeightInputDialogHelper.OnDateSetListener() {
                    @Override
                    public void onDateSet(int height) {
                        edited = true;
                        profile.height = height;
                        heightEdit.setText(height > 0 ? String.valueOf(height) : "");
                        // profile.height was just assigned, so it is not null here. The visibility
                        // depends only on whether height is greater than 0, for the same rule as
                        // the initial display.
                        final int visibility = profile.height != null && height > 0 ? View.VISIBLE : View.GONE;
                        heightUnit.setVisibility(visibility);
                    }
                });
            }
        });
    }

    private void initNameTextAndClickListener() {
        final TextView nameEdit = (TextView) findViewById(R.id.userName);
        nameEdit.setText(profile.name);
        nameEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(ProfileEditActivity.this);
                // The limit of 10 matches the check in save. The filter cuts off typed or pasted
                // text beyond 10 characters, so a name confirmed here cannot fail the length part
                // of that check.
                final int maxLength = 10;
                final InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                editText.setFilters(FilterArray);
                editText.setText(profile.name);
                // Puts the cursor at the end of the existing name so the user can keep typing from
                // there.
                editText.setSelection(editText.getText().length());
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.name_hint);
                // Only the positive button writes the name back. Dismissing the dialog any other
                // way leaves both the profile and the edited flag as they were.
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        edited = true;

                        profile.name = editText.getText().toString();
                        nameEdit.setText(profile.name);
                    }
                });
                builder.setView(editText);
                builder.show();
            }
        });
    }

    private void initUrlTextAndClickListener() {
        final TextView urlEdit = (TextView) findViewById(R.id.urlEdit);
        urlEdit.setText(profile.url);
        final LinearLayout urlTouch = (LinearLayout) findViewById(R.id.urlTouch);
        urlTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is stored exactly as typed. This screen does not trim or check it.
                final EditText editText = new EditText(ProfileEditActivity.this);
                editText.setText(profile.url);
                editText.setSelection(editText.getText().length());
                // Single-line input with the IME done action keeps the URL on one line and scrolls
                // it sideways.
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setLines(1);
                editText.setHorizontallyScrolling(true);
                editText.setSingleLine();
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setTitle(R.string.url_label);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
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

    /**
     * Facebookリンクの入力
     */
    private void initUrlFacebookTextAndClickListener() {
        // The Facebook row is set up only for the Vietnamese locale. Otherwise it keeps the
        // visibility the layout gives it and gets no listener.
        if (CustomLocale.isVietnamese()) {
            final TextView urlFacebookPageEdit = (TextView) findViewById(R.id.urlFacebookPageEdit);
            urlFacebookPageEdit.setText(profile.urlFacebookPage);
            final LinearLayout urlFacebookPageTouch = (LinearLayout) findViewById(R.id.urlFacebookPageTouch);
            urlFacebookPageTouch.setVisibility(View.VISIBLE);
            urlFacebookPageTouch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = LayoutInflater.from(ProfileEditActivity.this).inflate(R.layout.dialog_input_facebook_account, null);
                    final EditText editText = (EditText) view.findViewById(R.id.edtFacebook);
                    editText.setSelection(editText.getText().length());
                    editText.setLines(1);
                    editText.setHorizontallyScrolling(true);
                    editText.setSingleLine();
                    // The row shows the full stored value. The fixed page prefix is removed before
                    // editing so only the account part appears. For example, prefix plus "someone"
                    // becomes "someone".
                    if (!urlFacebookPageEdit.getText().toString().isEmpty()) {
                        editText.setText(urlFacebookPageEdit.getText().toString().replace("https://www.facebook.com/", ""));
                    }
                    final TextView textView = (TextView) view.findViewById(R.id.link_fb_temp);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                    builder.setTitle(R.string.profile_fb_page_input_dialog_title);
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            edited = true;

                            // The saved value is the text of the layout's link_fb_temp view plus
                            // the entered part. The prefix therefore comes from the dialog layout,
                            // not from this class.
                            profile.urlFacebookPage = textView.getText().toString() + editText.getText().toString();
                            urlFacebookPageEdit.setText(profile.urlFacebookPage);
                        }
                    });
                    builder.setView(view);
                    builder.show();
                }
            });
        }
    }

    private void initIntroTextAndClickListener() {
        final TextView introEdit = (TextView) findViewById(R.id.introductionEdit);
        introEdit.setText(profile.introduction);

        final LinearLayout introTouch = (LinearLayout) findViewById(R.id.introductionTouch);
        introTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The introduction editor comes from a layout, unlike the name and URL editors,
                // which are built in code. The EditText is looked up in it by id.
                View view = LayoutInflater.from(ProfileEditActivity.this).inflate(R.layout.intorduction_input, null);
                final EditText introEditText = (EditText) view.findViewById(R.id.introInput);
                introEditText.setText(profile.introduction);
                introEditText.setSelection(introEditText.getText().length());
                final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                builder.setView(view);
                builder.setTitle(R.string.introduction_hint);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edited = true;

                        // Only the positive button writes the text back. The 400-character limit
                        // is checked later, in save.
                        profile.introduction = introEditText.getText().toString();
                        introEdit.setText(profile.introduction);
                    }
                });
                builder.show();
            }
        });
    }

    // サムネイル画像
    private final View.OnClickListener onClickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Any app that can supply an image may answer this intent. Its result comes back
            // through onActivityResult with REQUEST_GALLERY.
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With unsaved edits, back shows the confirmation from ViewUtils and skips super, so the
        // default finish does not happen here. With no edits, back behaves as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && edited) {
            ViewUtils.backButtonFinishConfirm(this, getString(R.string.edit_cancel_notification));
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 終了処理
     */
    public void doFinish(boolean edited) {
        // One intent serves both as the broadcast and as the activity result, so both carry the
        // same PROFILE_EDIT flag. In this class it is only called from the save callback, with
        // true.
        Intent intent = new Intent(PROFILE_EDIT_BROADCAST);
        intent.putExtra(PROFILE_EDIT, edited);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        setResult(RESULT_OK, intent);
        finish();
    }
}
