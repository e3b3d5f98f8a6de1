package jp.obralia.opencameraandroid.photocollage.ui.photosorter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import java.util.UUID;

import jp.obralia.opencameraandroid.image.memento.ImagePositionAndScale;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

/**
 * One image on the collage (a photo or a stamp) with its placement: centre, per-axis scale and
 * rotation. Images are identified by a UUID, which undo snapshots refer to.
 *
 * <p>Photos (mIsNeedFilterMenu true) first fill the collage window (later photos at 60% of that),
 * stamps first take a third of the window's shorter side; both start at its centre. The window is
 * taken to be as the editor lays it out: the screen width at 3:4, shrunk to leave 140 dp for header
 * and tabs.
 *
 * <p>In a parcel the bitmap travels as the path of a PNG copy and is decoded again by load().
 */
public class SortableImage implements Parcelable {

    private static final float MIN_SIZE_DP = 24f;
    private static final float HEADER_AND_FOOTER_DP = 140f;
    private static final float MAX_SIZE_SCREENS = 4f;
    private static final float SELECTION_STROKE_DP = 2f;
    private static final int SELECTION_COLOR = 0xFF33B5E5;

    public final String mUUID;
    public final boolean mIsNeedFilterMenu;

    private Bitmap mBitmap;
    private String mBitmapPath;
    private BitmapDrawable mDrawable;
    private int mWidth;
    private int mHeight;

    private float mCenterX;
    private float mCenterY;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mAngle;
    private boolean mPositioned;
    private float mInitialScaleRatio = 1f;
    private int mUIMode = PhotoSortrView.UI_MODE_ROTATE;

    private int mScreenWidth;
    private int mScreenHeight;
    private float mDensity = 1f;
    private Paint mSelectionPaint;

    /** A new image with a new UUID. */
    public SortableImage(Bitmap bitmap, Resources res, boolean isNeedFilterMenu) {
        this(UUID.randomUUID().toString(), bitmap, res, isNeedFilterMenu);
    }

    /** An image under a known UUID (an image brought back by undo). */
    public SortableImage(String uuid, Bitmap bitmap, Resources res, boolean isNeedFilterMenu) {
        mUUID = uuid;
        mIsNeedFilterMenu = isNeedFilterMenu;
        setBitmap(bitmap);
        readScreen(res);
    }

    private SortableImage(Parcel in) {
        mUUID = in.readString();
        mIsNeedFilterMenu = in.readInt() != 0;
        mBitmapPath = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mCenterX = in.readFloat();
        mCenterY = in.readFloat();
        mScaleX = in.readFloat();
        mScaleY = in.readFloat();
        mAngle = in.readFloat();
        mPositioned = in.readInt() != 0;
        mInitialScaleRatio = in.readFloat();
        mUIMode = in.readInt();
        mScreenWidth = in.readInt();
        mScreenHeight = in.readInt();
        mDensity = in.readFloat();
    }

    /**
     * Makes the image ready to draw: decodes the bitmap again when it was unloaded or came from a
     * parcel, and places the image the first time.
     */
    public void load(Resources res) {
        readScreen(res);
        if (mBitmap == null && mBitmapPath != null) {
            setBitmapKeepingPath(BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapForParcel(mBitmapPath));
        }
        if (mBitmap != null && (mDrawable == null || mDrawable.getBitmap() != mBitmap)) {
            mDrawable = res != null ? new BitmapDrawable(res, mBitmap) : newDrawable(mBitmap);
        }
        if (!mPositioned && mWidth > 0 && mHeight > 0) {
            placeInitially();
        }
    }

    /**
     * Frees the bitmap's memory after writing it to a PNG file, from which load() reads it again.
     * The bitmap is kept when it cannot be written.
     */
    public void unload() {
        if (mBitmap == null) {
            return;
        }
        String path = BitmapUtils.TemporaryStoredBitmapAccessor.storeBitmapForParcel(mBitmap);
        if (path != null) {
            mBitmapPath = path;
            mBitmap = null;
            mDrawable = null;
        }
    }

