/*
 * Lets the user choose between uploading a coordinate or an item, opens the matching upload
 * screen, and afterwards routes to the user's page. The upload screens are opened from this
 * activity, and onActivityResult compares the returned requestCode with RESULT_OK_COORDI and
 * RESULT_OK_ITEM to choose the UserActivity tab. Every outcome of onActivityResult ends this
 * activity.
 */
package jp.lanmezo.coordisnap.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

public class UploadCoordinateOrItemSelectActivity extends AppCompatActivity {

    /**
     * Although named like result codes, these two values are compared with requestCode in
     * onActivityResult.
     */
    public static final int RESULT_OK_COORDI = 100;
    public static final int RESULT_OK_ITEM = 101;

    /**
     * Started for a result, so the caller's onActivityResult runs when this activity finishes;
     * this activity never calls setResult.
     */
    public static void startUploadSelectActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, UploadCoordinateOrItemSelectActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startUploadSelectActivity(Fragment content, int requestCode) {
        // Delegates to the Activity overload, so the result is delivered to the host activity's
        // onActivityResult rather than the fragment's.
        Activity activity = content.getActivity();
        startUploadSelectActivity(activity, requestCode);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        setContentView(R.layout.upload_select);
        ToolbarInitializeHelper.initialize(this, getString(R.string.send_button_title));

        LinearLayout button = (LinearLayout) findViewById(R.id.coordi_upload_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(UploadCoordinateOrItemSelectActivity.this, "coordi upload button press");
                // onActivityResult maps a requestCode equal to RESULT_OK_COORDI to the coordinate
                // tab.
                UploadCoordiActivity.startUploadCoordiActivity(UploadCoordinateOrItemSelectActivity.this, RESULT_OK_COORDI);
            }
        });

        LinearLayout mixidButton = (LinearLayout) findViewById(R.id.item_upload_button);
        mixidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GAHelper.sendScreenNameAndEvent(UploadCoordinateOrItemSelectActivity.this, "item upload button press");
                // Same pattern with RESULT_OK_ITEM, which onActivityResult maps to the item tab.
                UpLoadItemActivity.startItemUpLoadActivity(UploadCoordinateOrItemSelectActivity.this, RESULT_OK_ITEM, UpLoadItemActivity.FromWhere.LEFT_MENU);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled upload, simply closes this chooser.
        if (resultCode == RESULT_OK) {
            //投稿が成功したことを確認する処理を追加したい

            UserInfo userInfo = LoginUser.getUserInfo();
            // Without the logged-in user's info there is no page to open, so the error is logged
            // and the chooser closes.
            if (userInfo == null) {
                GLog.e("CoorinateOrItemSelectUploadActivity", "userInfo is null");
                finish();
            } else {
                //投稿が成功したらリロードするページを指定する　デフォルト:登録情報
                UserActivity.Page page = UserActivity.Page.PROFILE;
                //コーディネート投稿なら投稿したタブに飛ぶ
                if (requestCode == RESULT_OK_COORDI) {
                    // Example: a successful coordinate upload returns with requestCode 100, which
                    // selects COORDINATE; 101 selects ITEM, and any other code keeps PROFILE.
                    page = UserActivity.Page.COORDINATE;
                }
                if (requestCode == RESULT_OK_ITEM) {
                    page = UserActivity.Page.ITEM;
                }
                // The chooser finishes after opening the user's page, so back navigation does not
                // return to it.
                UserActivity.startActivity(this, userInfo, page);
                finish();
            }
        } else {
            finish();
        }
    }
}
