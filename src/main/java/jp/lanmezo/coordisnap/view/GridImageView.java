package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Thumbnail of a grid cell. Every cell keeps the same portrait 3:4 frame whatever the image, so
 * the rows of a grid line up: the width comes from the layout and the height is 4/3 of it (e.g.
 * 300px wide gives 400px). Without a scaleType in the layout the image is cropped to fill the
 * frame.
 */
public class GridImageView extends AppCompatImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final int RATIO_WIDTH = 3;
    private static final int RATIO_HEIGHT = 4;

    public GridImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultScaleType(attrs);
    }

    public GridImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDefaultScaleType(attrs);
    }

    private void setDefaultScaleType(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width * RATIO_HEIGHT / RATIO_WIDTH);
    }
}
