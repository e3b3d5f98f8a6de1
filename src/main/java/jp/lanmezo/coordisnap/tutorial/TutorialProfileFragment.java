/*
 * Collects the tutorial's profile fields (nickname, thumbnail, birthday, language, gender, height
 * and prefecture) and writes each choice straight into the hosting TutorialActivity's shared data
 * object, so the values survive when this view is rebuilt. onCreateView fills the widgets from
 * that data and, for a logged-in user, from the server's user info, then attaches one click
 * listener per field. Next is enabled only while the nickname is non-empty. Tapping it calls
 * register, which either updates the existing profile or performs a simple registration, and on
 * success replaces this screen with Tutorial6Fragment.
 */
package jp.lanmezo.coordisnap.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.Date;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.HeightInputDialogHelper;
import jp.lanmezo.coordisnap.util.PrefectureInputDialogHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;

public class TutorialProfileFragment extends TutorialBaseFragment {

    private final static String GA_ACTION = "Profile";

    /**
     * Set in onCreateView. Every listener and callback reads and writes activity.data through it,
     * so it must be assigned before any of them run.
     */
    private TutorialActivity activity;
    private EditText nickName;
    private TextView languageEdit;
    private TextView placeEdit;
    private RoundedImageView thumbnailView;
    private ImageView thumbnailViewPlus;
    private TextView nextButton;
    private TextView birthdayEdit;
    private TextView genderEdit;
    private TextView heightEdit;
    private TextView heightUnit;
    /**
     * Gender labels from resources. activity.data.gender is used directly as an index into this
     * array, so a stored gender outside its range would throw in onCreateView.
     */
    private String[] genderArray;

    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private final int REQUEST_GALLERY = 100;
    private final View.OnClickListener onClickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks any app that can return content with an image MIME type. The chosen item comes
            // back to onActivityResult as the Uri in the result Intent.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_profile, null);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolBar.setTitle(R.string.setup_profile);

        // The cast assumes this fragment is always hosted by TutorialActivity; any other host
        // throws ClassCastException here.
        activity = (TutorialActivity) getActivity();
        genderArray = getResources().getStringArray(R.array.gender);

        thumbnailViewPlus = (ImageView) view.findViewById(R.id.thumbnail_plus);

        thumbnailView = (RoundedImageView) view.findViewById(R.id.thumbnail);
        // A bitmap picked earlier in the tutorial is shown again and the plus badge is hidden.
        // Otherwise the layout's own image stays.
        if (activity.data.thumbnailBitmap != null) {
            thumbnailView.setImageBitmap(activity.data.thumbnailBitmap);
            thumbnailViewPlus.setVisibility(View.GONE);
        }

        LinearLayout setProfileImageLayout = (LinearLayout) view.findViewById(R.id.set_profile_image_layout);
        setProfileImageLayout.setOnClickListener(onClickImageListener);
        setProfileImageLayout.setEnabled(true);
        ViewUtils.addRippleEffectView(setProfileImageLayout);

