/*
 * Image view that sizes itself from its drawable's aspect ratio, filling the offered width but
 * capping the height at a share of the screen height.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import jp.lanmezo.coordisnap.Application;

public class ResizableCoordinateDetailImageView extends AppCompatImageView {

    public ResizableCoordinateDetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableCoordinateDetailImageView(Context context) {
        super(context);
    }

    public ResizableCoordinateDetailImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 画面の縦サイズまで広がるようにする。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = this.getDrawable();

        // Example: a width spec of 1080 and an 800x1200 drawable give a height of
        // ceil(1080*1200/800)=1620. With a cap of 1280, the width is recomputed as
        // ceil(1280*800/1200)=854, giving 854x1280. Without a drawable, the default measuring
        // applies.
        if (drawable != null) {
            // Only the size of the width spec is used; its mode is ignored.
            int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int calculatedHeight = (int) Math.ceil((float) specWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            int maxHeight = getMaxImageHeight();

            if (maxHeight < calculatedHeight) {
                // 縦サイズから換算してみる
                specWidth = (int) Math.ceil((float) maxHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
                this.setMeasuredDimension(specWidth, maxHeight);
            } else {
                this.setMeasuredDimension(specWidth, calculatedHeight);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int getMaxImageHeight() {
        // Phones allow the full screen height and other devices 80% of it, e.g. a 1600px screen
        // gives 1280.
        double factor = Application.isSmartPhone ? 1 : 0.8; // スマホの場合は画面の高さまで。
        return (int) (ScreenHelper.getScreenHeightInPx(getContext()) * factor);
    }
}
