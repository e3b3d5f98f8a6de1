/*
 * Runs a photo collage editor. On create it loads the image passed by intent, puts it on a
 * PhotoSortrView over a background, sizes the collage frame and the horizontal list, and wires the
 * header buttons for save, restore and cancel. Each resume reloads the view's images and runs the
 * stamp flow: fetchStampApi requests the settings JSON once, stores it, then calls back into
 * newStampAndDownloadTask, which offers to download missing stamp files through DownloadFilesTask.
 * Results from child activities either add a photo or replace the selected image through the
 * memento manager. The memento manager, background id, selected image and fetched settings are
 * kept across recreation in the saved-instance bundle.
 */
package jp.obralia.opencameraandroid.photocollage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.sephiroth.android.library.widget.HListView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.obralia.opencameraandroid.OCConsts;
import jp.obralia.opencameraandroid.OpenCamera;
import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.cache.ImageCacheManager;
import jp.obralia.opencameraandroid.cache.RetainFragment;
import jp.obralia.opencameraandroid.image.memento.ImageMementableManager;
import jp.obralia.opencameraandroid.model.CameraProperties;
import jp.obralia.opencameraandroid.photocollage.menubar.ImageMenuBarManager;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.PhotoSortrView;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.SortableImage;
import jp.obralia.opencameraandroid.util.AlertUtils;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.PreferenceUtils;
import jp.obralia.opencameraandroid.util.ResourcesUtils;
import jp.obralia.opencameraandroid.util.ScreenUtils;
import jp.obralia.opencameraandroid.util.camera.CameraUtils;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;
import jp.obralia.opencameraandroid.util.layout.FragmentManagerUtils;
import jp.obralia.opencameraandroid.util.layout.HeaderSettingUtils;
import jp.obralia.opencameraandroid.util.layout.LayoutUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;
import jp.obralia.opencameraandroid.util.transition.ActivityUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class PhotoEditActivity extends BaseUI.BaseFragmentActivity {
	

	public interface EditedImageAccessible {
		/**
		 * 編集された画像がある場合に true
		 * @return 編集済みか
		 */
		public boolean isImageAlreadyEdited();
		/**
		 * 編集された画像を返す
		 * @return 編集された画像
		 */
		public Bitmap getEditedImage();
	}

	/**
	 * Label shared by the tracking events and debug logs of the stamp fetch and download flow.
	 */
	private static final String STAMP_DOWNLOAD_TAG = "StampDownload";

	
	/**
	 * 本Activityをインテントを介して開始します。
	 * @param activity
	 * @param editingImageUri
	 * @param saveFile
	 * @param requestCode
	 */
	public static void startPhotoEditActivity(Activity activity, Uri editingImageUri, File saveFile, int requestCode) {
    	// The image to edit travels as the intent data URI. The save-path extra uses the same key
    	// that the save button writes back into the result intent, so callers read the final path
    	// under one name.
    	Intent it = new Intent(activity, PhotoEditActivity.class);
    	it.putExtra("EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE", true);
    	it.putExtra("EDITED_PHOTO_SAVE_PATH", saveFile.getPath());
    	it.setData(editingImageUri);
    	activity.startActivityForResult(it, requestCode);
	}

	/**
	 * Holds the image set and edit state. It is parcelled on save and reassigned from the bundle
	 * in onRestoreInstanceState, so code should read it through this field rather than keep an
	 * older reference.
	 */
	public ImageMementableManager mImageMementoManager = ImageMementableManager.newInstance();
	/**
	 * 現在選択されている背景のリソースID
	 */
	private int mBackGroundResId = 0;
	
	/**
	 * Built in onCreate from the RetainFragment found or created in the support fragment manager.
	 * getBgImage reads through it, so it must exist before setBackgroundImage(int) is first
	 * called.
	 */
	public ImageCacheManager mImageCacheManager = null;

	
	/**
	 * Tag of the tab fragment now shown, or null after a dismissal. switchTabContent sets it
	 * before the replace, and the new fragment is tagged with it.
	 */
	private String mCurrentFragmentTabId = null;
	
	/**
	 * 編集用のビットマップイメージ
	 */
	private Bitmap mEditingBitMapImage = null;

	/**
	 * Collage canvas. It is created in onCreate before setBackgroundImage, because that call sets
	 * this view's background. Its selected image is saved and restored with the instance state.
	 */
	public PhotoSortrView mPhotoView = null;


	public ImageMenuBarManager mImageMenuBarManager = null;
	
	public RelativeLayout mMainRelativeLayout = null;
	
	/**
	 * 待機中ダイアログ
	 */
	public ProgressDialog mWaitDialog = null;

	/**
	 * Adapter of the horizontal list. addStampBitmap calls emulateSelect on it before adding a
	 * stamp.
	 */
	private PhotoEditActivityMyAdapter mMyAdapter = null;
	private HListView mListView = null;
	
	// APIで取得したカメラ設定
	private CameraProperties mCameraProperties = null;

	// 画面回転等に備えて状態を保存する
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    GLog.d("PhotoEditActivity", "onSaveInstanceState");

	    savedInstanceState.putParcelable("mImageMementoManager", mImageMementoManager);
	    savedInstanceState.putInt("mBackGroundResId", mBackGroundResId);
	    // The selected image is parcelled separately from the memento manager and put back onto
	    // the view on restore.
	    savedInstanceState.putParcelable("mPhotoView_mCurrentSelectImage", mPhotoView.mCurrentSelectImage);

	    // Settings are stored as JSON text, and only once fetched. A missing key on restore leaves
	    // the field null, so fetchStampApi calls the API again.
	    if (null != mCameraProperties) {
	    	savedInstanceState.putString("mCameraProperties", mCameraProperties.toJSON());
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    GLog.d("PhotoEditActivity", "onRestoreInstanceState");

	    mImageMementoManager = savedInstanceState.getParcelable("mImageMementoManager");
	    mBackGroundResId = savedInstanceState.getInt("mBackGroundResId");
	    // onRestoreInstanceState runs after onCreate, so mPhotoView already exists when its
	    // selection is set here.
	    mPhotoView.mCurrentSelectImage = (SortableImage)savedInstanceState.getParcelable("mPhotoView_mCurrentSelectImage");
	    
	    String camerPropertiesStr = savedInstanceState.getString("mCameraProperties");
	    // A missing key yields null, which isNotEmpty rejects, keeping mCameraProperties null
	    // until the next fetch.
	    if (StringUtils.isNotEmpty(camerPropertiesStr)) {
	    	mCameraProperties = CameraProperties.fromJSON(camerPropertiesStr);
	    }
	    // Note: ここで invalidate はかけない。onResumeで画像を読み込み直す。
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		


		// Takes the bitmap to edit from the launching intent. A null result ends the activity with
		// FAILURE before any view is built.
		mEditingBitMapImage = OpenCamera.getPrepareBitmap(mEditingBitMapImage, this, getIntent());

		if (mEditingBitMapImage == null) {
			// 取得できなかった場合。通常ここには来ないが処理をかいておく。
			Log.e("OpenCamera", "mEditingBitMapImage is Null.");
			this.setResult(OCConsts.ACTIVITY_RESULT_CODE.FAILURE.getValue());
			this.finish();
			return;
		}

		
		
		//　保持用Fragmentからキャッシュを取得
	    RetainFragment mRetainFragment = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());
		mImageCacheManager = ImageCacheManager.newInstance(this, mRetainFragment);

		mMyAdapter = new PhotoEditActivityMyAdapter(this);
		mPhotoView = new PhotoSortrView(this);
		// Runs before setContentView and styles the new mPhotoView. With mBackGroundResId still 0,
		// getBackGroundResId falls back to CLEAR_RES_ID_OF_BACK_GROUND.
		setBackgroundImage(mBackGroundResId);
		
		this.setContentView(LayoutUtils.inflate(this, R.layout.fragment_activity_photo_edit, null));
		// The first photo goes in through the two-argument overload with false. Photos added later
		// from the camera or gallery use the one-argument form.
		mPhotoView.addPhotoBitmap(mEditingBitMapImage, false);
		
		((ViewGroup)findViewById(R.id.mainContent)).addView(mPhotoView);
				
		
		mListView = (HListView)this.findViewById(R.id.listview);
	    mListView.setAdapter(mMyAdapter);
	    // The list's width and its height both come from the adapter's separated width, so the bar
	    // scales with the screen resources.
	    int listViewSepWidth = PhotoEditActivityMyAdapter.getSeparatedWidth(this.getApplicationContext().getResources());
	    LayoutUtils.View.setSize(mListView, listViewSepWidth, PhotoEditActivityMyAdapter.getViewHeight(listViewSepWidth));

	    mMainRelativeLayout= (RelativeLayout) this.findViewById(R.id.mainRelativeFrame);
	    setUpCollageWindowPosition(mMainRelativeLayout);
	    
	    mImageMenuBarManager = new ImageMenuBarManager(this);
	   
	    setUpHeader();
	}	
	
	
	/**
	 * スタンプ情報を取得し、未取得のスタンプがあればダウンロードを確認する
	 */
	private void newStampAndDownloadTask() {
		// Runs first so that missing settings start the API request. On a first call
		// mCameraProperties is still null here and the rest is skipped. fetchStampApi's
		// onPostExecute calls back into this method once the settings arrive.
		fetchStampApi();
		if (null != mCameraProperties) {

			final CameraProperties.UrlsWithTotalSize urlsAndSize =  mCameraProperties.necessaryDownloadItems(getApplicationContext());
			// The prompt appears only when some stamp files are missing and no download progress
			// dialog is showing, so a resume during a download does not ask again.
			if (0 < urlsAndSize.urls.size() && (null == progressDialog || !progressDialog.isShowing())) {
				
				AlertUtils.getOkNoAlertDialog(this, R.string.download_confirm_title
						, String.format(
								getString(R.string.download_confirm_message), urlsAndSize.getMegaByteString())
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								jp.obralia.opencameraandroid.util.tracker.TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "DownloadConfirmDialog - START - " + urlsAndSize.urls.toString());
								DownloadFilesTask task = new DownloadFilesTask();
								// Hands the URL list to DownloadFilesTask as varargs. An empty
								// list never reaches this point because of the size check.
								task.execute(urlsAndSize.urls.toArray(new String[0]));
						}}
	        			, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining the download finishes the activity instead of leaving
								// the editor open without the stamps.
								jp.obralia.opencameraandroid.util.tracker.TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "DownloadConfirmDialog - NEGATIVE");
								// 画面を消す
								finish();
						}}).show();
				
			}

		}
	}

	
	/**
	 * スタンプ用のカメラ設定をAPIから取得する
	 */
	public void fetchStampApi() {
		// Makes the request at most once per instance. After a successful fetch, or a restore with
		// saved settings, each later resume skips both the spinner and the HTTP call.
		if (null != mCameraProperties) {
			// 取得済み
			return;
		}

		//ぐるぐるを表示
		final ProgressDialog watingDialog = new ProgressDialog(this);
		watingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		watingDialog.setCancelable(false);
		watingDialog.setMessage(getString(R.string.starting));
		watingDialog.show();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				AndroidHttpClient client = AndroidHttpClient.newInstance("Android UserAgent");
				try {
					HttpGet request = new HttpGet(OpenCamera.STAMP_API_URL);
					HttpResponse response = client.execute(request);
					// Collects every line of the UTF-8 body into one string with the line breaks
					// dropped. An IOException leads to a null result after the client is closed in
					// finally.
					final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null; ) {
					    builder.append(line);
					}
					return builder.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					client.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(final String stampJson) {
				try {
					// ぐるぐるを削除
					if (null != watingDialog && watingDialog.isShowing()) {
						watingDialog.dismiss();
					}
					
					// Null or empty text, which is what an IOException produces, ends the activity
					// with a toast.
					if (StringUtils.isNotEmpty(stampJson)) {
						//デバイス内のプリファレンスに保存
						PreferenceUtils.editPreferences(PreferenceUtils.getSharedPreference(PhotoEditActivity.this), new PreferenceUtils.PreferencesEditAction(){
							@Override
							public void editAutoCommitExecute(SharedPreferences.Editor commitOnEditor) {
								// Keeps the raw JSON in shared preferences under this key,
								// auto-committed by the editor action.
								commitOnEditor.putString("EDIT_PHOTO_STAMP_IMAGE_DATA", stampJson);
							}});
						// Setting the field here means the nested call into
						// newStampAndDownloadTask returns early from fetchStampApi and goes on to
						// the download check.
						mCameraProperties = CameraProperties.fromJSON(stampJson);
						// API に通信した後に呼び出す。
						newStampAndDownloadTask();
					} else {
						// アクセスできなかった場合に変な動作をしないため画面を終了させる。
						TrackUtils.GAEvent(PhotoEditActivity.this, STAMP_DOWNLOAD_TAG, "Couldn't access an API.");
						Toast.makeText(PhotoEditActivity.this, R.string.download_error_message, Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (IllegalArgumentException e) {
					// 起きてしまった場合は何もせず無視する。
				} catch (Exception e) {
					// 起きてしまった場合は何もせず無視する。
				}
			}

		}.execute();
		
	}
	

	//ダウンロードのためのprogressDialog
	private ProgressDialog progressDialog = null;
	
	private void setUpCollageWindowPosition(View mainCollageWindow) {
		// Fits a 3:4 width-to-height frame. It starts from the full screen width with height
		// w*4/3. If that is taller than the screen height minus 140 dp for header and footer, the
		// height is clamped and the width becomes height*3/4. Example: w=1080, h=1920 gives 1440;
		// if 140 dp is 420 px the limit is 1500, so 1080x1440 stays. With h=1600 the limit is
		// 1180, so the frame becomes 885x1180.
		int w = ScreenUtils.getScreenWidth(getResources())
			, h = ScreenUtils.getScreenHeight(getResources());
		int preferedW = w
			, preferedH = (int)(w * 4f / 3f);
		final int HEADER_AND_FOODER_DP = 140;
		int preferedContentWindowH = h - ScreenUtils.getPixel(getResources(), HEADER_AND_FOODER_DP);
		if (preferedH > preferedContentWindowH) {
			preferedH = preferedContentWindowH;
			preferedW = (int)(preferedH * 3f / 4f);
		}
		LayoutUtils.View.setSize(mainCollageWindow, preferedW, preferedH);
	}
	
	private void setUpHeader() {
		// Save asks for confirmation and returns the rendered collage. Restore steps the memento
		// state back. Cancel asks before discarding the edits.
		HeaderSettingUtils.saveButton(findViewById(R.id.header), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertUtils.getSelectableAlertDialog(PhotoEditActivity.this
						, R.string.finish_save_image_title, R.string.finish_save_image_message
						, new DialogInterface.OnClickListener() {

							// 保存処理
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 画像保存
								String resultPath = OpenCamera.setResultAt(getApplicationContext(), mPhotoView.getDisplayedBitmap(getResources()));
								// A non-empty path means OpenCamera.setResultAt wrote the
								// displayed bitmap. The path goes back under the same extra key
								// that startPhotoEditActivity used for the save location.
								if (!StringUtils.isEmpty(resultPath)) {


									Intent returnIntent = new Intent();
									returnIntent.putExtra("EDITED_PHOTO_SAVE_PATH", resultPath);
									setResult(OCConsts.ACTIVITY_RESULT_CODE.SUCCESS.getValue(), returnIntent);
								} else {
									setResult(OCConsts.ACTIVITY_RESULT_CODE.FAILURE.getValue(), null);
								}
								// A result code is set in both branches before finish, so the
								// caller sees SUCCESS with the path or FAILURE with no data.
								finish();
							}
				}).show();

			}
		});
		HeaderSettingUtils.restoreButton(findViewById(R.id.header), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 編集状態をリストア
				mImageMenuBarManager.hideMenuBar();
				// The menu bar is hidden before restoring. Any exception from restoreImageState is
				// logged as having reached the last restorable state. invalidate then reloads and
				// redraws only when the restore succeeded.
				try {
					mImageMementoManager.restoreImageState(getResources());
					invalidate();
				} catch (Exception e) {
					GLog.d("ImageMemento Exception", "リストアできる最後の履歴まで到達した様子です。");
				}
			}
		});
		HeaderSettingUtils.cancelButton(findViewById(R.id.header), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 変更を破棄
				cancelConfirmation();
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Back-key presses on ACTION_DOWN are consumed and show the discard confirmation instead
	    // of the default handling. Every other event, including the back key's ACTION_UP, goes to
	    // super.
	    boolean b = false;

	    // 大元の dispatchKeyEvent() を上書き
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
	cancelConfirmation();
	        b = true;
	    }
	    else {
	        b = super.dispatchKeyEvent(event);
	    }
	    return b;
	}
	
	private void cancelConfirmation() {
		// Only the positive choice finishes. No setResult call happens on this path.
		AlertUtils.getSelectableAlertDialog(this, R.string.finish_non_save_image_title
				, R.string.finish_non_save_image_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// YES
						PhotoEditActivity.this.finish();
					}
		}).show();
	}

	
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Non-success results only redraw. Success results are tested against each request-code
		// check in turn, not as an else-if chain. Each matching branch either swaps the selected
		// image or adds a new one.
		if (!ActivityUtils.isSuccessResultCode(resultCode)) {
			// 操作取り消し
			mPhotoView.invalidate();
		} else {
			
			if (ActivityUtils.isCutActivityRequestCode(requestCode)) {
				// 切り抜いた画像に載せ替え
				Bitmap bitmap = BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapFromLocalTmp(this, "CUT_IMAGE.png");
				if (null == bitmap) {
					GLog.exceptionDebuggable(new Exception("isCutActivityRequestCode bitmap is null"));
					return;
				}
				// Replacement is keyed by the UUID of the currently selected image, so the
				// selection must still be the image the child activity edited.
				mImageMementoManager.replaceImage(mPhotoView.mCurrentSelectImage.mUUID, bitmap, getResources());
			}
			if (ActivityUtils.isCameraActivityRequestCode(requestCode)) {
				Uri loadBitmapUri = null;
				// Prefers the URI returned in data. Otherwise it falls back to the newest capture
				// file path from CameraUtils, and stays null when that path is empty.
				if (null != data && null != data.getData()) {
					loadBitmapUri = data.getData();
				} else {
					// カメラでとったパスを取得する。
					String filePath = CameraUtils.getLatestCreateCameraCaptureFilePath(this);
					if (StringUtils.isEmpty(filePath)) {
						loadBitmapUri = null;
					} else {
						loadBitmapUri = Uri.fromFile(new File(filePath));
					}
				}

				if (loadBitmapUri == null) {
					AlertUtils.getAlertDialog(this, R.string.no_camera_caputure_title
		        			, R.string.no_camera_caputure_message).show();
				} else {
					// Subsamples to DEFAULT_PHOTO_SIZE and corrects rotation using the degree read
					// from the file path.
					mPhotoView.addPhotoBitmap((BitmapUtils.CreateUtils.getSubSampledAndOrientationRevicedBitmapFromStream(
							getContentResolver(), loadBitmapUri, OCConsts.DEFAULT_PHOTO_SIZE(getResources()), BitmapUtils.OptionsUtils.getRotateDegree(loadBitmapUri.getPath()))));
				}
				
			}
			if (ActivityUtils.isGalleryActivityRequestCode(requestCode)) {
				// Queries only the orientation column for the picked URI. orientationColumnIndex
				// holds the orientation value read from the first row, not an index, and stays 0
				// unless exactly one row comes back.
				Cursor mCursor = getContentResolver().query(data.getData(),
						new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
						null, null, null);
				int orientationColumnIndex = 0;
				if (null != mCursor && mCursor.getCount() == 1) {
					mCursor.moveToFirst();
					orientationColumnIndex = mCursor.getInt(0);
				}
				if (null != mCursor) {
					// The cursor is closed whether or not a row was read.
					mCursor.close();
				}
				Bitmap bitmap = BitmapUtils.CreateUtils.getSubSampledAndOrientationRevicedBitmapFromStream(getContentResolver(), data.getData()
						, OCConsts.DEFAULT_PHOTO_SIZE(getResources()), orientationColumnIndex);
				mPhotoView.addPhotoBitmap(bitmap);
			}
			if (ActivityUtils.isFilterActivityRequestCode(requestCode)) {
				// フィルター後の画像に載せ替え
				Bitmap bitmap = BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapFromLocalTmp(this, "FILTER_IMAGE.png");
				if (null == bitmap) {
					GLog.exceptionDebuggable(new Exception("isCutActivityRequestCode bitmap is null"));
					return;
				}
				mImageMementoManager.replaceImage(mPhotoView.mCurrentSelectImage.mUUID, bitmap, getResources());
			}

			if (ActivityUtils.isBalanceFilterActivityRequestCode(requestCode)) {
				// バランスフィルター後の画像に載せ替え
				Bitmap bitmap = BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapFromLocalTmp(this, "BALANCE_FILTER_IMAGE.png");
				if (null == bitmap) {
					GLog.exceptionDebuggable(new Exception("isCutActivityRequestCode bitmap is null"));
					return;
				}
				mImageMementoManager.replaceImage(mPhotoView.mCurrentSelectImage.mUUID, bitmap, getResources());
			}
			
			// 画像取得後に再描画
			mPhotoView.invalidate();
		}
	}

