/*
 * Lets the user post a new collaboration thread (tag, title, body, optional image), or edit or
 * delete an existing one when it is started with a serialized thread. The caller picks the mode
 * through one of the two static starters, and setEditData reads the intent extra during onCreate
 * and switches the screen into edit mode. Text watchers update the length counters and call
 * checkEnableUpload, which enables the upload button only when every field is within its limit and
 * a server check has reported the tag as available. An image picked from the gallery is held as a
 * temp file in sendFile, and getSendParams sends it for both upload and edit. Each outcome goes
 * back to the caller through setResult.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;

import org.apache.commons.lang3.StringUtils;

public class CollaborationUpLoadAndEditActivity extends EditDialogActivity {
    /**
     * Request code that onActivityResult matches to recognise the reply from the image picker.
     */
    private final int REQUEST_GALLERY = 100;
    /**
     * Null when no image is chosen or after the delete button is pressed, and getSendParams then
     * leaves the image part out.
     */
    private File sendFile; // 送信するファイル
    private ImageView image;
    private Button uploadButton;
    private FrameLayout imageFrame;
    private ImageView imageDeleteButton;
    /**
     * Set by any text change, including the prefilled text that setEditData writes, and by picking
     * an image. onKeyDown reads it to decide whether leaving needs a confirmation.
     */
    private boolean edited = false;

    /**
     * Extra key for the thread serialized as JSON. Its presence is what puts the screen into edit
     * mode.
     */
    public static final String EDIT_BBS_THREAD = "edit_bbs_thread";
    /**
     * Boolean extra put in the result after a successful delete, so the caller can tell a deletion
     * apart from an edit.
     */
    public static final String FROM_DELETE = "from_delete";
    /**
     * These limits only turn the counters red in MyTextWatcher. checkEnableUpload is what keeps an
     * over-long value from being sent.
     */
    public static final int TAG_MAX_SIZE = 20;
    public static final int TITLE_MAX_SIZE = 20;
    public static final int BODY_MAX_SIZE = 500;

    /**
     * Non-null only in edit mode. The tag watcher and setActionBar also use it as the mode flag.
     */
    private BbsThread editBbsThread;
    private EditText bodyEdit;
    private EditText titleEdit;
    private EditText tagEdit;
    private TextView tagValidationText;

    /**
     * True only after the latest server check for the current tag text returned available. It is
     * reset on an empty or too-long tag and on a failed check.
     */
    private boolean tagEnable;

    /**
     * Edit-mode starter: the thread goes in as JSON under EDIT_BBS_THREAD, and the result returns
     * to the fragment with requestCode.
     */
    public static void startCollaborationUpLoadActivity(
            Fragment caller, int requestCode, BbsThread bbsThread) {
        Intent intent = new Intent(
                caller.getActivity(), CollaborationUpLoadAndEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(EDIT_BBS_THREAD, GsonUtil.toJSON(bbsThread));
        intent.putExtras(bundle);
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * New-post starter: it sends no extras, so setEditData leaves editBbsThread null.
     */
    public static void startCollaborationUpLoadActivity(
            Fragment caller, int requestCode) {
        Intent intent = new Intent(
                caller.getActivity(), CollaborationUpLoadAndEditActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getTitleResource() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.community_collaboration_upload);
        bodyEdit = (EditText) findViewById(R.id.comment_edit);
        image = (ImageView) findViewById(R.id.image);
        uploadButton = (Button) findViewById(R.id.upload_thread);
        imageFrame = (FrameLayout) findViewById(R.id.image_frame);

        titleEdit = (EditText) findViewById(R.id.title_edit);
        tagEdit = (EditText) findViewById(R.id.tag_edit);
        tagValidationText = (TextView) findViewById(R.id.tag_validation_info);

        final TextView tagCountText = (TextView) findViewById(R.id.tag_length_count);
        // Replaces afterTextChanged instead of extending it. In new-post mode each change runs a
        // tag check, which ends in checkEnableUpload. In edit mode the tag is locked and never
        // checked.
        MyTextWatcher tagWatcher = new MyTextWatcher(tagCountText, TAG_MAX_SIZE) {
            @Override
            public void afterTextChanged(Editable s) {
                if (editBbsThread == null) {
                    checkInputTag();
                }
            }
        };
        tagEdit.addTextChangedListener(tagWatcher);

        imageFrame.setOnClickListener(new MyImageOnClickListener());

        uploadButton.setOnClickListener(new MyUploadButtonOnClickListener());

        imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteButtonOnClickListener());

        TextView policyText = (TextView) findViewById(R.id.policy);
        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWebViewActivity(
                        Constants.PAGE_URL_AGREEMENT, getString(R.string.policy),
                        CollaborationUpLoadAndEditActivity.this,
                        0);
            }
        });

        // Resolves the theme's selectableItemBackground so the policy link gives the same touch
        // feedback as a standard clickable item.
        TypedValue outValue = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, outValue, true);

        policyText.setBackgroundResource(outValue.resourceId);

        TextView titleCountText = (TextView) findViewById(R.id.title_length_count);
        TextWatcher titleWatcher = new MyTextWatcher(titleCountText, TITLE_MAX_SIZE);
        titleEdit.addTextChangedListener(titleWatcher);

        final TextView bodyCountText = (TextView) findViewById(R.id.body_length_count);
        TextWatcher bodyWatcher = new MyTextWatcher(bodyCountText, BODY_MAX_SIZE);
        bodyEdit.addTextChangedListener(bodyWatcher);

        // The button starts disabled and is first enabled only by checkEnableUpload. setEditData
        // runs after every watcher is attached, so its prefilled text also updates the counters.
        uploadButton.setEnabled(false);
        setEditData();
    }

    /**
     * Uses the thread title in edit mode when it is non-empty, otherwise the fixed collaboration
     * label. It runs from onResume, which comes after onCreate has set editBbsThread.
     */
    private void setActionBar() {
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        if (editBbsThread != null && StringUtils.isNotEmpty(editBbsThread.title)) {
            getActionBar().setTitle(editBbsThread.title);
        } else {
            getActionBar().setTitle(getResources().
                    getString(R.string.community_collaboration_title_label));
        }
    }

    /**
     * Without an EDIT_BBS_THREAD extra nothing changes and the screen stays in new-post mode. With
     * one, the fields are prefilled, the tag is locked, the upload button is hidden and the edit
     * and delete buttons are shown.
     */
    private void setEditData() {
        Intent intent = getIntent();
        String json = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            json = bundle.getString(EDIT_BBS_THREAD);
        }
        if (json != null) {
            editBbsThread = GsonUtil.fromJSON(json, BbsThread.class);
            tagEdit.setEnabled(false);
            tagEdit.setText(StringUtils.isNotEmpty(editBbsThread.tag) ?
                    editBbsThread.tag : "");
            titleEdit.setText(StringUtils.isNotEmpty(editBbsThread.title) ?
                    editBbsThread.title : "");
            bodyEdit.setText(StringUtils.isNotEmpty(editBbsThread.body) ?
                    editBbsThread.body : "");
            // Removing the click listener stops gallery picking, so sendFile stays null and doEdit
            // sends only text.
            imageFrame.setOnClickListener(null);
            uploadButton.setVisibility(View.GONE);
            tagValidationText.setText("※タグは変更できません");
            tagValidationText.setTextColor(getResources().getColor(R.color.gray));

            // Shows the thread's middle-size thumbnail when it has a URL, otherwise a placeholder
            // image.
            if (editBbsThread.thumbnail != null &&
                    StringUtils.isNotEmpty(editBbsThread.thumbnail.middle.url)) {
                ImageLoader.loadImage(this, image, editBbsThread.thumbnail.middle.url);
            } else {
                image.setImageResource(R.drawable.nophoto);
            }

            Button editButton = (Button) findViewById(R.id.edit_collaboration);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doEdit();
                }
            });

            Button deleteButton = (Button) findViewById(R.id.delete_collaboration);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            CollaborationUpLoadAndEditActivity.this);
                    builder.setMessage(R.string.confirm_delete_coordi);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Progress is shown as soon as the user confirms, and doDelete
                                    // shows it again before sending.
                                    showProgress(true);
                                    doDelete();
                                }
                            });
                    builder.setNegativeButton(R.string.no, new DialogDismisser());
                    builder.show();
                }
            });
        }
    }

    /**
     * An empty tag or one longer than TAG_MAX_SIZE sends no request and sets tagEnable to false.
     * Otherwise an asynchronous GET checks the tag. The tag is captured in a final variable so
     * replies for text the user has since changed can be recognised.
     */
    private void checkInputTag() {
        final String tag = tagEdit.getText().toString();
        if (StringUtils.isEmpty(tag) || tag.length() > TAG_MAX_SIZE) {
            tagValidationText.setText("");
            tagEnable = false;
            checkEnableUpload();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("tag", tag);
        new APITypedClient<CheckAvailableTagWrapper>() {
            @Override
            public void onSuccess(CheckAvailableTagWrapper result) {
                // The field was cleared while the request was in flight. The check triggered by
                // that clearing has already set tagEnable to false, so only the message needs
                // clearing.
                if (StringUtils.isEmpty(tagEdit.getText().toString())) {
                    tagValidationText.setText("");
                    checkEnableUpload();
                    return;
                }

                // Drops stale replies. For example, the user types "ab" and then "abc"; if the
                // reply for "ab" arrives last it is ignored, so only the reply for "abc" sets
                // tagEnable.
                if (!tag.equals(tagEdit.getText().toString())) {
                    return;
                }

                if (result.available) {
                    tagEnable = true;
                    tagValidationText.setText("○ このタグは使用できます！");
                    tagValidationText.setTextColor(getResources().getColor(R.color.name_color));
                } else {
                    tagEnable = false;
                    tagValidationText.setText("× このタグは使用できません");
                    tagValidationText.setTextColor(getResources().getColor(R.color.urgent_red));
                }
                checkEnableUpload();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed check for the current tag counts as unavailable, and the validation
                // message is left unchanged.
                if (!tag.equals(tagEdit.getText().toString())) {
                    return;
                }
                tagEnable = false;
                checkEnableUpload();
            }
        }.get("/collaborations/check-available-tag", params, CheckAvailableTagWrapper.class);
    }

    /**
     * Response type passed to APITypedClient.get in checkInputTag. Only the available flag is
     * read.
     */
    private class CheckAvailableTagWrapper {
        public boolean available;
    }

    /**
     * Shows a "length/max" counter and hides it when the field is empty. For example, a
     * 21-character title shows "21/20" in red, while 20 characters shows "20/20" in gray.
     */
    public class MyTextWatcher implements TextWatcher {
        final int maxSize;
        private TextView targetCountView;

        public MyTextWatcher(TextView textView, int maxSize) {
            this.targetCountView = textView;
            this.maxSize = maxSize;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change, even one that empties the field, counts as an edit for the back-key
            // confirmation.
            edited = true;
            int length = s.length();
            if (length == 0) {
                targetCountView.setVisibility(View.GONE);
            } else {
                targetCountView.setVisibility(View.VISIBLE);
                targetCountView.setTextColor(length <= maxSize ?
                        getResources().getColor(R.color.gray) :
                        getResources().getColor(R.color.urgent_red));
                targetCountView.setText(
                        Integer.toString(length) + "/" + Integer.toString(maxSize));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluates the upload button after every change to the title or body.
            checkEnableUpload();
        }
    }

    private class MyImageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    /**
     * Clears sendFile so the next send carries no image. The frame stays visible and clickable, so
     * another image can be picked.
     */
    private class MyImageDeleteButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            image.setVisibility(View.GONE);
            imageDeleteButton.setVisibility(View.GONE);
            sendFile = null;
        }
    }

    private class MyUploadButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dialogForUpload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 呼び出し元のリクエストごとに切り分け
        switch (requestCode) {
            // 端末の画像一覧から
            case REQUEST_GALLERY:
                // A cancelled pick leaves the current image and sendFile unchanged.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // A null bitmap means the chosen content could not be decoded. The user sees a
                // toast and the previous image state is kept.
                Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(),
                        data.getData());
                if (bitmap == null) {
                    Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG)
                            .show();
                } else {
                    edited = true;
                    image.setImageBitmap(bitmap);
                    // 送信する画像を保持しておく
                    sendFile = BitmapUtils.createTempFile(this, bitmap);
                    image.setVisibility(View.VISIBLE);
                    imageFrame.setVisibility(View.VISIBLE);
                    imageDeleteButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
        }
    }

    /**
     * Shared by doUpload and doEdit, and each caller adds its own tag or id. category_id is always
     * "1". If the temp file cannot be opened the error is logged and the request goes out without
     * an image.
     */
    private RequestParams getSendParams() {
        RequestParams params = new RequestParams();
        params.put("category_id", Integer.toString(1));
        params.put("body", bodyEdit.getText().toString());
        params.put("title", titleEdit.getText().toString());
        if (sendFile != null) {
            try {
                params.put("image", sendFile);
            } catch (FileNotFoundException e) {
                GLog.e("", "CommunityImage file not found.", e);
            }
        }
        return params;
    }

    /**
     * On success the screen returns RESULT_OK with no data and closes. On failure it shows the
     * error and re-enables the button that dialogForUpload disabled, so the user can retry.
     */
    public void doUpload() {
        RequestParams params = getSendParams();
        params.put("tag", tagEdit.getText().toString());
        showProgress(true);

        new APITypedClient<BbsThreadResultWrapper>() {
            @Override
            public void onSuccess(BbsThreadResultWrapper result) {
                showProgress(false);
                // APSALAR
                Apsalar.event("コラボ");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showProgress(false);
                Toast.makeText(Application.getContext(), getErrorMessage(error, content),
                        Toast.LENGTH_LONG)
                        .show();
                uploadButton.setEnabled(true);
            }
        }.post("/collaborations/post/", params, BbsThreadResultWrapper.class);
    }

    /**
     * Sends the thread id with the edited fields. A non-null result returns the updated thread as
     * JSON under "new_thread" and closes. A null result only hides the progress and leaves the
     * screen open.
     */
    public void doEdit() {
        RequestParams params = getSendParams();
        params.put("id", Long.toString(editBbsThread.id));
        showProgress(true);

        new APITypedClient<BbsThreadResultWrapper>() {
            @Override
            protected void onSuccess(BbsThreadResultWrapper result) {
                showProgress(false);
                if (result != null) {
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("new_thread",
                            GsonUtil.toJSON(result.bbsThread));
                    i.putExtras(bundle);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showProgress(false);
            }
        }.post("/collaborations/put/", params, BbsThreadResultWrapper.class);
    }

    /**
     * The request body carries only the thread id; the plain APIClient returns the raw response
     * string.
     */
    public void doDelete() {
        showProgress(true);
        String url = "/collaborations/delete";
        RequestParams params = new RequestParams();
        params.put("id", Long.toString(editBbsThread.id));
        new APIClient() {
            @Override
            protected void onSuccess(String result) {
                showProgress(false);
                // RESULT_OK with no data is set first. When the result is non-null it is replaced
                // by a result carrying FROM_DELETE, and the screen closes only when the user taps
                // the button on the non-cancelable dialog.
                setResult(RESULT_OK);
                if (result != null) {
                    GAHelper.sendScreenNameAndEvent(CollaborationUpLoadAndEditActivity.this, "delete_thread");
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(FROM_DELETE, true);
                    i.putExtras(bundle);
                    setResult(RESULT_OK, i);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            CollaborationUpLoadAndEditActivity.this);
                    builder.setMessage(getString(R.string.community_delete_complete));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showProgress(false);
            }
        }.post(url, params);
    }

    /**
     * Confirming disables the button before doUpload runs, so repeated taps cannot post twice
     * while the request is in flight. The negative button only closes the dialog.
     */
    public void dialogForUpload() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.community_upload_confirm_label)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        uploadButton.setEnabled(false);
                        doUpload();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Every condition must hold. For example, a title of 0 or 21 characters, an empty body or an
     * unchecked tag keeps the button disabled. In edit mode tagEnable is never set, so the button
     * stays disabled, though it is hidden anyway.
     */
    private void checkEnableUpload() {
        int titleCount = titleEdit.length();
        int bodyCount = bodyEdit.length();
        int tagCount = tagEdit.length();

        if (tagEnable
                && titleCount > 0
                && titleCount <= TITLE_MAX_SIZE
                && bodyCount > 0
                && bodyCount <= BODY_MAX_SIZE
                && tagCount > 0
                && tagCount <= TAG_MAX_SIZE) {
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setEnabled(false);
        }
    }

    /**
     * With unsaved edits the back key asks before leaving. Skipping super here keeps the default
     * back handling from closing the screen, and only the dialog's yes calls finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (edited) {
                String message = getString(R.string.upload_cancel_notification);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                builder.setNegativeButton(R.string.no, new DialogDismisser());
                builder.show();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes the action bar on every resume, which also applies the edit-mode title once
     * onCreate has read the thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setActionBar();
    }
}
