/*
 * Touch listener that tints an ImageView while it is pressed. ACTION_DOWN schedules the pressed
 * tint 30 ms later. ACTION_UP or ACTION_CANCEL cancels that pending tint and restores the resting
 * filter. onTouch returns false, so the click listener set beside it still fires.
 */
package jp.lanmezo.coordisnap.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ボタンタップ時に画像を暗くするハンドラ
 */
public final class Dimmer implements View.OnTouchListener {
    public static final int TAP_COLOR_FILTER_DARK    = 0x37000000;
    public static final int TAP_COLOR_FILTER_DEFAULT = 0x33FFFFFF;

    public static final int DARK_DEFAULT_COLOR = 0x4C000000;

    /**
     * Chooses both colors: a true value rests at DARK_DEFAULT_COLOR and is pressed at
     * TAP_COLOR_FILTER_DARK; a false value rests at 0 and is pressed at TAP_COLOR_FILTER_DEFAULT.
     */
    private final boolean darkColor;

    private Dimmer(boolean darkColor) {
        this.darkColor = darkColor;
    }

    public static void setDimmer(final ImageView v, final View.OnClickListener listener){
        setDimmer(v, false, listener);
    }

    public static void setDimmer(final ImageView v, final boolean darkColor, final View.OnClickListener listener) {
        v.setOnTouchListener(new Dimmer(darkColor));
        v.setOnClickListener(listener);
        // Applies the resting filter at once, so a dark image starts dimmed.
        v.setColorFilter(darkColor ? DARK_DEFAULT_COLOR : 0);
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the Dimmer, which must have one.
     */
    final Handler handler = new Handler();

    private ImageView image;

    @Override
    public boolean onTouch(View v, final MotionEvent event) {

        // Kept in a field because the delayed runnable tints whichever view touched last.
        image = (ImageView) v;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A tap whose UP arrives within 30 ms removes the callback first, so the tint never
            // shows.
            handler.postDelayed(mLongPressed, 30); //30ms後にmLongPressedを実行
        }

        if (event.getAction() == MotionEvent.ACTION_UP ||
            event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(mLongPressed);

            int i = darkColor ? DARK_DEFAULT_COLOR : 0;

            image.setColorFilter(i);
        }

        return false;
    }

    final Runnable mLongPressed = new Runnable() {
        public void run() {
            int color = darkColor ? TAP_COLOR_FILTER_DARK : TAP_COLOR_FILTER_DEFAULT;

            image.setColorFilter(color);
        }
    };
}
