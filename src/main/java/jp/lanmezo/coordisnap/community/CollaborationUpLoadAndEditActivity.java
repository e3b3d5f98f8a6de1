/*
 * Screen for posting a new community collaboration thread, or for editing and deleting an existing
 * one. The mode depends on whether the launch intent carries a JSON-encoded BbsThread under
 * EDIT_BBS_THREAD. In create mode, text watchers and a server tag-availability lookup feed
 * checkEnableUpload, which enables the upload button; confirming the upload dialog posts body,
 * title, tag and an optional picked image file. In edit mode the tag and image are locked, and
 * separate edit and delete buttons call the API with the thread id and finish with a result for
 * the caller. The edited flag, set by text changes or a picked image, makes the back key ask
 * before leaving.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

import java.io.File;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.CheckAvailableTagWrapper;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class CollaborationUpLoadAndEditActivity extends EditDialogActivity {
    /**
     * Length limits checked by checkEnableUpload and shown by the MyTextWatcher counters. A field
     * past its limit turns its counter red and keeps upload disabled, for example a 21-character
     * title against the limit of 20.
     */
    public static final int BODY_MAX_SIZE = 500;
    public static final int TITLE_MAX_SIZE = 20;
    public static final int TAG_MAX_SIZE = 20;
    /**
     * Intent extra keys shared with callers: EDIT_BBS_THREAD carries the thread JSON in, and
     * FROM_DELETE marks a result produced by a completed delete.
     */
    public static final String EDIT_BBS_THREAD = "edit_bbs_thread";
    public static final String FROM_DELETE = "from_delete";
    private static final String BITMAP_IMAGE = "bitmap_image";
    /**
     * Request code that onActivityResult matches to pick up the image chosen in the system picker.
     */
    private final int REQUEST_GALLERY = 100;

    /**
     * Set by text changes and by setBitmap; once true, the back key goes to the confirmation
     * instead of closing.
     */
    private boolean edited = false;

    private EditText bodyEdit;
    private EditText titleEdit;
    private EditText tagEdit;
    private TextView tagValidationText;
    /**
     * Result of the latest server tag check for the text now in the tag field. It stays false
     * until a lookup reports the tag available, and it is reset on empty, over-long or failed
     * checks.
     */
    private boolean tagEnable;
    private FrameLayout imageFrame;
    private ImageView image;
    private ImageView imageDeleteButton;
    private Button uploadButton;
    /**
     * Temp file written from the picked bitmap and sent as the image part of the upload; null when
     * no image is chosen or after the delete button is pressed.
     */
    private File sendFile;
    /**
     * Thread being edited, decoded from the intent in setEditData; non-null means edit mode and
     * stops the tag lookup.
     */
    private BbsThread editBbsThread;


    /**
     * Opens the screen in edit mode: the thread travels through the intent as Gson JSON under
     * EDIT_BBS_THREAD, which setEditData decodes, and the result returns to the fragment's
     * onActivityResult.
     */
    public static void startCollaborationUpLoadActivity(Fragment requestFragment, int requestCode, BbsThread editBbsThread) {
        final Intent intent = new Intent(requestFragment.getActivity(), CollaborationUpLoadAndEditActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString(EDIT_BBS_THREAD, GsonUtil.toJSON(editBbsThread));
        intent.putExtras(bundle);
        requestFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens create mode from a fragment; with no extras, setEditData leaves editBbsThread null.
     */
    public static void startCollaborationUpLoadActivity(Fragment requestFragment, int requestCode) {
        final Intent intent = new Intent(requestFragment.getActivity(), CollaborationUpLoadAndEditActivity.class);
        requestFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Create-mode launch from an activity instead of a fragment.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, CollaborationUpLoadAndEditActivity.class);
        activity.startActivityForResult(intent, requestCode);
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
        // The counter display and the edited flag still come from the base onTextChanged, so the
        // tag counter behaves like the title and body counters.
        tagEdit.addTextChangedListener(new MyTextWatcher((TextView) findViewById(R.id.tag_length_count), TAG_MAX_SIZE) {
            @Override
            public void afterTextChanged(Editable s) {
                // Only create mode checks the tag with the server. In edit mode the tag field is
                // disabled, and setEditData's setText would otherwise start a lookup. This
                // override replaces the base afterTextChanged, so tag edits reach
                // checkEnableUpload only through checkInputTag and its lookup callbacks.
                if(editBbsThread == null) { checkInputTag(); }
            }
        });

        // The image frame opens the system picker; setEditData removes this listener in edit mode.
        imageFrame.setOnClickListener(new MyImageOnClickListener());
        uploadButton.setOnClickListener(new MyUploadButtonOnClickListener());
        imageDeleteButton = (ImageView) findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteButtonOnClickListener());

        final TextView policyText = (TextView) findViewById(R.id.policy);
        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(CollaborationUpLoadAndEditActivity.this, Constants.PAGE_URL_AGREEMENT, getString(R.string.policy));
            }
        });
        // Resolves the theme's selectableItemBackground so the policy link shows the platform
        // touch feedback.
        final TypedValue outValue = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        policyText.setBackgroundResource(outValue.resourceId);

        TextWatcher titleWatcher = new MyTextWatcher((TextView) findViewById(R.id.title_length_count), TITLE_MAX_SIZE);
        titleEdit.addTextChangedListener(titleWatcher);

        TextWatcher bodyWatcher = new MyTextWatcher((TextView) findViewById(R.id.body_length_count), BODY_MAX_SIZE);
        bodyEdit.addTextChangedListener(bodyWatcher);

        // Starts disabled; only checkEnableUpload turns it on, once every field passes.
        uploadButton.setEnabled(false);

        // A picked image is restored first, then edit-mode data from the intent is applied, which
        // locks the tag and image.
        restoreImageState(savedInstanceState);
        setEditData();

    }

    /**
     * Does nothing on a fresh start with a null bundle, or when no picked image was saved.
     */
    private void restoreImageState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final Bitmap bitmap = savedInstanceState.getParcelable(BITMAP_IMAGE);
            if (bitmap != null) {
                setBitmap(bitmap);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the displayed bitmap is saved, not sendFile, and only while a picked image is
        // kept. On restore, setBitmap writes a new temp file from it.
        final Bitmap bitmap = ViewUtils.getBitmapImageView(image);
        // Checking sendFile keeps an image removed with the delete button from coming back,
        // because that button hides the ImageView and clears sendFile but leaves the bitmap set on
        // the view.
        if (bitmap != null && sendFile != null) {
            outState.putParcelable(BITMAP_IMAGE, bitmap);
        }

    }

    /**
     * Called from onResume, after onCreate has run setEditData, so editBbsThread is already
     * decided. Edit mode shows the thread's title and falls back to the fixed label when that
     * title is empty.
     */
    private void setActionBar(){
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        final ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayUseLogoEnabled(false);

        if (editBbsThread != null && StringUtils.isNotEmpty(editBbsThread.title)) {
            actionbar.setTitle(editBbsThread.title);
        } else {
            actionbar.setTitle(getResources().getString(R.string.community_collaboration_title_label));
        }
    }

    /**
     * Switches to edit mode only when the launch extras hold EDIT_BBS_THREAD; otherwise nothing
     * changes and the screen stays in create mode.
     */
    private void setEditData(){
        final Intent intent = getIntent();
        final Bundle args = intent.getExtras();
        String bbsThreadJson = null;
        if(args != null){ bbsThreadJson = args.getString(EDIT_BBS_THREAD); }
        if(bbsThreadJson != null){
            editBbsThread = GsonUtil.fromJSON(bbsThreadJson, BbsThread.class);
            // editBbsThread is already set when setText runs, so the tag watcher skips the server
            // lookup; the tag is shown but cannot be changed.
            tagEdit.setEnabled(false);
            tagEdit.setText(StringUtils.isNotEmpty(editBbsThread.tag) ? editBbsThread.tag : "" );
            titleEdit.setText(StringUtils.isNotEmpty(editBbsThread.title) ? editBbsThread.title : "");
            bodyEdit.setText(StringUtils.isNotEmpty(editBbsThread.body) ? editBbsThread.body : "");
            // Edit mode cannot change the image: the picker listener is removed here and doEdit
            // sends no file.
            imageFrame.setOnClickListener(null);
            uploadButton.setVisibility(View.GONE);
            tagValidationText.setText("※タグは変更できません");
            tagValidationText.setTextColor(getResources().getColor(R.color.gray));
            // Shows the thread's middle-size thumbnail when it has a URL, else the placeholder
            // drawable.
            if(editBbsThread.thumbnail != null && StringUtils.isNotEmpty(editBbsThread.thumbnail.middle.url)){
                ImageLoader.loadImage(this, image, editBbsThread.thumbnail.middle.url);
            }else{
                image.setImageResource(R.drawable.nophoto);
            }

            // The edit and delete buttons are made visible only here, so they stay hidden in
            // create mode.
            final Button editButton = (Button) findViewById(R.id.edit_collaboration);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doEdit();
                }
            });

            final Button deleteButton = (Button) findViewById(R.id.delete_collaboration);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CollaborationUpLoadAndEditActivity.this);

                    builder.setMessage(R.string.confirm_delete_coordi);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The delete runs only after the yes button; the no button just
                            // dismisses the dialog.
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
     * Validates the tag locally, then asks the server whether it is free. Empty or over-long text
     * skips the network: the message is cleared, tagEnable goes false and upload is rechecked at
     * once, so a 21-character tag never reaches the API.
     */
    private void checkInputTag() {
        final String tag = tagEdit.getText().toString();
        if (StringUtils.isEmpty(tag) || tag.length() > TAG_MAX_SIZE) {
            tagValidationText.setText("");
            tagEnable = false;
            checkEnableUpload();
            return;
        }
        // Each change to the text starts its own lookup and replies may arrive in any order; tag
        // holds the text this particular request was made for.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).collaborationsCheckAvailableTag(tag, new ApiCallback<CheckAvailableTagWrapper>() {
            @Override
            public void success(CheckAvailableTagWrapper checkAvailableTagWrapper, Response response) {
                // A reply for a tag that is no longer in the field is ignored; the lookup for
                // the current text decides.
                if (!tag.equals(tagEdit.getText().toString())) {
                    return;
                }

                if (StringUtils.isEmpty(tagEdit.getText().toString())) {
                    tagValidationText.setText("");
                } else {
                    // The server's available flag alone sets tagEnable; the message and its color
                    // follow it.
                    if (checkAvailableTagWrapper.available) {
                        tagEnable = true;
                        tagValidationText.setText("○ このタグは使用できます！");
                        tagValidationText.setTextColor(getResources().getColor(R.color.name_color));
                    } else {
                        tagEnable = false;
                        tagValidationText.setText("× このタグは使用できません");
                        tagValidationText.setTextColor(getResources().getColor(R.color.urgent_red));
                    }
                }
                checkEnableUpload();
            }

            @Override
            public void failure(RetrofitError error) {
                if (!tag.equals(tagEdit.getText().toString())) {
                    return;
                }
                // A failed lookup counts as unavailable but leaves the previous message text in
                // place.
                tagEnable = false;
                checkEnableUpload();
            }
        });

    }

    /**
     * Shared length watcher for title, body and tag: it shows a count against its limit, marks the
     * screen edited and rechecks the upload button after each change.
     */
    public class MyTextWatcher implements TextWatcher {
        private final TextView targetCountView;
        final int maxSize;

        public MyTextWatcher(TextView targetCountView, int maxSize) {
            this.targetCountView = targetCountView;
            this.maxSize = maxSize;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            edited = true;
            // The counter reads as length/max, e.g. 25 body characters give 25/500 in gray and 21
            // title characters give 21/20 in red; an empty field hides the counter.
            int textLength = s.length();
            if(textLength == 0){
                targetCountView.setVisibility(View.GONE);
            }else {
                targetCountView.setVisibility(View.VISIBLE);
                targetCountView.setTextColor(textLength <= maxSize ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.urgent_red) );
                targetCountView.setText(Integer.toString(textLength) + "/"+ Integer.toString(maxSize));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkEnableUpload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored.
        if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK){
            // Decodes the chosen content URI; a null bitmap means the pick could not be read, and
            // only a toast is shown.
            Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getApplicationContext(), data.getData());
            if (bitmap == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
            } else {
                setBitmap(bitmap);
            }
        }
    }

    /**
     * Shows the bitmap and writes it to the temp file that becomes the upload's image part, for
     * both new picks and restored state. The image and delete button are made visible again,
     * undoing the delete button.
     */
    private void setBitmap(Bitmap bitmap){
        edited = true;
        image.setImageBitmap(bitmap);
        sendFile = BitmapUtils.createTempFile(CollaborationUpLoadAndEditActivity.this, bitmap);
        image.setVisibility(View.VISIBLE);
        imageFrame.setVisibility(View.VISIBLE);
        imageDeleteButton.setVisibility(View.VISIBLE);
    }

    private class MyImageOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chosen image comes back to onActivityResult under REQUEST_GALLERY.
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    private class MyImageDeleteButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the view is hidden and sendFile is cleared, so the upload then sends no image
            // part; the frame stays visible so the picker can be opened again.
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

    /**
     * Posts the new thread. Without a picked image, typedFile stays null and the request carries
     * no file. On success the caller gets RESULT_OK with no data; on failure the button that
     * dialogForUpload disabled is enabled again so the user can retry.
     */
    public void doUpload() {

        showProgress(true);
        TypedFile typedFile = null;
        if(sendFile != null){
            typedFile = new TypedFile("image/*", sendFile);
        }

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).collaborationsPost(2, bodyEdit.getText().toString(), titleEdit.getText().toString(), tagEdit.getText().toString(), typedFile, new ApiCallback<BbsThreadResultWrapper>() {
            @Override
            public void success(BbsThreadResultWrapper bbsThreadResultWrapper, Response response) {
                showProgress(false);
                Apsalar.event("コラボ");
                setResult(RESULT_OK);
                finish();

            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
                uploadButton.setEnabled(true);
            }

        });

    }

    /**
     * Updates the existing thread by id with the current body and title only; tag and image are
     * not sent. On success the server's updated thread goes back as JSON under new_thread; on
     * failure the screen stays open with no message.
     */
    public void doEdit() {

        showProgress(true);

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).collaborationsPut(editBbsThread.id, 2, bodyEdit.getText().toString(), titleEdit.getText().toString(), new ApiCallback<BbsThreadResultWrapper>() {
            @Override
            public void success(BbsThreadResultWrapper bbsThreadResultWrapper, Response response) {
                showProgress(false);
                final Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("new_thread", GsonUtil.toJSON(bbsThreadResultWrapper.bbsThread));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();

            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
            }

        });

    }

    /**
     * Deletes the thread by id. A success with a null body only sets RESULT_OK and leaves the
     * screen open. A non-null message replaces that result with one carrying FROM_DELETE, then
     * shows a non-cancelable notice whose yes button finishes the screen.
     */
    public void doDelete() {
        showProgress(true);

        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).collaborationsDelete(editBbsThread.id, new ApiCallback<JustMessage>(){

            @Override
            public void success(JustMessage justMessage, Response response) {
                showProgress(false);
                setResult(RESULT_OK);

                if (justMessage != null) {
                    GAHelper.sendScreenNameAndEvent(CollaborationUpLoadAndEditActivity.this, "delete_thread");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(FROM_DELETE, true);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);

                    AlertDialog.Builder builder = new AlertDialog.Builder(CollaborationUpLoadAndEditActivity.this);
                    builder.setMessage(getString(R.string.community_delete_complete));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    builder.show();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
            }
        });
    }

    /**
     * Confirmation before posting; yes disables the upload button before doUpload, so a second tap
     * cannot start another post while the request runs.
     */
    public void dialogForUpload() {
        new AlertDialog.Builder(CollaborationUpLoadAndEditActivity.this)
                .setMessage(R.string.community_upload_confirm_label)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadButton.setEnabled(false);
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

    /**
     * Upload is allowed only when the last tag check succeeded and title, body and tag each hold
     * between 1 and their maximum characters. For example, a valid tag, a 5-character title and a
     * 501-character body keep the button disabled.
     */
    private void checkEnableUpload() {
        int titleCount = titleEdit.length();
        int bodyCount = bodyEdit.length();
        int tagCount = tagEdit.length();

        if (tagEnable && (0 < titleCount && titleCount <= TITLE_MAX_SIZE) && (0 < bodyCount && bodyCount <= BODY_MAX_SIZE) && (0 < tagCount && tagCount <= TAG_MAX_SIZE)) {
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setEnabled(false);
        }
    }


    /**
     * With unsaved input, back goes to ViewUtils.backButtonFinishConfirm with the cancel notice
     * instead of calling super, so the default back handling does not run; without edits the key
     * is handled normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && edited) {
            ViewUtils.backButtonFinishConfirm(this, getString(R.string.upload_cancel_notification));
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }


    /**
     * Rebuilds the action bar and its title each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setActionBar();
    }
}
