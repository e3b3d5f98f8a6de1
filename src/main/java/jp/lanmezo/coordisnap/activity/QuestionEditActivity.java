/*
 * Lets the user rewrite the body of an existing question thread or delete it. A fragment opens it
 * through startCommunityEditActivity, which puts the thread's id, body and thumbnail URL into the
 * intent extras. onCreate reads those extras back, shows the old body and the thumbnail, and keeps
 * the id in communityId for both server calls. Typing marks the screen as edited and enables
 * upload once the field holds text. Upload posts the id and new body and returns the updated
 * thread as JSON. Delete asks for confirmation, posts the id, and finishes after the user
 * acknowledges the result. Back with unsaved typing asks before leaving.
 */
package jp.lanmezo.coordisnap.activity;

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

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;

import org.apache.commons.lang3.StringUtils;

public class QuestionEditActivity extends EditDialogActivity {


    /**
     * 編集内容を送信するためのボタン
     */
    private Button uploadButton;

    /**
     * Starts the delete flow; nothing is sent until the user confirms in
     * MyDeleteButtonClickListener's dialog.
     */
    private Button deleteButton;

    /**
     * アップロードする画像
     */
    private ImageView image;

    /**
     * 説明文の見出し
     */
    private TextView bodyTitle;

    /**
     * 編集前の投稿文
     */
    private TextView beforeText;

    /**
     * 編集後の投稿文
     */
    private EditText commentEdit;


    /**
     * ギャラリーを選択時のリクエストコード
     */
    private final int REQUEST_GALLERY = 100;

    /**
     * コミュニティID
     */
    private long communityId;

    /**
     * ページを離れる際に破棄通知をするかどうかの判定
     */
    private boolean edited = false;


