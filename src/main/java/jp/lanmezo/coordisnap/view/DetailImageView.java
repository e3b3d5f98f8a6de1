/*
 * An ImageView that sizes itself from the source image's aspect ratio and the screen size,
 * ignoring the measure specs. setImageURL must record the source dimensions before layout so the
 * ratio is meaningful.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.util.ImageLoader;

public class DetailImageView extends ImageView {

    private int srcWidthPx = 0;
    private int srcHeightPx = 0;
    private float maxScaleWidth = 0.9f;
    private float maxScaleHeight = 0.75f;

    public DetailImageView(Context context) {
        super(context);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Example: on a 1080x1920 screen, a 400x1200 source gives a ratio of 3, a width of 972 and
        // a height of 2916. That exceeds the cap of 1440, so the height becomes 1440 and the width
        // 480.
        float ratio = (float)srcHeightPx / srcWidthPx;

        int width = (int)(ScreenHelper.getScreenWidthInPx(getContext()) * maxScaleWidth);
        int height = (int)(width * ratio);

        int deviceMatchHeight = (int)(ScreenHelper.getScreenHeightInPx(getContext()) * maxScaleHeight);
        if(height > deviceMatchHeight) {
            height = deviceMatchHeight;
            width = (int)(height / ratio);
        }

        // 画像の大きさをセットします。
        this.setMeasuredDimension(width, height);
    }

    public void setImageURL(final String imageUrl, final String placeHolderURL, final int widthPx, final int heightPx) {

        // The source size is stored before loading starts so that the next measure pass can use
        // it.
        this.srcWidthPx = widthPx;
        this.srcHeightPx = heightPx;

        ImageLoader.loadImage(getContext(), this, imageUrl, placeHolderURL);
    }

}
