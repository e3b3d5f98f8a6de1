/*
 * Screen for posting a new outfit photo, or for editing or deleting an existing one. The
 * startUploadCoordiActivity helpers put either a JSON-serialized DetailCoordinate or a first tag
 * into the Intent extras. onCreate sets up views and listeners, and once storage permission is
 * held, initializeState picks upload mode, which prompts for a camera or gallery image, or edit
 * mode, which fills the fields from detailCoordinate. Images come back through onActivityResult
 * and pass through confirmPhotoEdit and optional photo editing into setUploadImage; item selection
 * fills itemList. onClickUpload or onClickEdit builds an UploadCoordinateDetail from tags, status,
 * comment and item ids, sends it with the bitmap through CoordiSnapAPI, optionally shares the
 * post, saves the used tags and closes through doFinish. The edited flag decides whether Back asks
 * before discarding changes.
 */
package jp.lanmezo.coordisnap.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.apsalar.sdk.Apsalar;
import com.cunoraz.tagview.OnTagDeleteListener;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.FacebookShare;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.TwitterShare;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.upload.adapter.TagAutoCompleteAdapter;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.CameraHelper;
import jp.lanmezo.coordisnap.util.FBHelper;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TagUtil;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * コーディアップロード
 */
public class UploadCoordiActivity extends EditDialogActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    // request code
    public static final int REQUEST_CODE_CAMERA_CAPTURE = 101;
    /**
     * These request codes, with the camera code above, are matched in onActivityResult.
     * Item-selection results are matched there against the literal 1000, so none of these codes
     * may share that value.
     */
    public static final int REQUEST_CODE_GALLERY = 102;
    public static final int REQUEST_CODE_PHOTO_EDIT = 103;
    public static final int REQUEST_TWITTER_AUTH = 104;

    /**
     * Matched in onRequestPermissionsResult, where a denial closes the screen.
     */
    public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 200;

    /**
     * Extras key for a tag given by the tag-specific starter; initializeState adds that tag and
     * opens upload mode.
     */
    public static final String FIRST_TAG = "first_tag";

    /**
     * Extras key for the JSON form of the coordinate to edit. initializeState reads it only when
     * no FIRST_TAG extra is present, and its presence is what switches the screen into edit mode.
     */
    private static final String DETAIL_COORDINATE = "detail_coordinaete";
    /**
     * Keys of the result extras set by onClickEdit: EDIT_DONE is true, EDIT_IMAGE tells whether a
     * new image file was sent, and COORDINATE_ID carries the edited coordinate's id.
     */
    public static final String COORDINATE_ID = "coordinateId";
    public static final String EDIT_DONE = "edit_done";
    public static final String EDIT_IMAGE = "edit_image";

    // 投稿ボタン
    @Bind(R.id.upload_coordi) Button uploadButton;

    // 変更ボタン
    @Bind(R.id.edit_coordi) Button editButton;

    // 削除ボタン
    @Bind(R.id.delete_coordi) Button deleteButton;

    // タグ追加ボタン
    @Bind(R.id.add_tag) Button addTagButton;

    // 選択画像
    @Bind(R.id.upload_image) ImageView uploadImage;

    // コメントヘッダー
    @Bind(R.id.commentLabel) TextView commentLabel;

    // コメント入力フィールド
    @Bind(R.id.comment) EditText comment;

    //警告状態の場合のメッセージ
    @Bind(R.id.upload_status_warning_message) TextView warningMessage;

    //投稿ステータス選択
    @Bind(R.id.upload_status_radio_group) RadioGroup uploadStatusRadioGroup;

    //ソーシャルエリア
    @Bind(R.id.social_share) LinearLayout socialShare;

    // Facebook共有チェックボタン
    @Bind(R.id.facebookButton) CheckBox facebookButton;

    // Twitter共有チェックボタン
    @Bind(R.id.twitterButton) CheckBox twitterButton;

    // タグ入力フィールド
    @Bind(R.id.tags_input) AutoCompleteTextView tagTextView;

    // 選択アイテム表示エリア
    @Bind(R.id.item_root_layout) LinearLayout itemRootLayout;

    // タグ表示
    @Bind(R.id.tag_group) TagView tagGroupView;

    // 編集時のみパラメータとして受け取る
    private DetailCoordinate detailCoordinate;

    // 選択中アイテムリスト
    private List<CoordinateItem> itemList;

    // アップロード用Bitmap
    private Bitmap bitmapImage;

    // カメラ撮影画像ファイルパス
    private String imageFilePath;

    // アップロード用URI
    private Uri imageUrl;

    // 入力済みタグリスト
    private ArrayList<String> inputedtagList = new ArrayList<>();

    /**
     * Supplies tag suggestions to tagTextView from the previously used tags loaded in onCreate;
     * tagInputTextWatcher switches it between filtered and unfiltered.
     */
    private TagAutoCompleteAdapter tagAutoCompleteAdapter;

    /**
     * A new manager is created by loginFB and again by registerFBPublishPermission; once it is
     * set, onActivityResult forwards every result to it so the Facebook callbacks fire.
     */
    private CallbackManager facebookCallBackManager;

    /**
     * Set to true when an image is set, when the comment is typed in edit mode, when items are
     * set, or when the user keeps an unedited photo. onKeyDown asks for confirmation only when it
     * is true.
     */
    private boolean edited = false;

    /**
     * 投稿
     *
     * @param context
     * @param requestCode
     */
    public static void startUploadCoordiActivity(Activity context, int requestCode) {
        // With no DetailCoordinate, the Intent carries no extras, and initializeState starts
        // upload mode.
        Intent intent = getIntent(context, null);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 編集
     *
     * @param detailCoordinate
     * @param context
     * @param requestCode
     */
    public static void startUploadCoordiActivity(DetailCoordinate detailCoordinate, Activity context, int requestCode) {
        Intent intent = getIntent(context, detailCoordinate);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 編集
     * @param detailCoordinate
     * @param context
     * @param requestCode
     */
    public static void startUploadCoordiActivity(DetailCoordinate detailCoordinate, Fragment context, int requestCode) {
        // The Intent is built from the fragment's host activity but started from the fragment, so
        // the result returns to the fragment's onActivityResult.
        Intent intent = getIntent(context.getActivity(), detailCoordinate);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * タグ指定での投稿
     *
     * @param tagResourceName
     * @param context
     * @param requestCode
     */
    public static void startUploadCoordiActivity(String tagResourceName, Fragment context, int requestCode) {
        Intent intent = getIntent(context.getActivity(), null);
        // getIntent adds no extras when the coordinate is null, so a new Bundle is normally
        // created here; FIRST_TAG is the only extra this path sets.
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        bundle.putString(FIRST_TAG, tagResourceName);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The coordinate travels as a JSON string under DETAIL_COORDINATE. With null nothing is added,
     * and initializeState reads the missing extras as upload mode.
     */
    @NonNull
    private static Intent getIntent(Activity context, DetailCoordinate detailCoordinate) {
        Intent intent = new Intent(context, UploadCoordiActivity.class);
        if (detailCoordinate != null) {
            Bundle bundle = new Bundle();
            bundle.putString(DETAIL_COORDINATE, GsonUtil.toJSON(detailCoordinate));
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_coordi);
        // Fills the @Bind fields and the click handlers; every view access below depends on this
        // running after setContentView.
        ButterKnife.bind(this);

        ToolbarInitializeHelper.initialize(this, getString(R.string.post_coordi));

        // Keeps the soft keyboard closed when the screen opens, even though text fields are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // アイテムリスト初期化
        itemList = new ArrayList<>();

        // ベトナム語対応
        if (CustomLocale.isVietnamese()) {
            // Vietnamese builds swap the comment label and hint for description texts and pre-fill
            // the field with a default message.
            commentLabel.setText(getString(R.string.desciprion_label));
            comment.setHint(getString(R.string.desciprion_hint));
            comment.setHintTextColor(ContextCompat.getColor(this, R.color.gray));
            comment.setText(R.string.comment_default_message);
        }

        // 台湾語対応
        if (CustomLocale.isTaiwanese()) {
            comment.setHint("照片說明或您也可以貼上想要分享的網頁\n例：前往網站或臉書 https://example.shop");
            comment.setHintTextColor(ContextCompat.getColor(this, R.color.gray));
            tagTextView.setHint("「吊帶褲」「髮型」「美甲」");
            tagTextView.setHintTextColor(ContextCompat.getColor(this, R.color.gray));
        }

        // The status radio group toggles the share area only when isBuiltForBaidu is false; in
        // that build the area is removed further down.
        if (!Application.isBuiltForBaidu()) {
            // 投稿ステータス設定
            uploadStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Acts only in upload mode: choosing private hides the share area and keeps
                    // its space, and any other choice shows it. detailCoordinate is assigned
                    // before setEditState calls check, so those calls leave the area hidden.
                    if (detailCoordinate == null) {
                        int visibility = checkedId == R.id.upload_status_private ? View.INVISIBLE : View.VISIBLE;
                        socialShare.setVisibility(visibility);
                    }
                }
            });
        }

        // ソーシャルアイコン設定
        // Facebook
        facebookButton.setChecked(PreferencesUtils.getSocialPostFacebook() && FBHelper.hasPublishPermission());
        // Unchecking turns the Facebook preference off. Checking does not store anything yet: it
        // starts login, and only registerFBPublishPermission writes true, after publish permission
        // is granted.
        CompoundButton.OnCheckedChangeListener isChecked = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    PreferencesUtils.putSocialPostFacebook(false);
                } else {
                    loginFB();
                }
            }
        };
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not start a login.
        facebookButton.setOnCheckedChangeListener(isChecked);

        // Twitter
        twitterButton.setChecked(PreferencesUtils.getSocialPostTwitter() && TwitterUtils.hasAccessToken());
        twitterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike Facebook, the preference follows the box at once. Checking without a
                // token opens the OAuth screen, and onActivityResult then resets the box to
                // whether a token now exists.
                PreferencesUtils.putSocialPostTwitter(isChecked);
                if (isChecked && !TwitterUtils.hasAccessToken()) {
                    Intent intent = new Intent(UploadCoordiActivity.this, TwitterOAuthActivity.class);
                    startActivityForResult(intent, REQUEST_TWITTER_AUTH);
                }
            }
        });

        // In the isBuiltForBaidu build, the whole share area is removed from the layout, whatever
        // the status.
        if (Application.isBuiltForBaidu()) {
            socialShare.setVisibility(View.GONE);
        }

        // Without storage permission, state setup waits for onRequestPermissionsResult. The tag
        // input and image-tap handlers below are set up either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_EXTERNAL_STORAGE);
        } else {

            // 状態初期化
            initializeState();
        }
        {

            // 入力済みタグ読み込み
            String inputedTag = PreferencesUtils.getString("INPUTED_TAGS");
            // Used tags are stored as one ';'-separated string; for example, "a;b" becomes [a, b].
            // An empty or missing value leaves the list empty.
            if (!StringUtils.isEmpty(inputedTag)) {
                inputedtagList.addAll(Arrays.asList(inputedTag.split(";")));
            }
            tagAutoCompleteAdapter = new TagAutoCompleteAdapter(this, R.layout.tag_auto_complete_item);
            tagAutoCompleteAdapter.setInputedTagList(inputedtagList);
            tagTextView.setAdapter(tagAutoCompleteAdapter);
            tagTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a suggestion adds it to the tag group at once and clears the input.
                    addTag(tagAutoCompleteAdapter.getItem(position));
                }
            });

            // タグ追加ボタン設定
            addTagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is trimmed, and text that is empty after trimming adds nothing.
                    String tag = tagTextView.getText().toString().trim();
                    if (!TextUtils.isEmpty(tag)) {
                        addTag(tag);
                    }
                }
            });

            // タグ追加キーボードイベント設定
            tagTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Returning false leaves the Done action unconsumed, so the view's default
                        // handling still runs after the tag is added.
                        addTag(tagTextView.getText().toString().trim());
                    }
                    return false;
                }
            });

            tagTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocus) {
                    if (!isFinishing()) {
                        // Focusing an empty field opens the suggestion list at once; the
                        // isFinishing check avoids showing a popup on a closing window.
                        if (isFocus && TextUtils.isEmpty(tagTextView.getText().toString())) {
                            tagTextView.showDropDown();
                        }
                    }
                }
            });

            tagTextView.addTextChangedListener(tagInputTextWatcher);

            // タググループ削除設定
            tagGroupView.setOnTagDeleteListener(new OnTagDeleteListener() {
                @Override
                public void onTagDeleted(TagView view, Tag tag, int i) {
                    // Removes the tag at the index the TagView reports, so it drops out of what
                    // getUploadData sends and what saveInputedTag stores.
                    tagGroupView.remove(i);
                }
            });

            // Tapping the image reopens the camera or gallery chooser, so the photo can be
            // replaced in both modes.
            Dimmer.setDimmer(uploadImage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 画像選択
                    showCameraOrGalleryDialog();
                }
            });
        }
    }

    /**
     * Adds the tag through TagUtil, then clears the input with the watcher detached. This keeps
     * the clearing from running afterTextChanged and popping up the suggestion list; the watcher
     * is re-attached for later typing.
     */
    private void addTag(String tagName) {
        TagUtil.addTag(tagName, tagGroupView, UploadCoordiActivity.this);
        tagTextView.removeTextChangedListener(tagInputTextWatcher);
        tagTextView.setText("");
        tagTextView.addTextChangedListener(tagInputTextWatcher);
    }

    /**
     * When the field is empty, the adapter shows all stored tags unfiltered and the dropdown
     * opens; any typed text turns filtering back on. Nothing happens while the activity is
     * finishing or the field's window is not visible, so no popup appears on a hidden window.
     */
    private TextWatcher tagInputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isFinishing()) {
                if (tagTextView != null && tagTextView.getWindowVisibility() == View.VISIBLE) {
                    if (StringUtils.isEmpty(tagTextView.getText().toString())) {
                        tagAutoCompleteAdapter.setInputedTagList(inputedtagList);
                        tagAutoCompleteAdapter.setDisableFiltering(true);
                        tagTextView.showDropDown();
                    } else {
                        tagAutoCompleteAdapter.setDisableFiltering(false);
                    }
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the storage request is handled. A grant runs the deferred initializeState, while a
        // denial or an empty result array closes the screen.
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeState();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Chooses the mode from the launch extras in this order: no extras means plain upload; a
     * FIRST_TAG value means upload with that tag already added; otherwise a DETAIL_COORDINATE JSON
     * means edit. Extras with neither key set up no mode.
     */
    private void initializeState() {

        // 画面状態設定
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // アップロード状態
            setUploadState();
            return;
        }

        // 補助画面からの起動
        String tagResourceName = bundle.getString(FIRST_TAG);
        if (tagResourceName != null) {
            // The text is put into the field, and addTag then clears it again after adding the
            // tag.
            tagTextView.setText(tagResourceName);
            addTag(tagResourceName);
            setUploadState();
            return;
        }

        // 編集画面からの起動
        String detailJson = bundle.getString(DETAIL_COORDINATE);
        if (detailJson != null) {
            // Assigned before setEditState, so its calls and the status radio listener see edit
            // mode.
            detailCoordinate = GsonUtil.fromJSON(detailJson, DetailCoordinate.class);
            setEditState();
        }
    }

    /**
     * Upload mode asks for an image at once and shows the upload button while hiding delete;
     * editButton keeps the visibility the layout gives it.
     */
    private void setUploadState() {
        showCameraOrGalleryDialog();
        uploadButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Without an app to handle the camera intent, this goes straight to the gallery. The chooser
     * cannot be cancelled: item 0 of camera_or_gallery starts the camera, and any other item opens
     * the gallery.
     */
    private void showCameraOrGalleryDialog() {
        if (!CameraHelper.isCameraIntentAvailable(this)) {
            startGallery();
        } else {
            // カメラ・ギャラリー選択
            new AlertDialog.Builder(this)
                    .setItems(R.array.camera_or_gallery, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                startCamera();
                            } else {
                                startGallery();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void startCamera() {
        // The helper returns the path the camera will write to; it is kept until onActivityResult
        // turns it into a Uri.
        imageFilePath = CameraHelper.startCameraAndGetImageFilePath(this, REQUEST_CODE_CAMERA_CAPTURE);
    }

    private void startGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * First step of enabling Facebook sharing: it registers a login callback on a new manager and
     * starts login. Success chains to the publish-permission request and cancel unchecks the box;
     * an error only shows a toast.
     */
    private void loginFB() {
        facebookCallBackManager = CallbackManager.Factory.create();
        FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GLog.d("fb_login", "success");
                registerFBPublishPermission();
            }

            @Override
            public void onCancel() {
                facebookButton.setChecked(false);
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(UploadCoordiActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
        FBHelper.logIn(this);
    }

    /**
     * Second step: a new manager replaces the old one, so results now reach this callback, and
     * publish permission is requested. Only success stores the preference and keeps the box
     * checked; cancel or error unchecks it.
     */
    private void registerFBPublishPermission() {
        facebookCallBackManager = CallbackManager.Factory.create();
        FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GLog.d("fb_login", "success");
                PreferencesUtils.putSocialPostFacebook(true);
                facebookButton.setChecked(true);
            }

            @Override
            public void onCancel() {
                PreferencesUtils.putSocialPostFacebook(false);
                facebookButton.setChecked(false);
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(UploadCoordiActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                facebookButton.setChecked(false);
            }
        });
        FBHelper.fetchPublicPermission(this);
    }

    /**
     * ギャラリーからの画像をセット
     *
     * @param uri
     */
    private void setUploadImage(Uri uri) {
        // 選択画像<AndroidからのURI>
        imageUrl = uri;
        // 選択画像<Bitmap形式>
        bitmapImage = BitmapUtils.getBitmapImageFromUri(UploadCoordiActivity.this, uri);
        // The Uri is decoded first through the helper that reads it by Uri; if that gives nothing,
        // its path is read as a file, which covers the path-only Uri built for an edited photo. If
        // both fail, an error toast shows and the screen finishes.
        if (bitmapImage == null) {
            bitmapImage = BitmapUtils.getBitmapImage(uri.getPath());
            if (bitmapImage == null) {
                Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // 選択画像セット
        uploadImage.setImageBitmap(bitmapImage);
        // Setting any image counts as a change for the Back-key confirmation.
        edited = true;
    }

    /**
     * セット済みコーディネートの編集を行う
     */
    @SuppressLint("UseSparseArrays")
    private void setEditState() {
        // モード状態設定
        ToolbarInitializeHelper.initialize(this, getString(R.string.edit));
        // 選択画像セット
        ImageLoader.loadImage(UploadCoordiActivity.this, uploadImage, detailCoordinate.thumbnail.large.url);
        // コメントセット
        if (!detailCoordinate.description.isEmpty()) {
            // An empty saved description leaves the field blank, so its hint shows.
            comment.setText(detailCoordinate.description);
        }

        // エディットの場合コメントが変化している場合変更
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any comment change after setup marks the screen edited. Because the watcher is
                // registered after the description is filled in, the initial text does not count.
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // ステータスの設定を反映
        if (detailCoordinate.isWarning()) {
            // A coordinate in warning state cannot change its status: the radio group is hidden
            // and the warning message is shown. Otherwise the saved status is selected, and
            // getUploadData maps it back to 2 or 1.
            uploadStatusRadioGroup.setVisibility(View.GONE);
            findViewById(R.id.upload_status_warning_message).setVisibility(View.VISIBLE);
        } else if (detailCoordinate.isPrivate()) {
            uploadStatusRadioGroup.check(R.id.upload_status_private);
        } else {
            uploadStatusRadioGroup.check(R.id.upload_status_public);
        }

        // タグセット
        List<String> list = detailCoordinate.tags;
        // Each saved tag goes through addTag, so it lands in the tag group the same way a typed
        // tag does.
        for (String tagName : list) {
            addTag(tagName);
        }
        tagTextView.setVisibility(View.VISIBLE);
        // アイテムセット
        if (detailCoordinate.items != null) {
            // Existing items are shown through the same cell-building path as newly selected ones.
            setSelectItems(detailCoordinate.items);
        }

        // Edit mode shows edit and delete and hides sharing; uploadButton keeps the visibility the
        // layout gives it.
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        socialShare.setVisibility(View.GONE);
    }

    /**
     * アップロードボタンタップ
     */
    @OnClick(R.id.upload_coordi)
    public void onClickUpload() {
        // The button stays disabled until the success or failure callback enables it again, so a
        // second tap cannot start another upload while the first is running.
        uploadButton.setEnabled(false);
        showProgress(true);

        UploadCoordinateDetail detail = getUploadData();

        // 公開(1)の場合のみSNS共有
        final boolean twitterChecked = detail.status == 1 ? twitterButton.isChecked() : false;
        final boolean facebookChecked = detail.status == 1 ? facebookButton.isChecked() : false;

        // The current bitmap is written to a temporary file, which is sent as the image part of
        // the request.
        File temp = BitmapUtils.createTempFile(this, bitmapImage);
        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        coordiSnapAPI.mypageUploadpic(GsonUtil.toJSON(detail), new TypedFile("image/*", temp), new ApiCallback<UploadReturnValue>() {
            @Override
            public void success(UploadReturnValue result, Response response) {
                GAHelper.sendScreenNameAndEvent(UploadCoordiActivity.this, "upload new");
                Apsalar.event("コーデ投稿完了");
                showProgress(false);
                // Each share runs only if its box was checked and the server returned share data
                // for it.
                if (twitterChecked && result.twitterShare != null) {
                    shareTwitter(result.twitterShare);
                }
                if (facebookChecked && result.facebookShare != null) {
                    shareFacebook(result.facebookShare);
                }
                // Only a response that carries a message counts as done: the used tags are saved
                // for future suggestions, RESULT_OK is set, and doFinish shows the message and
                // then closes. Without a message the screen stays open with the button enabled
                // again.
                if (result.message != null) {
                    TagUtil.saveInputedTag(inputedtagList, tagGroupView != null ? tagGroupView.getTags() : null);
                    UploadCoordiActivity.this.setResult(RESULT_OK);
                    doFinish(result.message);
                }
                uploadButton.setEnabled(true);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only the progress indicator and the button state are restored, so the user can
                // retry.
                showProgress(false);
                uploadButton.setEnabled(true);
            }
        });
    }

    /**
     * 選択アイテムタップ
     */
    @OnClick(R.id.add_item)
    public void onClickAddItem() {
        // Passes the current selection; onActivityResult reads the chosen list for request code
        // 1000 from its select_item_list extra.
        ItemSelectActivity.startItemSelectActivity(this, itemList);
    }

    /**
     * 編集ボタンタップ
     */
    @OnClick(R.id.edit_coordi)
    public void onClickEdit() {
        showProgress(true);
        UploadCoordinateDetail detail = getUploadData();

        CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // bitmapImage stays null in edit mode until a new image goes through setUploadImage, so a
        // file is sent only for a replaced photo; otherwise typedFile is null and EDIT_IMAGE
        // reports false.
        final TypedFile typedFile = bitmapImage == null ? null : new TypedFile("image/*", BitmapUtils.createTempFile(this, bitmapImage));
        coordiSnapAPI.mypageEditpic(detailCoordinate.coordinateId, typedFile, GsonUtil.toJSON(detail), new ApiCallback<UploadReturnValue>() {
            @Override
            public void success(UploadReturnValue result, Response response) {
                GAHelper.sendScreenNameAndEvent(UploadCoordiActivity.this, "upload edit");
                Apsalar.event("コーデ投稿完了");
                showProgress(false);
                // 編集結果を呼び出し元へ返す
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean(EDIT_DONE, true);
                bundle.putBoolean(EDIT_IMAGE, typedFile != null);
                bundle.putLong(COORDINATE_ID, detailCoordinate.coordinateId);
                intent.putExtras(bundle);

                TagUtil.saveInputedTag(inputedtagList, tagGroupView != null ? tagGroupView.getTags() : null);

                UploadCoordiActivity.this.setResult(RESULT_OK, intent);
                doFinish(getString(R.string.edit_complete));
            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
                setEditButtonClickable(true);
            }
        });
    }

    /**
     * 削除ボタンタップ
     */
    @OnClick(R.id.delete_coordi)
    public void onClickDelete() {
        // Deletion runs only after Yes in the confirmation; No just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_coordi);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(true);
                CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
                coordiSnapAPI.mypageDeletepic(detailCoordinate.coordinateId, new ApiCallback<JustMessage>() {
                    @Override
                    public void success(JustMessage result, Response response) {
                        showProgress(false);
                        GAHelper.sendScreenNameAndEvent(UploadCoordiActivity.this, "upload delete");
                        // RESULT_OK is set on any successful response, but the screen closes only
                        // when the response has a body.
                        setResult(RESULT_OK);

                        if (result != null) {
                            doFinish(getString(R.string.delete_complete));
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showProgress(false);
                        setEditButtonClickable(true);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, new DialogDismisser());
        builder.show();
    }

    /**
     * アップロード用データ生成
     *
     * @return
     */
    private UploadCoordinateDetail getUploadData() {
        // Copies the text of each tag in the tag group, in display order; having no tags gives an
        // empty list.
        List<String> tagList = new ArrayList<>();
        if (tagGroupView != null) {
            if (tagGroupView.getTags().size() > 0) {
                List<Tag> tags = tagGroupView.getTags();
                tagList.clear();
                for (Tag tag : tags) {
                    tagList.add(tag.text);
                }
            }
        }

        // 非公開: 2, 公開: 1
        int status;
        // Any checked id other than private, including no selection and a hidden warning-state
        // group, is sent as public (1).
        switch (uploadStatusRadioGroup.getCheckedRadioButtonId()) {
            case R.id.upload_status_private:
                status = 2;
                break;
            default:
                status = 1;
                break;
        }

        // The comment is sent as typed, without trimming; the item ids follow itemList's current
        // order.
        return new UploadCoordinateDetail(comment.getText().toString(), tagList, getItemIds(), status);
    }

    private void shareTwitter(TwitterShare twitterShare) {
        GAHelper.sendScreenNameAndEvent(this, "twitter post");
        // The tweet image is read from imageUrl, the last Uri given to setUploadImage; an edited
        // photo's path-only Uri has no stream and is attached by its path. Errors are
        // swallowed so that a failed tweet does not stop the upload from finishing.
        try {
            InputStream inputStream = imageUrl.getScheme() == null ? null : UploadCoordiActivity.this.getContentResolver().openInputStream(imageUrl);
            TwitterUtils.tweet(twitterShare.text, imageUrl.getPath(), inputStream);
        } catch (Exception e) {
            // nop
        }
    }

    private void shareFacebook(FacebookShare facebookShare) {
        GAHelper.sendScreenNameAndEvent(this, "facebook post");

        // Posts a link to the server-given share URL with its title, text and picture directly
        // through the Facebook share API, which relies on the publish permission obtained earlier.
        // Success only logs an event, and an error shows a toast.
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentTitle(facebookShare.title)
                .setContentDescription(facebookShare.text)
                .setImageUrl(Uri.parse(facebookShare.picUrl))
                .setContentUrl(Uri.parse(facebookShare.shareUrl))
                .build();
        ShareApi.share(shareLinkContent, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Apsalar.event("SNS投稿");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(UploadCoordiActivity.this, "Facebook upload error", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The edit and delete failure callbacks use this to make both buttons tappable again.
     */
    private void setEditButtonClickable(boolean clickable) {
        deleteButton.setClickable(clickable);
        editButton.setClickable(clickable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen at once, without the discard prompt that
            // the Back key gives.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * ダイヤログ表示用
     */
    private void doFinish(String message) {
        // Shows the message in a dialog that cannot be cancelled, then 1800 ms later dismisses it,
        // recycles the upload bitmap and finishes. The image view is cleared before recycling so
        // it does not draw a recycled bitmap. If the activity is already finishing, the dialog is
        // not shown, but the delayed finish still runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                }
                if (bitmapImage != null) {
                    uploadImage.setImageBitmap(null);
                    bitmapImage.recycle();
                    bitmapImage = null;
                }
                UploadCoordiActivity.this.finish();
            }
        }, 1800);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are forwarded first, whatever the request code, so the Facebook login and
        // permission flows receive theirs.
        if (facebookCallBackManager != null) {
            facebookCallBackManager.onActivityResult(requestCode, resultCode, intent);
        }

        switch (requestCode) {
            case REQUEST_TWITTER_AUTH:
                // This runs before the result-code check, so a cancelled Twitter login still
                // unchecks the box when no token exists.
                twitterButton.setChecked(TwitterUtils.hasAccessToken());
                break;
            default:
                break;
        }

        // NG
        if (Activity.RESULT_OK != resultCode) {
            // A cancelled image pick closes the screen only in upload mode with no image set yet,
            // since there is nothing to post. In edit mode, or with an image already chosen, the
            // screen stays.
            if ((requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_CAMERA_CAPTURE)
                    && bitmapImage == null && detailCoordinate == null) {
                finish();
            }
            return;
        }

        // ギャラリーから写真を選んだ場合
        if (requestCode == REQUEST_CODE_GALLERY) {
            // A result without data leaves the current image as it is.
            if (intent != null) {
                Uri uri = intent.getData();
                confirmPhotoEdit(uri);
            }
        }

        // カメラで写真を取った場合
        if (requestCode == REQUEST_CODE_CAMERA_CAPTURE) {
            // The path is cleared after conversion, so a later camera result with no new
            // startCamera call finds it empty and is skipped.
            if (StringUtils.isNotEmpty(imageFilePath)) {
                Uri uri = CameraHelper.sampleAndRotateIfNcecessary(UploadCoordiActivity.this, imageFilePath);
                // URI作成したらクリア;
                imageFilePath = null;
                confirmPhotoEdit(uri);
            }
        }

        // 画像編集情報
        if (requestCode == REQUEST_CODE_PHOTO_EDIT && intent != null) {
            // The photo editor's saved file path is wrapped in a Uri that has no scheme, which
            // setUploadImage then reads by path.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.path(intent.getStringExtra("EDITED_PHOTO_SAVE_PATH"));
            setUploadImage(uriBuilder.build());
        }

        // 選択アイテム
        if (requestCode == 1000) {
            // The selection arrives as a JSON CoordinateItemWrapper, and its items replace the
            // current selection wholesale.
            CoordinateItemWrapper itemWrapper = GsonUtil.fromJSON(intent.getStringExtra("select_item_list"), CoordinateItemWrapper.class);
            setSelectItems(itemWrapper.items);
        }
    }

    /**
     * 写真編集ダイヤログ
     *
     * @param uri
     */
    public void confirmPhotoEdit(final Uri uri) {
        // The unedited photo is set first, so it stays in use if the user declines editing or no
        // save file can be created. Choosing edit opens the photo editor writing to a new save
        // file, and its result later replaces the image. The dialog cannot be cancelled.
        setUploadImage(uri);
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_photo_edit_title)
                .setPositiveButton(
                        R.string.alert_photo_edit_btn_edit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                File input = FileUtils.createPhotoSavePath(getApplicationContext());
                                if (input != null) {
                                    PhotoEditActivity.startPhotoEditActivity(UploadCoordiActivity.this, uri, input, REQUEST_CODE_PHOTO_EDIT);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.alert_photo_edit_btn_non_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edited = true;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 選択アイテムを追加
     *
     * @param checkedItemList
     */
    private void setSelectItems(List<CoordinateItem> checkedItemList) {
        // A null list changes nothing. Otherwise the old cells and itemList are replaced by the
        // new selection, and one cell is inflated for each item.
        if (checkedItemList != null) {
            edited = true;
            // 古いアイテムセルを削除
            itemRootLayout.removeAllViews();

            // アイテムリストの中身削除
            itemList.clear();
            // チェックリスト分回して
            itemList.addAll(checkedItemList);

            for (final CoordinateItem item : itemList) {
                // 更新用アイテムセル生成
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; addView below attaches it to itemRootLayout.
                final View itemView = inflater.inflate(R.layout.update_item_cell, null);

                // アイテムイメージを設定
                ImageView image = (ImageView) itemView.findViewById(R.id.item_image);
                if (item.thumbnail != null) {
                    // The middle thumbnail is loaded with an offset image chosen by subcategory;
                    // an item without a thumbnail gets the no-photo drawable.
                    ImageLoader.loadImage(UploadCoordiActivity.this, image, item.thumbnail.middle.url, PropertiesInfo.getItemOffsetImage(item.itemSubCategoryId));
                } else {
                    image.setImageResource(R.drawable.nophoto);
                }
                // アイテムカテゴリーを設定
                TextView itemText = (TextView) itemView.findViewById(R.id.item_category);
                ItemSubCategory cat = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
                if (cat != null) {
                    itemText.setText(cat.name);
                }
                // アイテム詳細を設定
                TextView itemSubInfo = (TextView) itemView.findViewById(R.id.item_sub_info);
                // The subline joins brand and color name with " / "; for example, brand "X" and
                // color "Navy" give "X / Navy". An empty brand shows only the color, colorId 0
                // shows the brand alone, and an unknown color id adds an empty name.
                String setText = item.brand;
                if (item.colorId != 0) {
                    CoordiColor colorObject = PropertiesInfo.getItemColor(item.colorId);
                    String itemColor = colorObject != null ? colorObject.name : "";
                    if (setText.length() > 0) {
                        setText += " / " + itemColor;
                    } else {
                        setText = itemColor;
                    }
                }
                itemSubInfo.setText(setText);
                // 新しく生成したアイテムセルを選択アイテムエリアに設定
                itemRootLayout.addView(itemView);
                // 選択アイテムセル削除ボタン
                LinearLayout deleteButton = (LinearLayout) itemView.findViewById(R.id.item_delete_button);
                // Each cell's delete button removes its item from itemList by id and drops its own
                // cell, so getItemIds no longer sends that item.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeSelectItem(item.id);
                        itemRootLayout.removeView(itemView);
                    }
                });
            }
        }
    }

    /**
     * 選択アイテム削除
     *
     * @param id
     */
    private void removeSelectItem(int id) {
        // Removes through the iterator while iterating, and deletes every entry with a matching
        // id, not only the first.
        for (Iterator<CoordinateItem> it = itemList.iterator(); it.hasNext(); ) {
            CoordinateItem item = it.next();
            if (item.id == id) {
                it.remove();
            }
        }
    }

    /**
     * 選択アイテムのIDのリスト取得
     *
     * @return
     */
    private int[] getItemIds() {
        // Copies the ids in itemList order into an array of the list's size; an empty selection
        // gives an empty array.
        int[] ids = new int[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            ids[i] = itemList.get(i).id;
        }
        return ids;
    }

    /**
     * バックキー押下時
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Without changes, Back closes the screen at once. Otherwise a Yes/No dialog,
                // worded for editing or uploading, asks before discarding.
                if (!edited) {
                    finish();
                } else {
                    String message = detailCoordinate != null ? getString(R.string.edit_cancel_notification) : getString(R.string.upload_cancel_notification);
                    //ダイヤログ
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
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

}