    /**
     * The extra keys must match the ones onCreate reads: "community_id", "body" and "thumbnail".
     * The thumbnail key is set only when the thread has one, and its absence makes onCreate hide
     * the image. The outcome returns to the fragment's onActivityResult with the given
     * requestCode.
     */
    public static void startCommunityEditActivity(BbsThread bbsThread, Fragment fragment, int requestCode) {
        final Bundle bundle = new Bundle();

        bundle.putLong("community_id", bbsThread.id);
        bundle.putString("body", bbsThread.body);
        bundle.putBoolean("urgent", bbsThread.urgent);
        if (bbsThread.thumbnail != null) {
            bundle.putString("thumbnail", bbsThread.thumbnail.middle.url);
        }

        Intent intent = new Intent(fragment.getActivity(), QuestionEditActivity.class);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 現在のタイトルを設定
     */
    @Override
    protected int getTitleResource() {
        // Returns 0 here because onCreate sets the action bar title directly from a string
        // resource.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_edit);

        bodyTitle = (TextView) findViewById(R.id.community_body_title);
        beforeText = (TextView) findViewById(R.id.before_text);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        image = (ImageView) findViewById(R.id.image);

        uploadButton = (Button) findViewById(R.id.upload_thread);
        deleteButton = (Button) findViewById(R.id.delete_button);
        // The watcher sets edited and toggles uploadButton. Disabling upload right after means an
        // untouched screen cannot send, because the button only turns on after a text change
        // leaves the field non-empty.
        commentEdit.addTextChangedListener(new MyBodyTextWatcher());
        uploadButton.setEnabled(false);

        uploadButton.setOnClickListener(new MyUploadButtonClickListener());
        deleteButton.setOnClickListener(new MyDeleteButtonClickListener());

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        // Extras are required; starting this activity without them throws, so callers should go
        // through startCommunityEditActivity.
        if (bundle == null) {
            throw new IllegalArgumentException("Please set argments with Bundle.");
        }

        beforeText.setText(bundle.getString("body"));

        // isNotEmpty treats both a missing key (null) and an empty URL as "no image", so the
        // ImageView collapses instead of loading nothing.
        if (StringUtils.isNotEmpty(bundle.getString("thumbnail"))) {
            ImageLoader.loadImage(this, image, bundle.getString("thumbnail"));
        } else {
            // imageがない場合の処理
            image.setVisibility(View.GONE);
        }
        // Bundle.getLong returns 0 when the key is missing. This id is the only thread identifier
        // sent by doUpload and doDelete.
        communityId = bundle.getLong("community_id");

        // This screen edits only question threads, so the heading is the question body title.
        bodyTitle.setText(getString(R.string.community_question_body_title));

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.community_edit_community_title));


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only image-picker results are handled. The decoded bitmap is only displayed;
        // getUploadParams sends just the id and body.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            final Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            if (bitmap == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                image.setImageBitmap(bitmap);

            }
        }
    }

    /**
     * Builds the edit request: the thread id as a decimal string and the current text of
     * commentEdit as the new body.
     */
    public RequestParams getUploadParams() {
        final RequestParams requestParams = new RequestParams();

        requestParams.put("id", Long.toString(communityId));
        requestParams.put("body", commentEdit.getText().toString());
        return requestParams;
    }

    /**
     * Logs the analytics event before sending. The anonymous TypeToken subclass keeps the generic
     * type at runtime, so the response can be parsed into BbsThreadResultWrapper. The reply
     * arrives in MyEditAPIClient.
     */
    public void doUpload() {

        GAHelper.sendScreenNameAndEvent(QuestionEditActivity.this, "thread_add_postscript");

        final String path = "/bbs-threads/put/";
        final Type type = new TypeToken<BbsThreadResultWrapper>() {
        }.getType();
        APITypedClient<BbsThreadResultWrapper> client = new MyEditAPIClient();

        client.post(path, getUploadParams(), type);


    }


    /**
     * Sends only the id and expects an untyped reply, which MyDeleteAPIClient.onSuccess receives
     * as a string. The confirm dialog shows progress before calling this.
     */
    public void doDelete() {

        final String path = "/bbs-threads/delete";
        final MyDeleteAPIClient client = new MyDeleteAPIClient();

        final RequestParams requestParams = new RequestParams();
        requestParams.put("id", Long.toString(communityId));

        client.post(path, requestParams);
    }


    /**
     * リスナ
     */
    private class MyUploadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            doUpload();
        }
    }

    /**
     * Shows a yes/no dialog: "yes" shows progress and calls doDelete, and "no" only dismisses, so
     * no request is made.
     */
    private class MyDeleteButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(QuestionEditActivity.this);

            builder.setMessage(R.string.confirm_delete_coordi);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(true);
                    doDelete();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
        }
    }


    /**
     * 編集確定時
     */
    private class MyEditAPIClient extends APITypedClient<BbsThreadResultWrapper> {

        public MyEditAPIClient() {
            super(QuestionEditActivity.this);
        }

        @Override
        public void onSuccess(BbsThreadResultWrapper result) {

            // A null result leaves the activity open with no result set. The caller learns of the
            // edit only on a non-null reply.
            if (result != null) {
                Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                // The updated thread is serialized to JSON under "new_thread" so the caller can
                // rebuild it without fetching it again.
                bundle.putString("new_thread", GsonUtil.toJSON(result.bbsThread));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    }


    /**
     * 投稿を削除する
     */
    private class MyDeleteAPIClient extends APIClient {
        @Override
        protected void onSuccess(String content) {

            // Sets a plain RESULT_OK first so that a null reply still reports success. When
            // content is present, this result is replaced by one carrying "from_delete".
            setResult(RESULT_OK);
            if (content != null) {
                GAHelper.sendScreenNameAndEvent(QuestionEditActivity.this, "delete_thread");
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("from_delete", true);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                final AlertDialog.Builder builder = new AlertDialog.Builder(QuestionEditActivity.this);

                builder.setMessage(getString(R.string.community_delete_complete));
                // The dialog is not cancelable, so the only way out is "yes", which finishes the
                // activity. The result set above is delivered at that point.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuestionEditActivity.this.finish();
                    }
                });

                builder.show();
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
        }
    }

    /**
     * 編集後に戻るボタンを押した場合の処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The prompt appears only after typing. super is not called on this branch, so the
        // activity stays open until the user picks "yes".
        if (keyCode == KeyEvent.KEYCODE_BACK
                && edited) {

            String message = getString(R.string.edit_cancel_notification);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogDismisser());
            builder.show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * コメント欄に文字が入力された際に、アップロードボタンのオンオフを切り替えるためのwatcher
     */
    public class MyBodyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change sets the flag, including typing back the original text. Nothing resets
            // it, so back keeps asking once anything has been typed.
            edited = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text still counts as length > 0 and enables upload. Clearing the
            // field disables it again.
            uploadButton.setEnabled(commentEdit.getText().length() > 0);
        }
    }


}
