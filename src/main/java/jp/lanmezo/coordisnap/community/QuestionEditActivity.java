/*
 * Lets the owner of a question thread rewrite its body or delete it. startCommunityEditActivity
 * packs the thread id, body, urgent flag and middle thumbnail URL into extras. onCreate reads them
 * back to show the old body and image as reference beside an empty editor, and typing enables the
 * send button. Sending PUTs the new body and, on a non-null reply, returns the updated thread as
 * JSON under new_thread and closes. Deleting asks for confirmation, shows progress, calls the
 * delete API and on success returns from_delete true after a completion dialog. Once the text has
 * been touched, the back key asks before leaving.
 */
package jp.lanmezo.coordisnap.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 質問掲示板のスレッド編集を行うアクティビティ
 */
public class QuestionEditActivity extends EditDialogActivity {
    private EditText commentEdit;
    private ImageView image;
    private Button uploadButton;
    private long communityId;
    /**
     * Set by the text watcher on the first change and never cleared, so the back-key confirmation
     * appears even if the original text is restored.
     */
    private boolean edited = false;

    /**
     * 編集画面を開く際に呼び出します。
     * 編集するスレッドの情報を渡します。
     *
     * @param bbsThread 編集するスレッド
     * @param caller 戻り値を受け取るフラグメント
     * @param requestCode リクエストコード
     */
    public static void startCommunityEditActivity(BbsThread bbsThread, Fragment caller, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putLong("community_id", bbsThread.id);
        bundle.putString("body", bbsThread.body);
        bundle.putBoolean("urgent", bbsThread.urgent);
        // The thumbnail key is written only when the thread has an image; onCreate hides the image
        // view when the key is missing or empty.
        if (bbsThread.thumbnail != null) bundle.putString("thumbnail", bbsThread.thumbnail.middle.url);
        Intent intent = new Intent(caller.getActivity(), QuestionEditActivity.class);
        intent.putExtras(bundle);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.community_edit);
        ToolbarInitializeHelper.initialize(this, getString(R.string.community_edit_community_title));

        final TextView bodyTitle = (TextView) findViewById(R.id.community_body_title);
        TextView beforeText = (TextView) findViewById(R.id.before_text);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        image = (ImageView) findViewById(R.id.image);
        uploadButton = (Button) findViewById(R.id.upload_thread);
        Button deleteButton = (Button) findViewById(R.id.delete_button);

        commentEdit.addTextChangedListener(new MyBodyTextWatcher());

        // Starts disabled; MyBodyTextWatcher enables it once the editor holds at least one
        // character.
        uploadButton.setEnabled(false);
        uploadButton.setOnClickListener(new MyUploadButtonClickListener());
        deleteButton.setOnClickListener(new MyDeleteButtonClickListener());

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are required, so launching this screen without them fails immediately in
        // onCreate.
        if (bundle == null) {
            throw new IllegalArgumentException("Please set argments with Bundle.");
        }
        beforeText.setText(bundle.getString("body"));
        if (StringUtils.isNotEmpty(bundle.getString("thumbnail"))) {
            ImageLoader.loadImage(this, image, bundle.getString("thumbnail"));
        } else {
            image.setVisibility(View.GONE);
        }
        // Bundle.getLong yields 0 when the key is absent.
        communityId = bundle.getLong("community_id");
        // 質問掲示板の場合は本文タイトルを変える
        bodyTitle.setText(getString(R.string.community_question_body_title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK is handled; the decoded bitmap replaces the shown
        // image, or a toast appears when decoding yields null.
        int REQUEST_GALLERY = 100;
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            if (bitmap == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                image.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * スレッドのアップロードを実行します。
     */
    public void doUpload() {
        GAHelper.sendScreenNameAndEvent(this, "thread_add_postscript");

        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // Only the editor's text is sent with the thread id; the urgent flag and the image are not
        // part of this request.
        api.bbsThreadsPut(communityId, commentEdit.getText().toString(), new MyEditAPIClient());
    }

    // スレッド編集時のクライアントクラス
    private class MyEditAPIClient extends ApiCallback<BbsThreadResultWrapper> {

        @Override
        public void success(BbsThreadResultWrapper result, Response response) {
            // When the reply body is null nothing happens: no result is set and the screen stays
            // open.
            if (result != null) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                // The updated thread travels as a JSON string under new_thread for the caller to
                // parse back.
                bundle.putString("new_thread", GsonUtil.toJSON(result.bbsThread));
                data.putExtras(bundle);

                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * スレッドの削除を実行します。
     */
    public void doDelete() {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        api.bbsThreadsDelete(communityId, new MyDeleteAPIClient());
    }

    // スレッド削除時のクライアントクラス
    private class MyDeleteAPIClient extends ApiCallback<JustMessage> {
        @Override
        public void success(JustMessage result, Response response) {
            // RESULT_OK is set first without data so a null reply still reports success; a
            // non-null reply replaces it with data carrying from_delete.
            showProgress(false);
            setResult(RESULT_OK);
            if (result != null) {
                GAHelper.sendScreenNameAndEvent(QuestionEditActivity.this, "delete_thread");

                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_delete", true);
                data.putExtras(bundle);
                setResult(RESULT_OK, data);

                AlertDialog.Builder builder = new AlertDialog.Builder(QuestionEditActivity.this);
                builder.setMessage(getString(R.string.community_delete_complete));
                // Not cancelable, so the yes button, which finishes the activity, is the only way
                // to close the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The base callback handles the error first; hiding the progress afterwards lets the
            // user try again.
            super.failure(error);
            showProgress(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 編集中に戻るボタンが押されたら終了確認を出す
        if ((keyCode == KeyEvent.KEYCODE_BACK) && edited) {
            ViewUtils.backButtonFinishConfirm(this, getString(R.string.edit_cancel_notification));
            // The superclass is skipped so the key does not close the screen directly; leaving is
            // left to the confirmation.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 編集送信ボタン押下時のリスナ
    private class MyUploadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            doUpload();
        }
    }

    private class MyDeleteButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(QuestionEditActivity.this);
            builder.setMessage(R.string.confirm_delete_coordi);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Progress shown here is hidden again by MyDeleteAPIClient on success or
                    // failure.
                    showProgress(true);
                    doDelete();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
        }
    }

    // 本文編集時のリスナ
    public class MyBodyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change counts, including deleting back to empty text.
            edited = true;
        }

        /**
         * Typing one character enables sending; clearing the field disables it again.
         */
        @Override
        public void afterTextChanged(Editable s) {
            /* 本文が空でなければ投稿を有効にする */
            uploadButton.setEnabled(commentEdit.getText().length() > 0 ? true : false);
        }
    }
}