    /**
     * Draws the image at its placement; a selected image gets a frame around it. Draws nothing
     * while the bitmap is not loaded.
     */
    public void draw(Canvas canvas, boolean selected) {
        if (mDrawable == null) {
            if (mBitmap == null) {
                return;
            }
            mDrawable = newDrawable(mBitmap);
        }
        float halfW = mWidth * mScaleX / 2f;
        float halfH = mHeight * mScaleY / 2f;
        canvas.save();
        canvas.translate(mCenterX, mCenterY);
        canvas.rotate((float) Math.toDegrees(mAngle));
        mDrawable.setBounds(Math.round(-halfW), Math.round(-halfH), Math.round(halfW), Math.round(halfH));
        mDrawable.draw(canvas);
        if (selected) {
            canvas.drawRect(-halfW, -halfH, halfW, halfH, getSelectionPaint());
        }
        canvas.restore();
    }

    /**
     * The touch mode of the collage (PhotoSortrView.UI_MODE_* bits): without the ROTATE bit
     * setPos keeps the angle, without the ANISOTROPIC_SCALE bit it scales both axes alike.
     */
    public void setNewUIMode(int uiMode) {
        mUIMode = uiMode;
    }

    /**
     * Moves the image to the placement asked for by a touch gesture, within the mode's limits.
     * Refused (false, nothing changes) when the centre would leave the screen or the image would
     * become smaller than 24 dp or larger than four screens.
     */
    public boolean setPos(ImagePositionAndScale pos) {
        if (pos == null) {
            return false;
        }
        boolean anisotropic = (mUIMode & PhotoSortrView.UI_MODE_ANISOTROPIC_SCALE) != 0;
        boolean rotate = (mUIMode & PhotoSortrView.UI_MODE_ROTATE) != 0;
        float scaleX = anisotropic ? pos.getScaleX() : pos.getScale();
        float scaleY = anisotropic ? pos.getScaleY() : pos.getScale();
        float angle = rotate ? pos.getAngle() : mAngle;
        float cx = pos.getCenterX();
        float cy = pos.getCenterY();

        if (mScreenWidth > 0 && (cx < 0 || cx > mScreenWidth)) {
            return false;
        }
        if (mScreenHeight > 0 && (cy < 0 || cy > mScreenHeight)) {
            return false;
        }
        float w = mWidth * scaleX;
        float h = mHeight * scaleY;
        float minSize = MIN_SIZE_DP * mDensity;
        if (scaleX <= 0 || scaleY <= 0 || Math.max(w, h) < minSize) {
            return false;
        }
        float maxSize = MAX_SIZE_SCREENS * Math.max(mScreenWidth, mScreenHeight);
        if (maxSize > 0 && Math.min(w, h) > maxSize) {
            return false;
        }
        applyPosition(cx, cy, scaleX, scaleY, angle);
        return true;
    }

    /** Puts the image exactly at the placement (undo), with no limits. */
    public void restorePositionAndScale(ImagePositionAndScale pos) {
        if (pos != null) {
            applyPosition(pos.getCenterX(), pos.getCenterY(), pos.getScaleX(), pos.getScaleY(), pos.getAngle());
        }
    }

    /** The current placement; the uniform scale is the mean of the two axes. */
    public ImagePositionAndScale getPositionAndScale() {
        return ImagePositionAndScale.newInstance(mCenterX, mCenterY, (mScaleX + mScaleY) / 2f,
                mScaleX, mScaleY, mAngle);
    }

    /**
     * Swaps in a new bitmap (the result of a cut or filter), keeping centre, scale and angle.
     */
    public void replaceBitmap(Bitmap bitmap, Resources res) {
        setBitmap(bitmap);
        load(res);
    }

    /** The image's bitmap, decoded again when unloaded; null when it cannot be had. */
    public Bitmap getBitmap() {
        if (mBitmap == null && mBitmapPath != null) {
            setBitmapKeepingPath(BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapForParcel(mBitmapPath));
        }
        return mBitmap;
    }

    /** True when the point (view pixels) is on the image, taking its rotation into account. */
    public boolean containsPoint(float x, float y) {
        if (mWidth <= 0 || mHeight <= 0) {
            return false;
        }
        double dx = x - mCenterX;
        double dy = y - mCenterY;
        double cos = Math.cos(-mAngle);
        double sin = Math.sin(-mAngle);
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        return Math.abs(localX) <= mWidth * Math.abs(mScaleX) / 2.0
                && Math.abs(localY) <= mHeight * Math.abs(mScaleY) / 2.0;
    }

