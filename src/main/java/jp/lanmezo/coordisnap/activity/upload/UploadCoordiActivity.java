/*
 * Lets the user post a new outfit photo, or edit or delete one already posted, and returns the
 * outcome to the calling screen through the activity result. The static start methods decide the
 * mode through intent extras, and initializeState reads them: a new post picks an image from the
 * camera or gallery, then returns through onActivityResult, confirmPhotoEdit and optionally
 * PhotoEditActivity before setUploadImage shows it. An edit fills the same form from a
 * DetailCoordinate. The upload, edit and delete buttons each build a request with getUploadData
 * and post it through an API client, and the client's callbacks share to Twitter or Facebook and
 * finish the screen. State shared across these steps lives in fields: the bitmap and its Uri, the
 * selected item list, the edited flag that decides whether leaving asks for confirmation, and
 * detailCoordinate, which is non-null only in edit mode.
 */
package jp.lanmezo.coordisnap.activity.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.apsalar.sdk.Apsalar;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.activity.ItemSelectActivity;
import jp.lanmezo.coordisnap.activity.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.CoordiColor;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.CameraHelper;
import jp.lanmezo.coordisnap.util.FBHelper;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.TutorialDialog;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;

import org.apache.commons.lang3.StringUtils;

public class UploadCoordiActivity extends EditDialogActivity {

	/**
	 * Extra key for a tag that is prefilled in the tag field when a new post starts.
	 */
	public static final String FIRST_TAG = "first_tag";

	/**
	 * Extra key holding the post being edited as JSON; initializeState only checks it when
	 * FIRST_TAG is absent.
	 */
	@SuppressLint("UseSparseArrays")
	private static final String DETAIL_COORDINATE = "detail_coordinaete";

	/** 「アイテムを追加」ヒントを既に表示したか */
	public static final String ALREADY_SHOW_ITEM_COORDINATE_HINT = "already_show_item_hint";

	/** カメラで撮影した場合の戻り値 */
	public static final int REQUEST_CODE_CAMERA_CAPTURE = 101;
	/** ギャラリーから選択した画像の戻り値 */
	public static final int REQUEST_CODE_GALLERY = 102;
	/** 画像編集画面から戻った場合の戻り値 */
	public static final int REQUEST_CODE_PHOTO_EDIT = 103;
	/** 編集が完了した場合に渡す値 */
	public static final String EDIT_DONE = "edit_done";

	/** 選択したアイテムの表示領域 */
	private LinearLayout itemRootLayout;

	/** アップロードボタン */
	private Button uploadButton;

	/** 編集ボタン */
	private Button editButton;

	/** 削除ボタン */
	private Button deleteButton;

	/** Twitterへの共有ボタン */
	private ToggleButton twitterButton;

	/** Facebookへの共有ボタン */
	private ToggleButton facebookButton;

	/** Facebookコールバック管理クラス */
	private CallbackManager facebookCallBackManager;

	/** コメント */
	private EditText comment;

	/**
	 * Space-separated tag text; getUploadData splits it into tagList, so a tag cannot contain a
	 * space.
	 */
	private TextView tagTextView;

	/**
	 * Public or private choice; getUploadData maps the private button to status 2 and anything
	 * else to status 1.
	 */
	private RadioGroup uploadStatusRadioGroup;

	/**
	 * Holds the Twitter and Facebook toggles; it is hidden while private is checked and always
	 * hidden in Baidu builds.
	 */
	private ViewGroup socialShare;

	/** 選択した画像 */
	private Bitmap bitmapImage;
	/**
	 * Path the camera writes to, set by startCamera and cleared once the capture result has been
	 * handled.
	 */
	private String imageFilePath;
	/**
	 * Source Uri of the chosen image; after a successful upload it is reopened to attach the image
	 * to a tweet.
	 */
	private Uri imageUrl;

	private ImageView uploadImage;

	/**
	 * Items attached to the post, in display order; both setSelectItems and removeSelectItem
	 * change this list in place, and getItemIds sends it.
	 */
	private List<CoordinateItem> itemList;

	/** タグ一覧 */
	private List<String> tagList = new ArrayList<String>();

	/**
	 * Set whenever the user changes the image, tags, items or comment; onKeyDown uses it to choose
	 * between leaving at once and asking first.
	 */
	private boolean edited = false;

