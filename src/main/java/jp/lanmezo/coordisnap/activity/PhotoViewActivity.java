package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * Full-screen photo. Pinch or double-tap zooms, a drag moves the zoomed photo, a single tap
 * closes the screen. The address comes in the "url" extra; an optional smaller image already on
 * screen ("placeholder_url") is shown while the full one loads.
 */
public class PhotoViewActivity extends AppCompatActivity {

    /**
     * Extra with the address of the photo. Screens that build the intent themselves put it too.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PLACEHOLDER_URL = "placeholder_url";

    private static final String TRANSITION_NAME = "photo_view";

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private ImageView photoView;
    private float scale = 1f;

    /**
     * From API 21 the photo grows out of sharedView; before that, or without a view, the screen
     * just opens.
     */
    public static void startActivity(@NonNull Activity activity, @NonNull String url, @Nullable String placeholderUrl, @Nullable ImageView sharedView) {
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PLACEHOLDER_URL, placeholderUrl);

        Bundle options = null;
        if (sharedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, TRANSITION_NAME).toBundle();
        }
        ActivityCompat.startActivity(activity, intent, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Nothing to show: the screen closes at once.
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }

        photoView = (ImageView) findViewById(R.id.photo_view);
        ViewCompat.setTransitionName(photoView, TRANSITION_NAME);

        String placeholderUrl = getIntent().getStringExtra(EXTRA_PLACEHOLDER_URL);
        if (StringUtils.isNotEmpty(placeholderUrl)) {
            ImageLoader.loadImage(this, photoView, url, placeholderUrl);
        } else {
            ImageLoader.loadImage(this, photoView, url);
        }

        setupGestures();
    }

    private void setupGestures() {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        setScale(scale * detector.getScaleFactor());
                        return true;
                    }
                });

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                supportFinishAfterTransition();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(scale > 1f ? 1f : DOUBLE_TAP_SCALE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    moveBy(-distanceX, -distanceY);
                }
                return true;
            }
        });

        // The touches are read on the parent, whose coordinates stay still while the photo moves.
        View container = (View) photoView.getParent();
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
    }

    /**
     * Zoom between 1x (the whole photo) and MAX_SCALE around the centre of the screen.
     */
    private void setScale(float newScale) {
        scale = Math.max(1f, Math.min(newScale, MAX_SCALE));
        photoView.setScaleX(scale);
        photoView.setScaleY(scale);
        // Keeps the moved photo inside the bounds allowed at the new scale.
        moveBy(0, 0);
    }

    /**
     * Moves the zoomed photo, never further than its edge.
     */
    private void moveBy(float dx, float dy) {
        float maxX = (scale - 1f) * photoView.getWidth() / 2f;
        float maxY = (scale - 1f) * photoView.getHeight() / 2f;
        photoView.setTranslationX(Math.max(-maxX, Math.min(photoView.getTranslationX() + dx, maxX)));
        photoView.setTranslationY(Math.max(-maxY, Math.min(photoView.getTranslationY() + dy, maxY)));
    }
}
