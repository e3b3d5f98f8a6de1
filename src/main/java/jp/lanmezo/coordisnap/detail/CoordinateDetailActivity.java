/*
 * Shows one coordinate post in detail. It starts from thumbnail URLs passed in the intent, fetches
 * the full record, and hands it to the image, the toolbar, app indexing and DetailRecyclerHelper.
 * onCreate shows the cached image, restores any saved result, and then runs either
 * setupTransition, whose end listener calls setupViews, or setupViews directly. setupViews then
 * either reapplies the restored result or fetches it by id. fetchedResult is shared by these steps
 * and survives recreation as JSON. The flags imageLoaded, reportButtonProcessed and
 * appIndexingCompleted keep their steps to a single run, and scroll callbacks fade the toolbar in
 * portrait.
 */
package jp.lanmezo.coordisnap.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.view.ScreenHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.math.NumberUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * サムネイルのタップで開く画面<br/>
 */
public class CoordinateDetailActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {
    /**
     * Request code used by startActivityForResult; EDIT_REQUEST_CODE is the code onActivityResult
     * reacts to.
     */
    public static final int REQUEST_CODE = 1200;
    public static final int EDIT_REQUEST_CODE = 123;
    /**
     * Extra keys placed on the result intent: RESULT_DELETE when the post is gone,
     * RESULT_IMAGE_EDIT when its image changed.
     */
    public static final String RESULT_DELETE = "delete";
    public static final String RESULT_IMAGE_EDIT = "edit";
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView imageView;
    private Toolbar toolbar;
    private View toolbarUserIcon;
    private View toolbarShadow;
    private DetailRecyclerHelper detailRecyclerHelper;

    private Uri appIndexUri;
    private boolean appIndexingCompleted;
    private GoogleApiClient googleApiClient;
    private CallbackManager facebookCallBackManager;
    private boolean reportButtonProcessed;
    public DetailCoordinateResultWrapper fetchedResult;
    private boolean landscapeMode;
    private boolean imageLoaded;

    /**
     * Keys for the extras this class puts into and reads from its own intents.
     */
    private static final String COORDINATE_ID_KEY = "1";
    private static final String CACHED_IMAGE_URL_KEY = "2";
    private static final String PREFERED_CACHED_IMAGE_URL_KEY = "3";

    /**
     * No image URLs are passed, so showCachedImage finds nothing, no transition is set up, and
     * setupViews runs at once.
     */
    public static void startActivity(Activity a, long coordinateId) {
        Bundle args = new Bundle();
        args.putLong(COORDINATE_ID_KEY, coordinateId);

        Intent intent = new Intent(a, CoordinateDetailActivity.class);
        intent.putExtras(args);
        a.startActivity(intent);
    }

