/*
 * ProgressBar that leaves with an animation. Each measure pass records the Y position. finish()
 * fades the bar out while moving it up 40 dp over 1000 ms, then hides it and calls the listener.
 * resetAnimation() puts back full opacity, the recorded Y and visibility, so the bar can be shown
 * again.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class LoadingProgressBar extends ProgressBar {
    private static final int MOVE_DISTANCE = 40;
    private static final int ANIMATION_DURATION = 1000;

    private float initialY;

    public LoadingProgressBar(Context context) {
        super(context);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Refreshed on every measure pass, so resetAnimation() returns to the latest measured
        // position.
        initialY = getY();
    }

    // 上に移動しながら徐々に消えていく
    public void finish(final AnimationFinishListener listener) {
        // A bar that is not visible does nothing, and the listener is never called.
        if (getVisibility() == View.VISIBLE) {
            // A negative yBy moves the bar up; 40 dp is converted to pixels first.
            animate().alpha(0.0f)
                    .yBy(ScreenHelper.dpToPx(getContext(), -MOVE_DISTANCE))
                    .setDuration(ANIMATION_DURATION);

            // A separate delayed post on the main looper, with the same 1000 ms, hides the bar and
            // calls the listener once the animation has run.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            }, ANIMATION_DURATION);
        }
    }

    /**
     * Reverses finish(): alpha back to 1, Y back to initialY, and visible again.
     */
    public void resetAnimation() {
        setAlpha(1.0f);
        setY(initialY);
        setVisibility(View.VISIBLE);
    }

    public interface AnimationFinishListener {
        void onFinish();
    }
}
