/*
 * Host activity for the tutorial. It starts on Tutorial1Fragment in the content frame, and
 * fragments switch screens with setContentFragment, which keeps a back stack, or
 * setReplaceFragment, which clears it. The shared data object carries the user's choices between
 * screens. finish is overridden to ask for confirmation, and superFinish is the call that actually
 * closes. Activity results are forwarded to whichever fragment is in the content frame.
 */
package jp.lanmezo.coordisnap.fragment.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.io.File;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.CustomProgressDialog;
import jp.lanmezo.coordisnap.view.DialogDismisser;

/**
 * チュートリアルアクティビティ
 */
public class TutorialActivity extends FragmentActivity {

    public static final String GA_CATEGORY = "Tutorial";

    private CustomProgressDialog mDialog;

    /**
     * One instance per activity, reached by fragments through their cast host; Tutorial6Fragment
     * reads selecteUserId and gender and updates watchCount.
     */
    public final Tutorial data = new Tutorial();
    public class Tutorial {
        public long selecteUserId;
        public String username = "";
        public int gender = 2;
        public Bitmap thumbnailBitmap;
        public File thumbnailImageFile;
        public int watchCount = 0;
        public String birthday = "";

        public String getDisplayBirthday() {
            return DateUtils.getDate(birthday);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame_no_menu);

        // Only on first creation; after recreation the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Tutorial1Fragment()).commit();
        }
    }

    public void setContentFragment(Fragment fragment){
        // Added to the back stack, so Back undoes the replace and returns to the previous screen.
        getSupportFragmentManager().beginTransaction().addToBackStack("tutorial").replace(R.id.content_frame, fragment).commit();
    }

    public void setReplaceFragment(Fragment fragment){
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack. The
        // replace is then not added to it, so Back cannot return to earlier screens.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void finish(){
        // Every call to finish, including Back from the last back-stack entry, shows this
        // confirmation; only yes closes the activity, through superFinish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.tutorial_alert, null);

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

    public void superFinish(){
        super.finish();
    }

    public void showCustomDialog(boolean show){
        showCustomDialog(show, "");
    }

    /**
     * The dialog is created lazily on the first call, and text is applied only then, so later
     * calls with other text keep the first text. Exceptions from show or dismiss are logged and
     * swallowed.
     */
    public void showCustomDialog(boolean show, String text){
        if (mDialog == null) {
            mDialog = new CustomProgressDialog(this);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setText(text);
        }
        try {
            if(show){
                mDialog.show();
            }else {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        } catch (Exception e) {
            GLog.e("", "dialog Exception", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the fragment currently in the content frame, where
        // Tutorial1Fragment checks for a login result.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