    /**
     * Passes the middle thumbnail URL for an immediate image and the large one as the preferred
     * image; on API 21 and above the tapped imageView is animated as a shared element.
     */
    public static void startActivityForResult(Activity a, @NonNull Coordinate coordinate, @NonNull ImageView imageView) {
        Bundle args = new Bundle();
        args.putLong(COORDINATE_ID_KEY, coordinate.coordinateId);
        args.putString(CACHED_IMAGE_URL_KEY, coordinate.thumbnail.middle.url);
        args.putString(PREFERED_CACHED_IMAGE_URL_KEY, coordinate.thumbnail.large.url);

        Intent intent = new Intent(a, CoordinateDetailActivity.class);
        intent.putExtras(args);

        if (Build.VERSION.SDK_INT >= 21) {
            startActivityForResultWithSharedElements(a, intent, imageView);
        } else {
            a.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startActivityForResultWithSharedElements(Activity a, Intent intent, ImageView imageView) {
        List<Pair<View, String>> pairs = new ArrayList<>();
        // 写真
        pairs.add(Pair.create((View) imageView, imageView.getTransitionName()));

        // ナビゲーションバーもSharedElementにする
        View navigationBar = a.findViewById(android.R.id.navigationBarBackground);
        // When the calling window has no navigation bar background view, only the photo is shared.
        if (navigationBar != null) {
            pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }

        // makeSceneTransitionAnimation takes a Pair array, so the list is converted with a raw
        // array of its size.
        Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(a,
                pairs.toArray(new Pair[pairs.size()])).toBundle();
        a.startActivityForResult(intent, REQUEST_CODE, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.detail_coordinate_frame);

        // Landscape is checked once per creation, and it decides whether scrolling fades the
        // toolbar or always shows its shadow.
        landscapeMode = ScreenHelper.isLandscape();
        detailRecyclerHelper = new DetailRecyclerHelper(this);

        // 画像
        imageView = (ImageView) findViewById(R.id.image);
        // When the layout has no image view of its own, the portrait image layout is inflated and
        // given to the recycler helper as its header, so imageView is never null after this.
        if (imageView == null) {
            imageView = (ImageView) getLayoutInflater().inflate(R.layout.coordinate_detail_image_portrait, null);
            detailRecyclerHelper.initialHeader(imageView);
        }

        toolbarShadow = findViewById(R.id.toolbar_shadow);

        // システムバーの背景をこのウィンドウで描画する
        if (Build.VERSION.SDK_INT >= 21) getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Must run after imageView is resolved; the result decides whether there is anything on
        // screen to animate.
        boolean imageShownTemporarily = showCachedImage();

        // 各種データ保持
        restoreSaveInstance(savedInstanceState);

        // 1. データフェッチしていない
        // 2. 画像がある
        // 3. API21以上
        if (fetchedResult == null && imageShownTemporarily && Build.VERSION.SDK_INT >= 21) {
            // 遷移アニメーションのセットアップ
            setupTransition();
        } else {
            // Taken after recreation, because fetchedResult is already restored, when no cached
            // image was drawn, or below API 21.
            setupViews();
        }

        // 画像をタップしたら写真を拡大表示する
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageExpand();
            }
        });
    }

    /**
     * savedInstanceState is null on first launch, and the key is absent when the earlier instance
     * had not finished fetching.
     */
    private void restoreSaveInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String fetchedResultString = savedInstanceState.getString(FETCHED_RESULT);
            if (fetchedResultString != null) {
                fetchedResult = GsonUtil.fromJSON(fetchedResultString, DetailCoordinateResultWrapper.class);
            }
        }
    }

    private static final String FETCHED_RESULT = "FETCHED_RESULT";

    /**
     * Nothing is stored while the fetch is still pending, so a recreated activity fetches again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fetchedResult != null) {
            outState.putString(FETCHED_RESULT, GsonUtil.toJSON(fetchedResult));
        }
    }

    /**
     * The toolbar must exist before setFetchedResult runs, because setToolbar inflates its menu.
     * The posted runnable runs after the current message, once imageView is attached.
     */
    private void setupViews() {
        toolbar = ToolbarInitializeHelper.initialize(this, "");

        imageView.post(new Runnable() {
            @Override
            public void run() {
                loadPreferredCachedImage();

                if (fetchedResult != null) {
                    setFetchedResult();
                } else {
                    // An id from the extras is used directly. Otherwise getCoordinateIdFromIntent
                    // tries the deep-link URI and yields 0 when neither has one.
                    long coordinateId = getIntent().getLongExtra(COORDINATE_ID_KEY, 0);
                    if (coordinateId != 0) {
                        fetchDetail(coordinateId);
                    } else {
                        fetchDetail(getCoordinateIdFromIntent());
                    }
                }
            }
        });
    }

    /**
     * Sets imageLoaded before loading, so a later showImage for the fetched record skips its own
     * load.
     */
    private void loadPreferredCachedImage() {
        // 高解像度のサムネイルを読み込む
        // 先に読み込まれていた場合には読み込まれない
        if (!imageLoaded) {
            String preferredCachedUrl = getIntent().getStringExtra(PREFERED_CACHED_IMAGE_URL_KEY);

            if (!TextUtils.isEmpty(preferredCachedUrl)) {
                imageLoaded = true;
                String cachedUrl = getIntent().getStringExtra(CACHED_IMAGE_URL_KEY);
                // 低解像度のキャッシュ画像のURLがあるならそれも使う
                if (!TextUtils.isEmpty(cachedUrl)) {
                    ImageLoader.loadImage(this, imageView, preferredCachedUrl, cachedUrl);
                } else {
                    ImageLoader.loadImage(this, imageView, preferredCachedUrl);
                }
            }
        }
    }

    // キャッシュ画像を使う場合
    private boolean showCachedImage() {
        // Returns true only when a drawable is already set as loadImage returns; an image that
        // arrives later counts as not shown.
        boolean shown = false;
        String cachedUrl = getIntent().getStringExtra(CACHED_IMAGE_URL_KEY);
        if (!TextUtils.isEmpty(cachedUrl)) {
            ImageLoader.loadImage(this, imageView, cachedUrl);

            if (imageView.getDrawable() != null) shown = true;
        }
        return shown;
    }

    @TargetApi(21)
    private void setupTransition() {
        // The listener is attached before the transition is postponed, and setupViews runs only
        // from its onTransitionEnd.
        Transition sharedElementEnterTransition = getWindow().getSharedElementEnterTransition();
        sharedElementEnterTransition.addListener(new MyTransitionListener());

        postponeEnterTransition();

        // 最初の描画の直前に保留していた遷移アニメーションを開始する
        final View decor = getWindow().getDecorView();
        // The listener removes itself so the postponed transition is started only once, and it
        // returns true so the first frame still draws.
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Only the end callback acts; the others are empty implementations the interface requires.
     */
    @TargetApi(19)
    private class MyTransitionListener implements Transition.TransitionListener {
        @Override
        public void onTransitionStart(Transition transition) {
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            setupViews();
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }
    }

    /**
     * Does nothing when an image was already loaded, whether the preferred cached one or an
     * earlier fetch; after an image edit, onActivityResult clears the flag so the new image loads.
     */
    private void showImage(Coordinate coordinate) {
        if (!imageLoaded) {
            imageLoaded = true;
            ImageLoader.loadImage(this, imageView, coordinate.thumbnail.large.url);
        }
    }

    /**
     * Does nothing until a fetch has succeeded, then opens the viewer with the large URL, the
     * middle URL and the view for the transition.
     */
    public void imageExpand() {
        if (fetchedResult != null && fetchedResult.coordinate != null) {
            if (imageView != null) {
                PhotoViewActivity.startActivity(this, fetchedResult.coordinate.thumbnail.large.url,
                        fetchedResult.coordinate.thumbnail.middle.url,
                        imageView);
            }
        }
    }

    private void fetchDetail(long coordinateId) {
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // On success the result is stored before it is applied, so onSaveInstanceState and
        // imageExpand can use it.
        api.picCoordinate(coordinateId, 50, new ApiCallback<DetailCoordinateResultWrapper>() {
            @Override
            public void success(DetailCoordinateResultWrapper resultWrapper, Response response) {
                fetchedResult = resultWrapper;
                setFetchedResult();
            }

            @Override
            public void failure(RetrofitError error) {
                // A toast appears only when there is no HTTP response at all; failures that carry
                // a server response show nothing.
                if (error.getResponse() == null) {
                    showToast(CoordinateDetailActivity.this, R.string.api_error_body);
                }
            }
        });
    }

    /**
     * Requires a non-null coordinate and an initialized toolbar. The title is set after
     * setToolbar, and the recycler helper receives the whole result last.
     */
    private void setFetchedResult() {
        showImage(fetchedResult.coordinate);
        setToolbar(fetchedResult.coordinate);
        setAppIndex(fetchedResult.coordinate);

        toolbar.setTitle(getString(R.string.menu_title_name_coordi, fetchedResult.coordinate.user.userName));
        detailRecyclerHelper.detailFetched(fetchedResult);
    }

    /**
     * Runs once per instance; because the flag is never cleared, a refetch after an edit does not
     * start a new indexed view.
     */
    private void setAppIndex(DetailCoordinate detail) {
        if (!appIndexingCompleted) {
            appIndexingCompleted = true;
            // GoogleAppIndex
            googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
            googleApiClient.connect();

            appIndexUri = Uri.parse("android-app://" + getPackageName() + "/coordisnap/detail?coordinate_id=" + detail.coordinateId);
            Uri webUrl = Uri.parse(detail.url);

            GLog.d("AppIndex", webUrl.toString());

            String title = detail.user.userName + "さんのコーデ by " + "CoordiSnap";

            GLog.d("AppIndex", "start: " + appIndexUri.toString());

            AppIndex.AppIndexApi.view(googleApiClient, this, appIndexUri, title, webUrl, null);
        }
    }

    /**
     * Runs once per instance, so the menu and its listeners keep the coordinate from the first
     * fetch. Own posts get the share-only menu, and other posts also get the report item.
     */
    private void setToolbar(DetailCoordinate coordinate) {
        if (!reportButtonProcessed) {
            reportButtonProcessed = true;
            // 自分の投稿には通報メニューを出さない
            if (LoginUser.isLoginUser(coordinate.user.userId)) {
                toolbar.inflateMenu(R.menu.detail_share);
            }
            else {
                toolbar.inflateMenu(R.menu.detail_share_and_report);
            }

            MenuItem item = toolbar.getMenu().findItem(R.id.tool_bar_user_icon);
            // The user icon is a custom action view that shows the profile thumbnail and opens the
            // user screen on tap.
            MenuItemCompat.setActionView(item, R.layout.toolbar_user_icon);
            toolbarUserIcon = MenuItemCompat.getActionView(item);
            ImageView iconImage = (ImageView) toolbarUserIcon.findViewById(R.id.user_icon);
            ImageLoader.loadImage(this, iconImage, fetchedResult.userDetail.profile_thumbnail);
            toolbarUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivity.startActivity(CoordinateDetailActivity.this, fetchedResult.userDetail);
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onMenuItemClicked(item, coordinate);
                }
            });

            // In portrait the toolbar starts fully transparent and the icon starts hidden, until
            // scrolling fades them in.
            if (!landscapeMode) {
                setToolbarAlpha(0);
            }
        }
    }

    /**
     * Returns true for share, copy and report, and false for any other item such as the user icon.
     */
    private boolean onMenuItemClicked(MenuItem item, DetailCoordinate coordinate) {
        switch (item.getItemId()) {
            case R.id.share:
                GAHelper.sendScreenNameAndEvent(this, "Press Share Button");
                ShareActionUtils.openAnyApplications(this, coordinate.url);
                return true;

            case R.id.copyUrl:
                GAHelper.sendScreenNameAndEvent(this, "Press Url Copy");
                ShareActionUtils.copyUrlToClipBoard(this, coordinate.url);
                return true;

            case R.id.report:
                // The report page URL is built by formatting the coordinate id into
                // PAGE_URL_PEPORT_VIOLATION.
                WebViewActivity.startActivity(this, String.format(Constants.PAGE_URL_PEPORT_VIOLATION, coordinate.coordinateId), getString(R.string.title_report_violation));
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * A deep link with coordinate_id=42 gives 42. A missing or non-numeric value gives 0, and so
     * does "1.5": isNumber accepts it, but toLong cannot parse it and falls back to 0.
     */
    private long getCoordinateIdFromIntent() {
        long coordinateId = getIntent().getLongExtra(COORDINATE_ID_KEY, 0);

        if (coordinateId == 0) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String coordinateIdStr = uri.getQueryParameter("coordinate_id");
                if (NumberUtils.isNumber(coordinateIdStr)) {
                    coordinateId = NumberUtils.toLong(coordinateIdStr, 0);
                }
            }
        }
        return coordinateId;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity call from this screen is first passed to GAHelper with the "説明文"
        // label.
        GAHelper.sendUrlInDescriptionToGA(intent, "説明文");
        super.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager, when set, sees every result before the edit handling below.
        if (facebookCallBackManager != null) {
            facebookCallBackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Only RESULT_OK for the edit request is handled; other codes and a cancelled edit leave
        // the screen unchanged.
        if (requestCode == EDIT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("edit_done", false)
                        && data.getLongExtra("coordinateId", 0) != 0) {
                    // 画像が編集された場合は画像を読み込み直す
                    if (data.getBooleanExtra("edit_image", false)) {
                        // Clearing the flag lets showImage load the edited image; the result is
                        // set to RESULT_CANCELED with the edit extra.
                        imageLoaded = false;
                        Intent intent = new Intent();
                        intent.putExtra(RESULT_IMAGE_EDIT, true);
                        setResult(RESULT_CANCELED, intent);
                    }
                    // The helper is prepared before the new fetch so that detailFetched
                    // repopulates it.
                    detailRecyclerHelper.prepareForReload();
                    fetchDetail(data.getLongExtra("coordinateId", 0L));
                } else {
                    // 画像が消されている、もしくはなんらか不具合
                    Intent intent = new Intent();
                    intent.putExtra(RESULT_DELETE, true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (detailRecyclerHelper != null) detailRecyclerHelper.onResume();
    }

    @Override
    protected void onPause() {
        if (detailRecyclerHelper != null) detailRecyclerHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Ends the indexed view and disconnects, and clearing appIndexUri makes this happen only
        // once.
        if (appIndexUri != null) {
            GLog.d("AppIndex", "stop: " + appIndexUri.toString());
            AppIndex.AppIndexApi.viewEnd(googleApiClient, this, appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (detailRecyclerHelper != null) detailRecyclerHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Alpha is scrollY over the image height, capped at 1: with a 600-pixel image, a scroll of 300
     * gives 0.5 and 600 or more gives 1. The user icon stays hidden below 10 pixels of scroll.
     */
    private void setToolbarAlpha(float scrollY) {
        int baseColor = ContextCompat.getColor(this,R.color.white);

        float alpha = Math.min(1, scrollY / imageView.getHeight());
        toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));

        int baseTextColor = ContextCompat.getColor(this,R.color.dark_gray);
        toolbar.setTitleTextColor(ScrollUtils.getColorWithAlpha(alpha, baseTextColor));

        if (toolbarUserIcon != null) {
            toolbarUserIcon.setVisibility(scrollY < 10 ? View.GONE : View.VISIBLE);
            toolbarUserIcon.setAlpha(alpha);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // In landscape the shadow is always shown and the toolbar is never faded.
        if (landscapeMode) {
            toolbarShadow.setVisibility(View.VISIBLE);
        }
        else {
            // Nothing changes until an image has been loaded.
            if (imageLoaded) {
                setToolbarAlpha(scrollY);

                boolean enableShadow = false;
                if (imageView.getHeight() != 0) {
                    // Integer division: with a 600-pixel image, a scroll of 599 gives 0 and hides
                    // the shadow, while 600 gives 1 and shows it. The zero-height check avoids
                    // dividing by zero.
                    int calc = scrollY / imageView.getHeight();
                    enableShadow = (1 <= calc);
                }
                toolbarShadow.setVisibility(enableShadow ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch events need no handling here.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
