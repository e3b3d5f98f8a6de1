/*
 * Lets a user post a new question thread with a body, an optional image and an urgent flag.
 * Tapping the image area opens a content chooser under REQUEST_GALLERY. onActivityResult decodes
 * the pick, and setBitmap shows it and writes it to a temporary file kept in sendFile, the only
 * source of the image sent on upload. The send button asks for confirmation, then doUpload posts
 * to board 1 with progress shown and finishes with RESULT_OK on success. The chosen bitmap is
 * saved in instance state and passed through setBitmap again on recreation, and the back key asks
 * before leaving once anything was edited.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;

import java.io.File;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.BooleanUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * 質問掲示板のアップロードを行う
 */
public class QuestionUpLoadActivity extends EditDialogActivity {
    /**
     * Shared by the chooser launch and onActivityResult to recognise the gallery result.
     */
    private final int REQUEST_GALLERY = 100;
    /**
     * Bundle key under which onSaveInstanceState stores the bitmap and onCreate restores it.
     */
    private static final String BITMAP_IMAGE = "bitmap_image";

    private EditText commentEdit;
    private ImageView image;
    private Button uploadButton;
    private CheckBox urgentCheck;
    private FrameLayout imageFrame;
    private ImageButton imageAddButton;
    private boolean edited = false;

    /**
     * Null means no image is sent; set by setBitmap and cleared by the delete button, which leaves
     * the bitmap in the image view.
     */
    private File sendFile;

    /**
     * アップロード画面を開くメソッド
     * @param activity 呼び出し元のアクティビティ
     * @param requestCode リクエストコード
     */
    public static void startActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, QuestionUpLoadActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.community_question_upload);
        ToolbarInitializeHelper.initialize(this, getString(R.string.community_question_title_label));

        imageAddButton = (ImageButton) findViewById(R.id.image_add_button);
        TextView editSpaceTitle = (TextView) findViewById(R.id.edit_space_title);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        image = (ImageView) findViewById(R.id.image);
        uploadButton = (Button) findViewById(R.id.upload_thread);
        imageFrame = (FrameLayout) findViewById(R.id.image_frame);
        urgentCheck = (CheckBox) findViewById(R.id.urgent_check);

        // Both the shown image and the add button open the chooser, so tapping a chosen image
        // replaces it.
        image.setOnClickListener(new MyImageClickListener());
        Dimmer.setDimmer(imageAddButton, new MyImageClickListener()) ;

        uploadButton.setOnClickListener(new MyUploadButtonClickListener());
        ImageView imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteButtonOnClickListener());

        TextView policyText = (TextView) findViewById(R.id.policy);

        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(
                        QuestionUpLoadActivity.this,
                        Constants.PAGE_URL_AGREEMENT,
                        QuestionUpLoadActivity.this.getString(R.string.policy));
            }
        });

        // Resolves selectableItemBackground from the theme so the policy link shows the standard
        // touch highlight.
        TypedValue outValue = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        policyText.setBackgroundResource(outValue.resourceId);

        commentEdit.addTextChangedListener(new MyBodyTextWatcher());

        // Disabled until MyBodyTextWatcher sees a non-empty body.
        uploadButton.setEnabled(false);

        editSpaceTitle.setText(getString(R.string.community_question_body_title));
        GAHelper.sendEvent("community_upload", getString(R.string.community_question_title_label));

        // On recreation a saved bitmap is fed back through setBitmap, which also writes a fresh
        // temporary file and restores the frame visibility.
        if (savedInstanceState != null) {
            Bitmap bitmap = savedInstanceState.getParcelable(BITMAP_IMAGE);
            if (bitmap != null) {
                setBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the bitmap the image view holds, unless the image was removed.
        Bitmap bitmap = ViewUtils.getBitmapImageView(image);
        // sendFile tells a removed image apart: deleting only hides the frame and leaves the
        // bitmap in the view, so without this check a removed image would reappear after
        // recreation.
        if (bitmap != null && sendFile != null)
            outState.putParcelable(BITMAP_IMAGE, bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // A null bitmap shows a toast and leaves the current image and the edited flag
            // unchanged.
            Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            if (bitmap == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                // ビットマップ取得に成功した
                edited = true;
                setBitmap(bitmap);
            }
        }
    }

    /**
     * 表示するImageViewに対してBitmapを設定するメソッド
     * @param bitmap 表示する画像
     */
    private void setBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
        // Every call creates a new temporary file from the bitmap; sendFile then points at the
        // latest one.
        sendFile = BitmapUtils.createTempFile(this, bitmap);

        imageAddButton.setVisibility(View.GONE);
        imageFrame.setVisibility(View.VISIBLE);
    }

    public void doUpload() {
        showProgress(true);

        // Without an image the API receives a null file.
        TypedFile file = null;
        if (sendFile != null) {
            file = new TypedFile("image/*", sendFile);
        }
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // Board id 1 selects the question board; BooleanUtils.toInteger turns the urgent checkbox
        // into 1 when checked and 0 otherwise.
        api.bbsThreadsPost(1/*質問掲示板*/, commentEdit.getText().toString(), BooleanUtils.toInteger(urgentCheck.isChecked()),
                file, new MyUploadAPIClient());
    }

    // スレッド追加時のクライアントクラス
    private class MyUploadAPIClient extends ApiCallback<BbsThreadResultWrapper> {

        @Override
        public void success(BbsThreadResultWrapper result, Response response) {
            // The reply's content is not read; reaching success is enough to report RESULT_OK to
            // the caller and close.
            showProgress(false);
            Apsalar.event("質問");
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            // Base error handling runs first, then the progress is hidden so the form can be sent
            // again.
            super.failure(error);
            showProgress(false);
        }
    }


    public void dialogForSend() {
        // Choosing no only dismisses the dialog; yes runs doUpload.
        new AlertDialog.Builder(this)
                .setMessage(R.string.community_upload_confirm_label)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpload();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 編集中に戻るボタンが押されたら終了確認を出す
        if ((keyCode == KeyEvent.KEYCODE_BACK) && edited) {
            ViewUtils.backButtonFinishConfirm(this, getString(R.string.upload_cancel_notification));
            // Skips the superclass so the screen stays open until the user answers the
            // confirmation.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 投稿ボタン押下時のリスナ
    private class MyUploadButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dialogForSend();
        }
    }

    // 画像選択
    private class MyImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY); // 後で結果を取得するように呼び出し
        }
    }

    // 画像削除
    private class MyImageDeleteButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clears only sendFile and the frame visibility; the edited flag stays set and the
            // image view keeps its bitmap.
            imageFrame.setVisibility(View.GONE);
            imageAddButton.setVisibility(View.VISIBLE);
            sendFile = null;
        }
    }


    // 本文編集時のリスナ
    public class MyBodyTextWatcher implements TextWatcher {

        public MyBodyTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change marks the form edited, even clearing it again.
            edited = true;
        }

        /**
         * One character enables posting; an empty body disables it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            /* 本文が空でなければ投稿を有効にする */
            uploadButton.setEnabled(commentEdit.getText().length() > 0 ? true : false);
        }
    }
}