	/**
	 * Non-null only in edit mode; it supplies the id for the edit and delete URLs and picks the
	 * back-key warning text.
	 */
	private DetailCoordinate detailCoordinate;

	/**
	 * Opens the screen for a new post with no extras, so initializeState goes straight to
	 * setUploadState.
	 */
	public static void startUploadCoordiActivity(Fragment caller, int requestCode) {
		Intent intent = new Intent(caller.getActivity(), UploadCoordiActivity.class);
		caller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens the screen in edit mode, passing the existing post as JSON so the other screen's
	 * object need not be passed directly.
	 */
	public static void startUploadCoordiActivity(DetailCoordinate detail, Fragment caller, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putString(DETAIL_COORDINATE, GsonUtil.toJSON(detail));
		Intent intent = new Intent(caller.getActivity(), UploadCoordiActivity.class);
		intent.putExtras(bundle);
		caller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens a new post whose tag field starts with the given tag.
	 */
	public static void startUploadCoordiActivity(String tag, Fragment caller, int requestCode) {
		Intent intent = new Intent(caller.getActivity(), UploadCoordiActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(FIRST_TAG, tag);
		intent.putExtras(bundle);
		caller.startActivityForResult(intent, requestCode);
	}

	/**
	 * 「アイテムを追加」ボタンが押された時の処理
	 * 
	 * @return
	 */
	private View.OnClickListener getOnItemSelectClickListener() {
		// Passes the current itemList to the item picker so items already chosen come back
		// preselected; the answer arrives in onActivityResult under request code 1000.
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemSelectActivity.startItemSelectActivity(UploadCoordiActivity.this, itemList);
			}
		};
	}

	/**
	 * 「キーワードを追加」ボタンが押された時の処理
	 */
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * Opening the tag dialog counts as an edit even if nothing is typed, so the back key will
		 * then ask for confirmation.
		 */
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.keyword:
				edited = true;
				new TagDialog(UploadCoordiActivity.this).show();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_coordi);
		// Keeps the keyboard closed on entry so the image-source dialog is not covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must be created before initializeState, because setEditState fills it through
		// setSelectItems.
		itemList = new ArrayList<CoordinateItem>();

		// キーワードを追加ボタンの処理を登録
		LinearLayout keyword = (LinearLayout) findViewById(R.id.keyword);
		keyword.setOnClickListener(new MyOnClickListener());

		// アイテム反映ボタン選択時の処理を登録
		itemRootLayout = (LinearLayout) findViewById(R.id.item_root);
		findViewById(R.id.items).setOnClickListener(getOnItemSelectClickListener());

		// アップロードボタン選択時の処理を登録
		uploadButton = (Button) findViewById(R.id.upload_coordi);
		uploadButton.setOnClickListener(new UploadButtonOnClickListener());

		// 更新ボタン選択時の処理を登録
		editButton = (Button) findViewById(R.id.edit_coordi);
		editButton.setOnClickListener(new EditButtonOnClickListener());

		// 削除ボタン選択時の処理を登録
		deleteButton = (Button) findViewById(R.id.delete_coordi);
		deleteButton.setOnClickListener(new DeleteButtonOnClickListener());

		// コメント
		comment = (EditText) findViewById(R.id.comment);

		// タグUI取得
		tagTextView = (TextView) findViewById(R.id.tags);

		socialShare = (ViewGroup) findViewById(R.id.social_share);
		uploadStatusRadioGroup = (RadioGroup) findViewById(R.id.upload_status_radio_group);

