/*
 * Composes and posts a new question thread with body text, an optional image and an urgent flag. A
 * fragment opens it with startQuestionUpLoadActivity. onCreate wires the listeners and keeps
 * upload disabled until text is entered. Picking a gallery image decodes it, stores a temp file in
 * sendFile, and swaps the add button for the image frame; the image delete button swaps them back
 * and drops the file. Upload asks for confirmation, builds the request from the current fields
 * and, on success, returns RESULT_OK and finishes. The edited flag, set by typing or picking an
 * image, makes back ask before discarding.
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;

import org.apache.commons.lang3.BooleanUtils;

public class QuestionUpLoadActivity extends EditDialogActivity {


    /**
     * No extras are passed; the screen always starts empty. On success the fragment receives
     * RESULT_OK with no data intent.
     */
    public static void startQuestionUpLoadActivity(Fragment fragment, int requestCode) {
        final Intent intent = new Intent(fragment.getActivity(), QuestionUpLoadActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * ギャラリーを選択するためのボタン
     */
    private ImageButton imageAddButton;
    /**
     * 投稿するためのボタン
     */
    private Button uploadButton;

    /**
     * アップロードする画像
     */
    private ImageView image;

    /**
     * コメントを入力するための領域
     */
    private EditText commentEdit;

    /**
     * コメント入力欄のタイトル文
     */
    private TextView editSpaceTitle;

    /**
     * アップロードする画像を表示する領域
     */
    private FrameLayout imageFrame;


    /**
     * オプション欄
     */
    private LinearLayout optionField;

    /**
     * 緊急か否かのトグル
     */
    private CheckBox urgentCheck;

    /**
     * アップロードするファイル
     */
    private File sendFile;

    /**
     * ギャラリーを選択時のリクエストコード
     */
    private final int REQUEST_GALLERY = 100;

    /**
     * ページを離れる際に破棄通知をするかどうかの判定
     */
    private boolean edited = false;


    /**
     * 現在のタイトルを設定
     */
    @Override
    protected int getTitleResource() {
        // Returns 0 here because onCreate sets the action bar title from a string resource.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_question_upload);
        imageAddButton = (ImageButton) findViewById(R.id.image_add_button);
        editSpaceTitle = (TextView) findViewById(R.id.edit_space_title);

        commentEdit = (EditText) findViewById(R.id.comment_edit);
        image = (ImageView) findViewById(R.id.image);
        optionField = (LinearLayout) findViewById(R.id.option_field);
        uploadButton = (Button) findViewById(R.id.upload_thread);
        imageFrame = (FrameLayout) findViewById(R.id.image_frame);
        urgentCheck = (CheckBox) findViewById(R.id.urgent_check);


        // Both the chosen image and the add button open the picker, so tapping a selected image
        // replaces it with a new choice.
        image.setOnClickListener(new MyImageClickListener());
        Dimmer.setDimmer(imageAddButton, new MyImageClickListener());
        uploadButton.setOnClickListener(new MyUploadButtonClickListener());

        ImageView imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteButtonOnClickListener());
        TextView policy = (TextView) findViewById(R.id.policy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page with request code 0. onActivityResult ignores it
                // because it only handles REQUEST_GALLERY.
                WebViewActivity.startWebViewActivity(Constants.PAGE_URL_AGREEMENT, getString(R.string.policy), QuestionUpLoadActivity.this, 0);
            }
        });
        // Resolves the theme's selectableItemBackground attribute to a drawable resource id, so
        // the policy text shows the platform's touch feedback like a button.
        TypedValue v = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true);

        policy.setBackgroundResource(v.resourceId);
        commentEdit.addTextChangedListener(new MyBodyTextWatcher());
        // Upload stays off until MyBodyTextWatcher sees non-empty text. An image alone cannot be
        // sent.
        uploadButton.setEnabled(false);

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        editSpaceTitle.setText(getString(R.string.community_question_body_title));
        // Shows the option field, which holds the urgent checkbox read in getUploadParams.
        optionField.setVisibility(View.VISIBLE);
        getActionBar().setTitle(getResources().getString(R.string.community_question_title_label));
        //analytics
        GAHelper.sendEvent("community_upload", getActionBar().getTitle().toString());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker cancel, or a bitmap that fails to decode, leaves sendFile and the views
        // unchanged. Decode failures also show a toast.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            final Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            if (bitmap == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                // Picking an image counts as an edit, so back asks for confirmation even when no
                // text was typed.
                edited = true;
                image.setImageBitmap(bitmap);
                // The temp file, not the bitmap, is what gets uploaded. It is attached as the
                // "image" part in getUploadParams.
                sendFile = BitmapUtils.createTempFile(this, bitmap);
                imageAddButton.setVisibility(View.GONE);
                imageFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    public RequestParams getUploadParams() {
        final RequestParams requestParams = new RequestParams();
        // category_id is always sent as 1 from this screen.
        requestParams.put("category_id", Integer.toString(1));
        requestParams.put("body", commentEdit.getText().toString());
        // BooleanUtils.toInteger maps the checkbox to 1 or 0, so the server receives "1" when the
        // box is checked and "0" otherwise.
        requestParams.put("urgent", Integer.toString(BooleanUtils.toInteger(urgentCheck.isChecked())));
        // If the temp file is gone, the error is logged and the request goes out without an image.
        // The analytics label below still says "with_image" because sendFile is non-null.
        if (sendFile != null) {
            try {
                requestParams.put("image", sendFile);
            } catch (FileNotFoundException e) {
                GLog.e("", "CommunityImage file not found.", e);
            }
        }

        //Analytics
        GAHelper.sendEvent("community_comment_upload", sendFile == null ? "comment_only" : "with_image");

        return requestParams;
    }

    /**
     * The reply is parsed into BbsThreadResultWrapper through the TypeToken and handled by
     * MyUploadAPIClient. Each call builds fresh params, which also sends a new analytics event.
     */
    public void doUpload() {
        final String path = "/bbs-threads/post/";
        final Type type = new TypeToken<BbsThreadResultWrapper>() {
        }.getType();
        APITypedClient<BbsThreadResultWrapper> client = new MyUploadAPIClient();

        client.post(path, getUploadParams(), type);
    }

    /**
     * 投稿確認ダイアログを表示する
     */
    public void dialogForSend() {
        // "yes" sends the post. "no" has an empty handler, and the dialog just closes, so nothing
        // is sent.
        new AlertDialog.Builder(this).setMessage(R.string.community_upload_confirm_label)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpload();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }


    /**
     * アップロードボタンを押した際の処理
     */
    private class MyUploadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dialogForSend();
        }
    }

    /**
     * 投稿写真を選択する
     */
    private class MyImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        }

    }

    /**
     * アップロード後に何かしたい場合ここに記述
     */
    private class MyUploadAPIClient extends APITypedClient<BbsThreadResultWrapper> {

        public MyUploadAPIClient() {
            super(QuestionUpLoadActivity.this);
        }

        @Override
        public void onSuccess(BbsThreadResultWrapper result) {
            // Records a tracking event, then returns RESULT_OK with no data. The caller is
            // expected to reload instead of reading a new thread from the result.
            Apsalar.event("質問");
            setResult(RESULT_OK);
            finish();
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
        // The prompt appears only after typing or picking an image. super is not called on this
        // branch, so the screen stays open until the user picks "yes".
        if (keyCode == KeyEvent.KEYCODE_BACK
                && edited) {

            String message = getString(R.string.upload_cancel_notification);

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
            // Any text change marks the screen as edited. Nothing clears the flag, including
            // removing the image.
            edited = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text still enables upload. Clearing the field disables it again.
            uploadButton.setEnabled(commentEdit.getText().length() > 0);
        }
    }

    /**
     * 画像を削除する際の処理
     */
    private class MyImageDeleteButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the frame and shows the add button again. Clearing sendFile makes
            // getUploadParams omit the image and log "comment_only". The ImageView keeps its old
            // bitmap until the next pick, but it is hidden.
            imageFrame.setVisibility(View.GONE);
            imageAddButton.setVisibility(View.VISIBLE);
            sendFile = null;
        }
    }


}