        nextButton = (TextView) view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before registering to block a second tap. Only a failed simpleRegister
                // or profileUpdate turns it back on.
                nextButton.setEnabled(false);
                register();
            }
        });

        nickName = (EditText) view.findViewById(R.id.nicknameEdit);
        // setText runs before the TextWatcher below is attached, so afterTextChanged does not fire
        // for it. That is why enableNextButton is called explicitly.
        if (activity.data.username.length() > 0) {
            nickName.setText(activity.data.username);
            enableNextButton();
        }
        nickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including clearing the field, is copied into the shared data so that
                // Next and register see the current name. The analytics event fires on every
                // change, not once.
                activity.data.username = nickName.getText().toString();
                enableNextButton();
                GAHelper.sendEvent("Tutorial", GA_ACTION, "Nickname");
            }
        });

        birthdayEdit = (TextView) view.findViewById(R.id.birthdayEdit);
        // An empty birthday string means none has been chosen, so the field keeps its layout
        // default.
        if (activity.data.birthday.length() > 0) {
            birthdayEdit.setText(activity.data.getDisplayBirthday());
        }
        LinearLayout birthdayTouch = (LinearLayout) view.findViewById(R.id.birthdayTouch);
        birthdayTouch.setOnClickListener(new BirthdayOnClickListener());
        ViewUtils.addRippleEffectView(birthdayTouch);

        languageEdit = (TextView) view.findViewById(R.id.languageEdit);
        languageEdit.setText(CustomLocale.getLanguageName());
        LinearLayout languageTouch = (LinearLayout) view.findViewById(R.id.languageTouch);
        languageTouch.setOnClickListener(new LanguageOnClickListener());
        ViewUtils.addRippleEffectView(languageTouch);

        genderEdit = (TextView) view.findViewById(R.id.genderEdit);
        genderEdit.setText(genderArray[activity.data.gender]);
        LinearLayout genderTouch = (LinearLayout) view.findViewById(R.id.genderTouch);
        genderTouch.setOnClickListener(new GenderOnClickListener());
        ViewUtils.addRippleEffectView(genderTouch);

        // For a logged-in user, the server's name and birthday fill activity.data where it is still
        // empty. The thumbnail is loaded from its URL and is not stored as thumbnailBitmap.
        if (LoginUser.isLoggedIn()) {
            UserInfo userInfo = LoginUser.getUserInfo();
            if (userInfo != null) {
                if (activity.data.username.length() == 0) {
                    // The TextWatcher is already attached at this point, so this setText also
                    // fires afterTextChanged, which copies the name and sends a Nickname event.
                    nickName.setText(userInfo.user.userName);
                    activity.data.username = userInfo.user.userName;
                }
                if (userInfo.user.birthday != null && activity.data.birthday.length() == 0) {
                    activity.data.birthday = userInfo.user.birthday;
                    birthdayEdit.setText(activity.data.getDisplayBirthday());
                }
                thumbnailViewPlus.setVisibility(View.GONE);
                // Picasso loads asynchronously, so the image appears after onCreateView returns. A
                // bitmap picked later in onActivityResult replaces it in the same view.
                Picasso.with(getActivity())
                        .load(userInfo.profile_thumbnail)
                        .into(thumbnailView);
                // Re-evaluated because the name may have just come from the server. An empty
                // server name leaves Next disabled.
                enableNextButton();
            }
        }

        LinearLayout heightTouch = (LinearLayout) view.findViewById(R.id.heightTouch);
        heightEdit = (TextView) view.findViewById(R.id.heightEdit);
        heightUnit = (TextView) view.findViewById(R.id.heightUnit);
        // The unit label is hidden unless a positive height exists. A height of 0 or less counts
        // as not set, the same rule HeightOnClickListener applies.
        heightUnit.setVisibility(View.GONE);
        heightTouch.setOnClickListener(new HeightOnClickListener());
        if (activity.data.height > 0) {
            heightUnit.setVisibility(View.VISIBLE);
            heightEdit.setText(Integer.toString(activity.data.height));
        }

        placeEdit = (TextView) view.findViewById(R.id.placeEdit);
        LinearLayout placeTouch = (LinearLayout) view.findViewById(R.id.placeTouch);
        placeTouch.setOnClickListener(new PlaceOnClickListener());
        // The code treats prefecture id 1 as the unset value, so the field stays blank for it.
        // LanguageOnClickListener resets to the same id.
        if (activity.data.prefectureId != 1) {
            placeEdit.setText(PropertiesInfo.getPrefectureName(activity.data.prefectureId));
        }

        Apsalar.event("プロフィール入力画面");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is required because a cancelled pick may deliver no Intent, and data.getData()
        // would then fail. The getActivity() check skips a result that arrives after this fragment
        // is detached.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && getActivity() != null) {
            Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getActivity(), data.getData());
            if (bitmap == null) {
                Toast.makeText(getActivity(), R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                GAHelper.sendEvent("Tutorial", GA_ACTION, "Thumbnail");
                thumbnailViewPlus.setVisibility(View.GONE);
                thumbnailView.setImageBitmap(bitmap);
                // Two forms are kept: the bitmap for redisplay in onCreateView, and a temp file
                // that register attaches to the profile update when it is non-null.
                activity.data.thumbnailBitmap = bitmap;
                activity.data.thumbnailImageFile = BitmapUtils.createTempFile(getActivity(), bitmap);
            }
        }
    }

    private void enableNextButton() {
        // Only the nickname decides whether Next is enabled. Birthday, gender, height and
        // prefecture are optional.
        nextButton.setEnabled(activity.data.username.length() > 0);
    }

    private void register() {
        // The progress dialog opened here is closed in the callbacks of both branches, on success
        // and on failure alike.
        activity.showCustomDialog(true);
        if (LoginUser.isLoggedIn()) {
            // Starts from the stored user info, so fields this screen does not edit keep their
            // server values. Only name, gender, birthday and, when an image was picked, the
            // thumbnail file are overwritten; height and prefecture are not copied into the
            // profile.
            Profile profile = new Profile(LoginUser.getUserInfo());
            profile.name = activity.data.username;
            profile.gender = activity.data.gender;
            profile.birthday = activity.data.birthday;
            if (activity.data.thumbnailImageFile != null)
                profile.thumbnailImageFile = activity.data.thumbnailImageFile;
            LoginUser.profileUpdate(profile, new LoginUser.OnProfileUpdateCompleteListener() {
                @Override
                public void onComplete(Throwable error, UserInfo user) {
                    activity.showCustomDialog(false);
                    // On error the user stays here and can tap Next again.
                    if (error != null) {
                        nextButton.setEnabled(true);
                        return;
                    }
                    activity.setReplaceFragment(new Tutorial6Fragment());
                }
            });
        } else {
            // With no login, the whole activity.data object is handed to simpleRegister rather
            // than a Profile.
            LoginUser.simpleRegister(new LoginUser.OnCompleteListener() {
                @Override
                public void onComplete(RetrofitError error) {
                    activity.showCustomDialog(false);
                    if (error != null) {
                        nextButton.setEnabled(true);
                    } else {
                        GAHelper.sendEvent("Tutorial", GA_ACTION, "rom");
                        // Set only on this new-registration path, never after a profile update.
                        PreferencesUtils.putBirthDayDialogEnable(true);
                        activity.setReplaceFragment(new Tutorial6Fragment());
                    }
                }
            }, activity.data);
        }
    }

    private class LanguageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The picker updates languageEdit. A locale change clears the prefecture back to the
            // unset id 1 with blank text, so a prefecture chosen under the old language is not
            // kept.
            CustomLocale.showPickerDialog(activity, languageEdit, new CustomLocale.OnLocaleDialogListener() {
                @Override
                public void onLocaleChange() {
                    placeEdit.setText("");
                    activity.data.prefectureId = 1;
                }
            });
            // Sent when the picker opens, whether or not a language is then chosen.
            GAHelper.sendEvent("Tutorial", GA_ACTION, "Language");
        }
    }

    private class PlaceOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            PrefectureInputDialogHelper helper = new PrefectureInputDialogHelper();
            helper.show(getActivity(), new PrefectureInputDialogHelper.OnDateSetListener() {
                @Override
                public void onDateSet(int prefectureId, String prefectureText) {
                    placeEdit.setText(prefectureText);
                    // Both the visible name and the id come from the helper, so the text and the
                    // stored id stay in step.
                    activity.data.prefectureId = prefectureId;
                    GAHelper.sendEvent("Tutorial", GA_ACTION, "Prefecture");
                }
            });
        }
    }

    private class HeightOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            HeightInputDialogHelper helper = new HeightInputDialogHelper();
            // The current height is passed as the dialog's starting value.
            helper.show(getActivity(), activity.data.height, new HeightInputDialogHelper.OnDateSetListener() {
                @Override
                public void onDateSet(int height) {
                    activity.data.height = height;
                    // Example: choosing 170 shows "170" with the unit visible and logs Height. A
                    // result of 0 blanks the text and hides the unit, matching onCreateView's
                    // rule.
                    if (height > 0) {
                        heightEdit.setText(String.valueOf(height));
                        GAHelper.sendEvent("Tutorial", GA_ACTION, "Height");
                        heightUnit.setVisibility(View.VISIBLE);
                    } else {
                        heightEdit.setText("");
                        heightUnit.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private class GenderOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.gender);
            builder.setItems(genderArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped row position is stored as the gender code, so stored codes are
                    // exactly indexes into genderArray.
                    activity.data.gender = which;
                    genderEdit.setText(genderArray[which]);
                    GAHelper.sendEvent("Tutorial", GA_ACTION, "Gender");
                }
            })
                .create()
                .show();
        }
    }

    private class BirthdayOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Date birthday = null;
            // The stored string is parsed only when it is non-empty. Otherwise the dialog receives
            // a null Date.
            if (StringUtils.isNotEmpty(activity.data.birthday)) {
                birthday = DateUtils.convertToDate(activity.data.birthday);
            }
            BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(birthday, new BirthDayFragmentDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months start at 0, hence the +1. Picking 5 March 1990 arrives as
                    // (1990, 2, 5) and is sent as getSendAPIDateString(1990, 3, 5).
                    activity.data.birthday = DateUtils.getSendAPIDateString(year, monthOfYear + 1, dayOfMonth);
                    birthdayEdit.setText(activity.data.getDisplayBirthday());
                    GAHelper.sendEvent("Tutorial", GA_ACTION, "Birthday");
                    enableNextButton();
                }
            });
            dialog.show(activity.getFragmentManager(), "1");
        }
    }
}