    /**
     * The share of the first placement's fit-to-window scale a photo gets (1 = fill the window).
     * Has no effect once the image is placed.
     */
    public void setInitialScaleRatio(float ratio) {
        if (ratio > 0) {
            mInitialScaleRatio = ratio;
        }
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /** Rotation in radians. */
    public float getAngle() {
        return mAngle;
    }

    /** The bitmap's width in pixels, unscaled. */
    public int getWidth() {
        return mWidth;
    }

    /** The bitmap's height in pixels, unscaled. */
    public int getHeight() {
        return mHeight;
    }

    private void applyPosition(float cx, float cy, float scaleX, float scaleY, float angle) {
        mCenterX = cx;
        mCenterY = cy;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mAngle = angle;
        mPositioned = true;
    }

    private void placeInitially() {
        int windowW = mScreenWidth > 0 ? mScreenWidth : mWidth;
        int windowH = Math.round(windowW * 4f / 3f);
        int limitH = mScreenHeight - Math.round(HEADER_AND_FOOTER_DP * mDensity);
        if (limitH > 0 && windowH > limitH) {
            windowH = limitH;
            windowW = Math.round(windowH * 3f / 4f);
        }
        float scale;
        if (mIsNeedFilterMenu) {
            scale = Math.min((float) windowW / mWidth, (float) windowH / mHeight) * mInitialScaleRatio;
        } else {
            scale = Math.min(windowW, windowH) / 3f / Math.max(mWidth, mHeight);
        }
        applyPosition(windowW / 2f, windowH / 2f, scale, scale, 0f);
    }

    private void setBitmap(Bitmap bitmap) {
        mBitmapPath = null;
        setBitmapKeepingPath(bitmap);
    }

    private void setBitmapKeepingPath(Bitmap bitmap) {
        mBitmap = bitmap;
        mDrawable = null;
        if (bitmap != null) {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
        }
    }

    private void readScreen(Resources res) {
        if (res == null) {
            return;
        }
        DisplayMetrics metrics = res.getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mDensity = metrics.density > 0 ? metrics.density : 1f;
    }

    @SuppressWarnings("deprecation")
    private static BitmapDrawable newDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    private Paint getSelectionPaint() {
        if (mSelectionPaint == null) {
            mSelectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelectionPaint.setStyle(Paint.Style.STROKE);
            mSelectionPaint.setColor(SELECTION_COLOR);
            mSelectionPaint.setStrokeWidth(SELECTION_STROKE_DP * mDensity);
        }
        return mSelectionPaint;
    }

    @Override
    public String toString() {
        return "SortableImage[" + mUUID + (mIsNeedFilterMenu ? " photo " : " stamp ") + mWidth + "x" + mHeight
                + " " + getPositionAndScale() + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the image; the bitmap is stored as a PNG file (once per bitmap) and only its path is
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String path = mBitmap != null ? BitmapUtils.TemporaryStoredBitmapAccessor.storeBitmapForParcel(mBitmap) : mBitmapPath;
        if (path != null) {
            mBitmapPath = path;
        }
        dest.writeString(mUUID);
        dest.writeInt(mIsNeedFilterMenu ? 1 : 0);
        dest.writeString(path);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeFloat(mCenterX);
        dest.writeFloat(mCenterY);
        dest.writeFloat(mScaleX);
        dest.writeFloat(mScaleY);
        dest.writeFloat(mAngle);
        dest.writeInt(mPositioned ? 1 : 0);
        dest.writeFloat(mInitialScaleRatio);
        dest.writeInt(mUIMode);
        dest.writeInt(mScreenWidth);
        dest.writeInt(mScreenHeight);
        dest.writeFloat(mDensity);
    }

    public static final Parcelable.Creator<SortableImage> CREATOR = new Parcelable.Creator<SortableImage>() {
        @Override
        public SortableImage createFromParcel(Parcel in) {
            return new SortableImage(in);
        }

        @Override
        public SortableImage[] newArray(int size) {
            return new SortableImage[size];
        }
    };
}