@Override
	protected void onResume() {
			// This is the reload that the note in onRestoreInstanceState relies on. It also runs
			// after onActivityResult, which itself only redraws. The stamp flow then starts or
			// continues, all before super.onResume.
			mPhotoView.loadImages(getResources());
		newStampAndDownloadTask();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Rebuilds the view's images from resources before redrawing, so memento changes such as a
	 * restore become visible.
	 */
	public void invalidate() {
		mPhotoView.loadImages(getResources());
		mPhotoView.invalidate();
	}
	

	
	/**
	 * スタンプ画像をキャンバスに追加します。
	 * @param bitmap
	 */
	public void addStampBitmap(Bitmap bitmap) {
		// emulateSelect runs on the adapter even when the limit is reached. The stamp is added
		// only if the memento manager allows another stamp; otherwise the limit dialog appears.
		mMyAdapter.emulateSelect();
		if (mImageMementoManager.canAddStampImage()) {
			mPhotoView.addStampBitmap(bitmap);
			invalidate();
		} else {
			// 画像の枚数が上限に達している場合ダイアログを表示
			imageCountReachLimitNotice();
			return;
		}
	}
	
	public void imageCountReachLimitNotice() {
		// The message is formatted with both limits, the filterable and the non-filterable image
		// counts.
		final String ALERT_REACH_CAMERA_IMAGE_MESSAGE_RES_ID = ResourcesUtils.getStringAtResId(getApplicationContext(), R.string.alert_reach_limit_image_count_message
				, OCConsts.FILTERABLE_IMAGE_MAX_COUNT(), OCConsts.NON_FILTERABLE_IMAGE_MAX_COUNT());
		AlertUtils.getAlertDialog(this
				, ResourcesUtils.getStringAtResId(getApplicationContext(), R.string.alert_reach_limit_image_count_title)
				, ALERT_REACH_CAMERA_IMAGE_MESSAGE_RES_ID).show();
	}
	
	
	// タブタップ
	public void switchTabContent(String tabId, boolean shouldDismissal) {
		// Removes every tab fragment and hides both list bars first. ADD_IMAGE then opens the
		// photo source choice or the limit dialog without committing the transaction. Other tabs,
		// unless dismissed, show the bar from getTargetImageListBarResId holding the tab's
		// fragment.
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		
		// すべてのFragmentを消す
		FragmentManagerUtils.removeAllFragmentAtTags(PhotoEditActivityConsts.getTabIdList(), fManager);
		// With shouldDismissal true the tab id is cleared and nothing new is shown after the
		// removal.
		mCurrentFragmentTabId = shouldDismissal ? null : tabId;
		

		findViewById(R.id.doubleHeightListBar).setVisibility(View.GONE);
		findViewById(R.id.tripleHeightListBar).setVisibility(View.GONE);
		

		if (StringUtils.equals(tabId, PhotoEditActivityConsts.TAB_ID.ADD_IMAGE.getId())) {
            if (mImageMementoManager.canAddPhotoImage()) {
            	PhotoEditActivityHelpers.showPhotoSelectAlert(this);
            } else {
            	// 画像の枚数が上限に達している場合ダイアログを表示
            	imageCountReachLimitNotice();
				return;
            }
     } else if (!shouldDismissal) {
			// タブに対応するFragmentを表示する
			int toolBarResId = PhotoEditActivityHelpers.getTargetImageListBarResId(tabId);
			// A result of 0 or less means this tab has no bar. The empty transaction is still
			// committed.
			if (0 < toolBarResId) {
				// ホルダーを表示
				findViewById(toolBarResId).setVisibility(View.VISIBLE);
				fTransaction.replace(toolBarResId
						, PhotoEditActivityHelpers.getSwitchTargetFragment(tabId)
						, mCurrentFragmentTabId);
			}
			fTransaction.commit();
		}
	}
	
	public Bitmap getBgImage() {
		return this.mImageCacheManager.getProcessor().getLoadBitmap(getResources()
				, "drawable://" + getBackGroundResId()
				, OCConsts.BG_WIDTH(getResources()), OCConsts.BG_HEIGHT(getResources()));
	}
	
	private int getBackGroundResId() {
		// Zero or negative ids mean no background has been chosen and map to
		// CLEAR_RES_ID_OF_BACK_GROUND. For example, the initial 0 becomes that clear id.
		return mBackGroundResId <= 0 ? CameraProperties.CLEAR_RES_ID_OF_BACK_GROUND : mBackGroundResId;
	}
	
	
	public void setBackgroundImage(int res) {
		// Stores the id before loading, so getBgImage sees the new value. This id is what the
		// saved instance state keeps.
		mBackGroundResId = res;
		LayoutUtils.View.setBackground(mPhotoView,new BitmapDrawable(getResources(), getBgImage()));
	}
	public void setBackgroundImage(Bitmap bitmap) {
		// Sets the bitmap directly without touching mBackGroundResId. The saved state and
		// getBgImage therefore still refer to the previous resource.
		LayoutUtils.View.setBackground(mPhotoView, new BitmapDrawable(getResources(), bitmap));
	}
	
	
	

	@Override
	protected void onDestroy() {
		// Drops the references to the cache, views, dialogs, adapter and bitmap after super, then
		// requests a garbage collection.
		super.onDestroy();

		this.mImageCacheManager = null;

		this.mCurrentFragmentTabId = null;

		this.mEditingBitMapImage = null;
		this.mPhotoView = null;
		this.mImageMenuBarManager = null;
		this.mMainRelativeLayout = null;
		this.mWaitDialog = null;
		this.mMyAdapter = null;
		this.mListView = null;

		// GC
		System.gc(); // GCを呼ぶ
	}

	
	/**
	 * APIで取得したスタンプをダウンロードするAsyncTaskクラスです。
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener{

		/**
		 * Creates the shared progressDialog before downloading. newStampAndDownloadTask checks
		 * this field so it does not prompt again. The max of 100 set here is replaced by the file
		 * count in doInBackground.
		 */
		@Override
		protected void onPreExecute() {
			//ファイルダウンロード中の処理
			progressDialog = new ProgressDialog(PhotoEditActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.downloading_message));
			progressDialog.setCancelable(false);
			// ダウンロードキャンセルボタン
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_add_photo_btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelConfirmDialog();
				}
			});
			// Cancelling the dialog, as progressDialog.cancel does in the confirm dialog, reaches
			// onCancel and cancels this task.
			progressDialog.setOnCancelListener(this);
			progressDialog.setMax(100); 
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		
		/**
		 * ダウンロードキャンセルを確認するアラートダイアログを表示する
		 */
		private void cancelConfirmDialog(){
			// Pressing the negative button dismisses the progress dialog first. NO shows it again.
			// OK cancels it, which cancels the task through onCancel, then finishes the activity.
			jp.obralia.opencameraandroid.util.tracker.TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "CancelConfirmDialog - SHOW");
			AlertUtils.getOkNoAlertDialog(PhotoEditActivity.this, R.string.finish_non_save_image_title, R.string.finish_non_save_image_message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jp.obralia.opencameraandroid.util.tracker.TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "CancelConfirmDialog - OK");
					progressDialog.cancel();
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jp.obralia.opencameraandroid.util.tracker.TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "CancelConfirmDialog - NO");
					progressDialog.show();
				}
			}).show();
			
		}

		
		
		@Override
		protected Integer doInBackground(String... imgs) {
			// ファイルの数をセットする
			progressDialog.setMax(imgs.length);
			// For each URL the loop stops on cancellation, skips files already on disk, and
			// otherwise downloads by GET. The index i is published as progress, so with n files
			// the bar ends at n-1.
			for (int i = 0; i < imgs.length; i++) {
				// Checked before each file, so a cancel stops the loop before the next download
				// begins.
				if(this.isCancelled()){
					TrackUtils.GAEvent(getApplicationContext(), STAMP_DOWNLOAD_TAG, "isCanceled. download complete " + String.valueOf(i)  +"/" + String.valueOf(imgs.length));
					Log.d(STAMP_DOWNLOAD_TAG, "Cancelled!");
					break;
				}
				
				String img = imgs[i];
				Log.d(STAMP_DOWNLOAD_TAG, "downloading file - " + img);
				final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

				try {
					HttpResponse res;
					// ダウンロード先ファイル名
					File file = new File(getFilesDir(), String.valueOf(img.hashCode()) + ".png");
					// 既にあれば何もせずに次へ
					if(file.exists()){
						// Each file is named by the URL's hashCode plus .png in the app files
						// directory, so an existing file counts as already downloaded.
						this.publishProgress(i);
						continue;
					}
					HttpGet request = new HttpGet(img);
					res = client.execute(request);
					res.getStatusLine().getStatusCode();
					// Only a 200 response is written to disk. Other statuses go straight to the
					// progress update without creating a file.
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 通信作成
						InputStream is = res.getEntity().getContent();
						BufferedInputStream in = new BufferedInputStream(is, 1024);
						BufferedOutputStream out = null;
						boolean completed = false;
						try {
							// Copies in 1024-byte chunks. completed becomes true only after flush
							// and close, so the finally block deletes a partial file on any
							// failure and closes the input either way.
							out = new BufferedOutputStream(new FileOutputStream(file, false), 1024);
							// ストリームからのバイトを読み込む配列
							byte[] buf = new byte[1024];
							int size;
							// ストリームから一定数のバイトを読み込む
							while (-1 != (size = in.read(buf))) {
								// ファイルの書き込み
								out.write(buf, 0, size);
							}
							out.flush();
							out.close();
							completed = true;
						} finally {
							if (!completed) {
								if (null != out) {
									try {
										out.close();
									} catch (IOException closeError) {
										// 閉じられなくても続行する
									}
								}
								file.delete();
							}
							in.close();
						}
						Log.d(STAMP_DOWNLOAD_TAG, "downloading complete - " + img);
					}
				this.publishProgress(i);
				} catch (IOException e) {
					// An IOException skips this file's progress update and moves on to the next
					// URL. The client is closed after every file in finally.
					Log.e("Bitmap", "Failed to save temp file.", e);
				}finally{
					client.close();
				}
			}
			return 0;
		}
	
		/**
		 * Updates only while the dialog is showing. Values published while the cancel confirmation
		 * has hidden it are dropped.
		 */
		protected void onProgressUpdate(Integer ... progress){
			try {
				if(null != progressDialog && progressDialog.isShowing()){
					progressDialog.setProgress(progress[0]);
				}
			} catch (IllegalArgumentException e) {
				// 起きてしまった場合は何もせず無視する。
			} catch (Exception e) {
				// 起きてしまった場合は何もせず無視する。
			}
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Dismisses the dialog and clears the field in finally. This lets
				// newStampAndDownloadTask offer a download again on a later resume.
				if(null != progressDialog && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// 起きてしまった場合は何もせず無視する。
			} catch (Exception e) {
				// 起きてしまった場合は何もせず無視する。
			}finally{
				progressDialog = null;
			}
			
		}
		
		/**
		 * Unlike normal completion, cancellation also finishes the activity after clearing the
		 * dialog.
		 */
		protected void onCancelled(){
			try {
				if(null != progressDialog && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// 起きてしまった場合は何もせず無視する。
			} catch (Exception e) {
				// 起きてしまった場合は何もせず無視する。
			}finally{
				progressDialog = null;
			}
			finish();
		}
		

		@Override
		public void onCancel(DialogInterface dialog) {
			// Ties the dialog's cancel to the task. cancel(true) also interrupts the worker thread
			// if it is running.
			DownloadFilesTask.this.cancel(true);
		}
		

	}
}
