package jp.lanmezo.coordisnap.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.CustomProgressDialog;
import jp.lanmezo.coordisnap.view.DialogDismisser;

public class TutorialActivity extends FragmentActivity {

    /**
     * True between onSaveInstanceState and the next onStart or onRestoreInstanceState; during that
     * time fragment transactions cannot be committed.
     */
    private boolean activitySaved;
    private CustomProgressDialog mDialog;
    public static final String GA_CATEGORY = "Tutorial";

    /**
     * Inner class, not static, so each instance belongs to this activity. Fragments reach it
     * through their cast to TutorialActivity.
     */
    public class Tutorial {
        public String username = "";
        public int gender = 2;
        public int watchCount = 0;
        public int height = 0;
        public int prefectureId = 1;
        public String birthday = "";
        public File thumbnailImageFile;
        public Bitmap thumbnailBitmap;

        public String getDisplayBirthday() {
            return DateUtils.getDate(birthday);
        }
    }

    public final Tutorial data = new Tutorial();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tutorial);
        // On recreation the fragment manager restores the shown step itself, so the first step is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new Tutorial1Fragment()).commit();
        }
    }

    public void setContentFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().addToBackStack("tutorial")
                .replace(R.id.content_frame, fragment).commit();
    }

    public void setReplaceFragment(Fragment fragment) {
        // When state is already saved, a commit would throw IllegalStateException, so the tutorial
        // ends instead of switching step.
        if (activitySaved) {
            superFinish();
        } else {
            // Popping with a null name and INCLUSIVE empties the whole back stack, so back from
            // the new fragment leaves the tutorial instead of going to earlier steps.
            getSupportFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activitySaved = false;
        // Checked on every start, so a user who is already logged in, or who logs in from a step,
        // never stays in the tutorial.
        if (LoginUser.isLoggedIn()) {
            superFinish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activitySaved = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        activitySaved = false;
    }

    @Override
    public void finish() {
        // Every call, including back presses on the root step and the fragments' own finish calls,
        // ends up here. The activity closes only if "Yes" is chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.tutorial_alert,
                null);
        builder.setView(layout);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                superFinish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogDismisser());
        builder.show();
    }

    public void superFinish() {
        super.finish();
    }

    public void showCustomDialog(boolean show) {
        showCustomDialog(show, "");
    }

    /**
     * The dialog is created once and reused. The text is set only at creation, so the text from
     * the first call wins. Exceptions while showing or dismissing, such as the window having gone,
     * are logged instead of being thrown.
     */
    public void showCustomDialog(boolean show, String text) {
        if (mDialog == null) {
            mDialog = new CustomProgressDialog(this);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setText(text);
        }
        try {
            if (show) {
                mDialog.show();
            } else if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            GLog.e("", "dialog Exception", e);
        }
    }

    /**
     * 中に配置されたFragmentのonActivityResultを呼び出すため。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment currently in content_frame receives the result, so a result that
        // arrives after the step has changed goes to the new step.
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