		// Baidu builds hide the share panel completely below, so no visibility toggling is set up
		// for them.
		if (!Application.isBuiltForBaidu()) {
			uploadStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
					int visibilityMode = View.VISIBLE;
					if (checkedId == R.id.upload_status_private) {
						visibilityMode = View.INVISIBLE;
					}
					socialShare.setVisibility(visibilityMode);
				}
			});
		}
		uploadImage = (ImageView) findViewById(R.id.upload_image);

		// 「アイテムを追加」ヒント選択時の処理を登録
		TextView itemHint = (TextView) findViewById(R.id.item_hint);
		// The item hint is only usable for Japanese, matching onResume, which shows the same
		// tutorial only for Japanese.
		if (CustomLocale.isJapanese()) {
			itemHint.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openItemTutorialDialog();
					GAHelper.sendEvent(UploadCoordiActivity.this, "TUTORIAL_ITEM_ADD", "tap");
				}
			});
		} else {
			itemHint.setVisibility(View.GONE);
		}

		facebookButton = (ToggleButton) findViewById(R.id.facebookButton);
		// Starts checked only if the saved choice is on and publish permission is still held, so a
		// lost permission shows as off.
		facebookButton.setChecked(PreferencesUtils.getSocialPostFacebook() && FBHelper.hasPublishPermission());
		// Turning the toggle on walks through the missing steps: with no token it logs in, and
		// that login's success then requests publish permission. Granting it re-checks the toggle,
		// which re-enters here and saves true. A cancel unchecks the toggle, which re-enters with
		// false and saves false.
		CompoundButton.OnCheckedChangeListener facebookCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (!b) {
					PreferencesUtils.putSocialPostFacebook(false);
					return;
				}

				if (!FBHelper.hasAccessToken()) {
					loginFB();
				} else if (!FBHelper.hasPublishPermission()) {
					registerFBPublishPermission();
				} else {
					PreferencesUtils.putSocialPostFacebook(true);
				}

			}
		};
		facebookButton.setOnCheckedChangeListener(facebookCheckedListener);

		twitterButton = (ToggleButton) findViewById(R.id.twitterButton);
		// Like Facebook, shown on only when the saved choice is on and a token exists.
		twitterButton.setChecked(PreferencesUtils.getSocialPostTwitter() && TwitterUtils.hasAccessToken());
		twitterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The choice is saved before authorization, so a later return from
				// TwitterOAuthActivity keeps it on.
				PreferencesUtils.putSocialPostTwitter(b);
				if (b && !TwitterUtils.hasAccessToken()) {
					Intent intent = new Intent(UploadCoordiActivity.this, TwitterOAuthActivity.class);
					startActivity(intent);
				}
			}
		});

		if (Application.isBuiltForBaidu()) {
			socialShare.setVisibility(View.GONE);
		}

		// ヘッダーにタイトルを設定
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setIcon(R.drawable.icon_menu_popular);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setTitle(getResources().getString(R.string.post_coordi));

		// Runs last because it needs every view above to be in place.
		initializeState();
	}

	/**
	 * The extras decide the mode: none means a plain new post, FIRST_TAG means a new post with a
	 * tag, DETAIL_COORDINATE means edit. With extras but neither key, neither state method runs.
	 */
	private void initializeState() {
		Bundle bundle = getIntent().getExtras();
		// リストからの遷移
		if (bundle == null) {
			setUploadState();
			return;
		}

		String firstTag = bundle.getString(FIRST_TAG);
		if (firstTag != null) {
			tagTextView.setText(firstTag);
			setUploadState();
			return;
		}

		// 編集からの遷移
		String detailJson = bundle.getString(DETAIL_COORDINATE);
		if (detailJson != null) {
			detailCoordinate = GsonUtil.fromJSON(detailJson, DetailCoordinate.class);
			setEditState();
		}
	}

	/**
	 * 新規投稿の状態にする
	 */
	private void setUploadState() {
		// Opened at once, since a new post cannot go ahead without an image.
		showCameraOrGalleryDialog();
		uploadButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
	}

	/**
	 * アップロードするソースの選択用ダイアログを表示する
	 */
	private void showCameraOrGalleryDialog() {
		// Without a usable camera intent, the chooser is skipped and the gallery opens directly.
		if (!CameraHelper.isCameraIntentAvailable(this)) {
			startGallery();
			return;
		}

		// The first entry of camera_or_gallery starts the camera and any other index opens the
		// gallery; the dialog cannot be cancelled, so one is always chosen.
		new AlertDialog.Builder(this).setItems(R.array.camera_or_gallery, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				switch (index) {
				case 0:
					startCamera();
					break;
				default:
					startGallery();
					break;
				}
			}
		}).setCancelable(false).show();
	}

	private void startCamera() {
		// Keeps the output path so onActivityResult can read the capture from it.
		imageFilePath = CameraHelper.startCameraAndGetImageFilePath(this, REQUEST_CODE_CAMERA_CAPTURE);
	}

	private void startGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	private void loginFB() {

		// A new CallbackManager replaces any earlier one; onActivityResult forwards results to
		// whichever is current.
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GLog.d("fb_login", "success");
				// Login alone does not allow posting, so success goes straight on to ask for
				// publish permission.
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

	private void registerFBPublishPermission() {

		// Replaces the login callback so the permission result goes to these handlers.
		facebookCallBackManager = CallbackManager.Factory.create();
		FBHelper.setRegisterCallBack(facebookCallBackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GLog.d("fb_login", "success");
				PreferencesUtils.putSocialPostFacebook(true);
				// Checking the toggle re-enters its listener, which now finds the permission and
				// saves true again.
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

	private void openItemTutorialDialog() {
		TutorialDialog dialog = new TutorialDialog(R.drawable.tutorial_add_item, "「アイテムを追加」機能を使って\n コーデで着用した服を紹介してみよう♡");
		dialog.show(getFragmentManager(), null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 日本語の場合、初回のみ「アイテムを追加」のチュートリアルを表示する
		if (CustomLocale.isJapanese() && PreferencesUtils.isFirstTimeKey(ALREADY_SHOW_ITEM_COORDINATE_HINT)) {
			openItemTutorialDialog();
		}
	}

	/**
	 * Decodes the image first through BitmapUtils.getBitmapImageFromUri and, if that returns null,
	 * from the raw Uri path, which is the route for the plain file path Uri the photo editor
	 * returns. If both fail, it shows an error and finishes the screen.
	 */
	private void setUploadImage(Uri uri) {
		this.imageUrl = uri;
		this.bitmapImage = BitmapUtils.getBitmapImageFromUri(this, uri);
		if (this.bitmapImage == null) {
			this.bitmapImage = BitmapUtils.getBitmapImage(uri.getPath());
			if (this.bitmapImage == null) {
				Toast.makeText(this, R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		uploadImage.setImageBitmap(this.bitmapImage);
		edited = true;
	}

	/**
	 * 編集の状態にする
	 */
	@SuppressLint("UseSparseArrays")
	private void setEditState() {
		// 画像付与
		ImageLoader.loadImage(this, uploadImage, detailCoordinate.thumbnail.large.url);
		// The comment is set before the watcher is added, so prefilled text does not count as an
		// edit.
		if (!detailCoordinate.description.isEmpty()) {
			comment.setText(detailCoordinate.description);
		}
		// コメントに入力処理があった場合
		comment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				edited = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 警告表示だった場合
		if (detailCoordinate.isWarning()) {
			uploadStatusRadioGroup.setVisibility(View.GONE);
			socialShare.setVisibility(View.GONE);
			findViewById(R.id.upload_status_warning_message).setVisibility(View.VISIBLE);
		} else if (detailCoordinate.isPrivate()) {
			uploadStatusRadioGroup.check(R.id.upload_status_private);
		} else {
			uploadStatusRadioGroup.check(R.id.upload_status_public);
		}

		// タグ
		StringBuilder sb = new StringBuilder();
		// Tags are joined with single spaces to match the split in getUploadData; trim drops the
		// trailing space, so tags a and b give "a b".
		for (String tag : detailCoordinate.tags) {
			sb.append(tag);
			sb.append(" ");
		}
		tagTextView.setText(sb.toString().trim());
		tagTextView.setVisibility(View.VISIBLE);

		// アイテム
		if (detailCoordinate.items != null) {
			setSelectItems(detailCoordinate.items);
		}

		editButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Collects the form into the request body used for both upload and edit. Tags are split on
	 * spaces only when the field has text; otherwise tagList keeps its earlier value, which starts
	 * as an empty list.
	 */
	private UploadCoordinateDetail getUploadData() {
		if (tagTextView != null && tagTextView.length() > 0) {
			tagList = Arrays.asList(tagTextView.getText().toString().split(" "));
		}

		int status;
		int checkedButtonId = uploadStatusRadioGroup.getCheckedRadioButtonId();
		switch (checkedButtonId) {
		case R.id.upload_status_private:
			status = 2;
			break;
		default:
			status = 1;
			break;
		}

		return new UploadCoordinateDetail(comment.getText().toString(), tagList, getItemIds(), status);
	}

	/**
	 * Re-enables edit and delete after a failed request; only the API failure handlers call it.
	 */
	private void setEditButtonClickable(boolean isClickable) {
		deleteButton.setClickable(isClickable);
		editButton.setClickable(isClickable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getTitleResource() {
		return R.string.upload_detail;
	}

	/**
	 * アップロード処理を実行する
	 * @param data
	 */
	private void doUpload(UploadCoordinateDetail data) {
		// Sharing is skipped unless the status is 1 (public), so a private post ignores both
		// toggles.
		boolean isTwitter = false;
		if (data.status == 1) isTwitter = twitterButton.isChecked();

		boolean isFacebook = false;
		if (data.status == 1) isFacebook = facebookButton.isChecked();

		// アップロードのパラメーター組立
		RequestParams params = new RequestParams("data", getLowerCaseGson().toJson(data));
		try {
			// Writes the current bitmap to a temporary file for the multipart "image" part;
			// bitmapImage must already be set by setUploadImage.
			params.put("image", BitmapUtils.createTempFile(this, bitmapImage));
		} catch (FileNotFoundException e) {
			GLog.e("", "Upload File Not Found Exception", e);
			// Undoes what the upload click did, so the user can try again.
			uploadButton.setEnabled(true);
			showProgress(false);
			return;
		}

		// アップロード実行
		new MyUploadAPIClient(isTwitter, isFacebook).post("/my-page/upload-pic", params, UploadReturnValue.class);
	}

	/**
	 * Handles the upload response: it shares to the chosen networks, then finishes with a result,
	 * and re-enables the upload button both on success and on failure.
	 */
	private class MyUploadAPIClient extends APITypedClient<UploadReturnValue> {

		private boolean isTwitter;
		private boolean isFacebook;

		public MyUploadAPIClient(boolean isTwitter, boolean isFacebook) {
			super(UploadCoordiActivity.this);
			this.isTwitter = isTwitter;
			this.isFacebook = isFacebook;
		}

		@Override
		public void onSuccess(UploadReturnValue returnValue) {
			GAHelper.sendEvent("upload new");
			Apsalar.event("コーデ投稿完了");
			// The tweet is only sent when the toggle was on at upload time and the server returned
			// share text.
			if (isTwitter && returnValue.twitterShare != null) {
				GAHelper.sendEvent("twitter post");
				InputStream is = null;
				// A failure to open the image leaves the stream null, and the tweet still gets the
				// Uri path.
				try {
					is = getContentResolver().openInputStream(imageUrl);
				} catch (Exception e) {
				}
				TwitterUtils.tweet(returnValue.twitterShare.text, imageUrl.getPath(), is);
			}

			if (isFacebook && returnValue.facebookShare != null) {
				GAHelper.sendEvent("facebook post");
				// The title, description, picture and link all come from the server's share data.
				ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
						.setContentTitle(returnValue.facebookShare.title)
						.setContentDescription(returnValue.facebookShare.text)
						.setImageUrl(Uri.parse(returnValue.facebookShare.picUrl))
						.setContentUrl(Uri.parse(returnValue.facebookShare.shareUrl))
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

			// With share data the screen returns result code 1000 and the share JSON in
			// MYPAGE_SHARE and closes at once. Otherwise, with a message, it returns -1
			// (RESULT_OK) and shows the message first.
			if (returnValue.myPageShare != null) {
				Intent intent = new Intent();
				intent.putExtra("MYPAGE_SHARE", GsonUtil.toJSON(returnValue.myPageShare));
				setResult(1000, intent);
				UploadCoordiActivity.this.finish();
			} else if(returnValue.message != null) {
				setResult(-1);
				UploadCoordiActivity.this.doFinish(returnValue.message);
			}
			uploadButton.setEnabled(true);
		}

		@Override
		protected void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			uploadButton.setEnabled(true);
		}
	}

	private class UploadButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			uploadButton.setEnabled(false);
			showProgress(true);
			doUpload(getUploadData());
		}
	}

	/**
	 * 編集時の動作
	 *
	 * @param data
	 */
	private void doEdit(UploadCoordinateDetail data) {
		// Reuses the upload body but sends no image, so an edit cannot change the photo.
		RequestParams params = new RequestParams("data", getLowerCaseGson().toJson(data));
		new APIClient(this) {
			@Override
			protected void onSuccess(String json) {
				// Only a non-null response reports success to the caller, with EDIT_DONE true, and
				// shows the completion message.
				if (json != null) {

					// GA
					GAHelper.sendEvent("upload edit");

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean(EDIT_DONE, true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);

					doFinish(getString(R.string.edit_complete));
				}
			}

			@Override
			protected void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				setEditButtonClickable(true);
			}
		}.post("/my-page/edit-pic/" + detailCoordinate.coordinateId, params);
	}

	/**
	 * Gson's LOWER_CASE_WITH_UNDERSCORES policy turns a field named itemIds into the key item_ids.
	 */
	private Gson getLowerCaseGson() {
		return new GsonBuilder().setFieldNamingPolicy(
				FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	}

	private class EditButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showProgress(true);
			doEdit(getUploadData());
		}
	}

	/**
	 * 削除処理を実行する
	 */
	private void doDelete() {
		// Delete sends only the post id.
		RequestParams params = new RequestParams("id", detailCoordinate.coordinateId);

		new APIClient(this) {
			@Override
			protected void onSuccess(String json) {
				// GA
				GAHelper.sendEvent("upload delete");

				// RESULT_OK is set before the null check, so the caller gets OK even when no body
				// came back; the completion dialog only shows for a non-null body.
				setResult(RESULT_OK);
				if (json != null) {
					doFinish(getString(R.string.delete_complete));
				}
			}

			@Override
			protected void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				setEditButtonClickable(true);
			}
		}.post("/my-page/delete-pic", params);
	}

	private class DeleteButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Asks for confirmation first; only the positive button shows progress and sends the
			// request.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					UploadCoordiActivity.this);
			builder.setMessage(R.string.confirm_delete_coordi);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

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
	 * Shows a dialog that cannot be dismissed and closes the screen only when the user taps yes.
	 */
	private void doFinish(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
                UploadCoordiActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        finish();
                    }
                });
        builder.show();

        if (bitmapImage != null) {
        	// The view lets go of the bitmap before it is recycled, so it never draws recycled
        	// memory.
        	uploadImage.setImageBitmap(null);
        	bitmapImage.recycle();
        	bitmapImage = null;
        }
	}

	/**
	 * カメラ・ギャラリー・画像編集・アイテム選択からの復帰処理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Facebook login and permission results come back through this method and must be
		// forwarded, or their callbacks never run.
		if (facebookCallBackManager != null) {
			facebookCallBackManager.onActivityResult(requestCode, resultCode, intent);
		}

		// A cancelled camera or gallery closes the whole screen, since a new post has no image to
		// work with; other cancelled results are ignored.
		if (Activity.RESULT_OK != resultCode) {
			// カメラ、ギャラリーのキャンセル処理は親画面に反映する
			if (requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_CAMERA_CAPTURE) {
				finish();
			}
			return;
		}

		// ギャラリーから選択した場合
		if (requestCode == REQUEST_CODE_GALLERY && intent != null) {
			Uri imageUri = intent.getData();
			confirmPhotoEdit(imageUri);
		}
		// カメラで撮影の場合
		if (requestCode == REQUEST_CODE_CAMERA_CAPTURE && StringUtils.isNotEmpty(imageFilePath)) {
			// The capture is read from the saved path, resampled and rotated if needed, and handed
			// on as a Uri.
			Uri imageUri = CameraHelper.sampleAndRotateIfNcecessary(this, imageFilePath);
			// 保存先パスをクリア（もう不要）
			imageFilePath = null;
			confirmPhotoEdit(imageUri);
		}
		// 画像編集からの復帰の場合
		if (requestCode == REQUEST_CODE_PHOTO_EDIT && intent != null) {
			// The editor returns a file path rather than a Uri, so it is wrapped in a path-only
			// Uri, which setUploadImage decodes through its path fallback.
			Uri.Builder builder = new Uri.Builder();
			String path = intent.getStringExtra("EDITED_PHOTO_SAVE_PATH");
			builder.path(path);
			setUploadImage(builder.build());
		}

		// アイテムの選択の場合
		if (requestCode == 1000) {

			// The picker's answer is JSON for a CoordinateItemWrapper; its item list replaces the
			// current selection.
			String itemListJson = intent.getStringExtra("select_item_list");
			CoordinateItemWrapper itemWrapper = GsonUtil.fromJSON(itemListJson, CoordinateItemWrapper.class);
			List<CoordinateItem> result = itemWrapper.items;
			setSelectItems(result);
		}
	}

	/**
	 * 写真の編集を行うか確認する。
	 */
	public void confirmPhotoEdit(final Uri uri) {
		// Shows the image before asking, so declining editing keeps it as it is.
		setUploadImage(uri);

		new AlertDialog.Builder(this)
		.setMessage(R.string.alert_photo_edit_title)
		.setPositiveButton(R.string.alert_photo_edit_btn_edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 編集保存先の作成
				File image = FileUtils.createPhotoSavePath(getApplicationContext());
				// If no save file can be created, the editor does not open and the image just set
				// stays in place.
				if (image != null) {
					PhotoEditActivity.startPhotoEditActivity(UploadCoordiActivity.this, uri, image, REQUEST_CODE_PHOTO_EDIT);
				}
			}
		})
		.setNegativeButton(R.string.alert_photo_edit_btn_non_edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				edited = true;
			}
		})
		.setCancelable(false)
		.show();
	}

	/**
	 * 選択したアイテムを設定する。
	 *
	 * @param result
	 * 				アイテム一覧
	 */
	private void setSelectItems(List<CoordinateItem> result) {

		// A null list leaves the current selection unchanged; an empty list clears it.
		if (result == null) {
			return;
		}

		edited = true;
		// Old cells and list entries are cleared first so repeated picks do not pile up
		// duplicates.
		itemRootLayout.removeAllViews();
		itemList.clear();

		itemList.addAll(result);
		// アイテムを追加
		for (final CoordinateItem item : itemList) {
			// 1つ1つのアイテムを設定
			final View itemView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		    .inflate(R.layout.update_item_cell, null);

			// アイテム写真を設定
			ImageView image = (ImageView) itemView.findViewById(R.id.item_image);
			if (item.thumbnail != null) {
				// The offset image chosen by sub-category is passed to ImageLoader along with the
				// URL.
				ImageLoader.loadImage(this, image, item.thumbnail.middle.url, PropertiesInfo.getItemOffsetImage(item.itemSubCategoryId));
			} else {
				image.setImageResource(R.drawable.nophoto);
			}

			// アイテム名を設定(サブカテゴリ名を利用）
			TextView itemText = (TextView) itemView.findViewById(R.id.item_category);
			itemText.setText(item.getSubCategoryName());

			// ブランドと色を設定
			TextView itemSubInfo = (TextView) itemView.findViewById(R.id.item_sub_info);
			String subInfoText = item.brand;
			// Brand and color are joined with " / ": brand A with a color named Red gives "A /
			// Red", an empty brand gives "Red", and colorId 0 shows the brand alone. A color id
			// with no match adds an empty name.
			if (item.colorId != 0) {
				CoordiColor itemColor = PropertiesInfo.getItemColor(item.colorId);
                String colorName = itemColor != null ? itemColor.name : "";
                subInfoText = subInfoText.length() > 0 ? subInfoText + " / " + colorName : colorName;
			}
			itemSubInfo.setText(subInfoText);
			itemRootLayout.addView(itemView);

			// アイテム削除ボタン
			LinearLayout deleteButton = (LinearLayout)itemView.findViewById(R.id.item_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes the item from the list used for upload and also drops its cell, so
					// the two stay in step.
					removeSelectItem(item.id);
					itemRootLayout.removeView(itemView);
				}
			});
		}
	}

	/**
	 * 選択したアイテムを削除する
	 * @param id
	 */
	private void removeSelectItem(int id) {
		// Removes every entry with this id, not just the first, so duplicates go together.
		for (Iterator<CoordinateItem> iterator = itemList.iterator(); iterator.hasNext(); ) {
			final CoordinateItem item = iterator.next();
			if (item.id == id) {
				iterator.remove();
			}
		}
	}

    /**
     * 選択したアイテムのIDを取得する
     * @return
     */
    private int[] getItemIds() {
		// Ids keep the list order, e.g. items with ids 5 and 9 give [5, 9]; an empty list gives an
		// empty array.
		int[] itemIds = new int[itemList.size()];
		for (int i = 0; i < itemList.size(); i++) {

			itemIds[i] = itemList.get(i).id;
		}
		return itemIds;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back never reaches super.onKeyDown: with no edits it closes at once, otherwise it asks
		// first, using the edit or upload wording depending on detailCoordinate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!edited) {
				UploadCoordiActivity.this.finish();
				return false;
			}

            String message = detailCoordinate != null ? getString(R.string.edit_cancel_notification) : getString(R.string.upload_cancel_notification);

			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setMessage(message);
			confirmDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							UploadCoordiActivity.this.finish();
						}
					}
					);
			confirmDialog.setNegativeButton(R.string.no, new DialogDismisser());
			confirmDialog.show();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
