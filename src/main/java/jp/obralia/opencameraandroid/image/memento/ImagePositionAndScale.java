/*
 * Holds one image placement as six final floats, writes and reads them through a Parcel in a fixed
 * order, and compares two placements with a relative tolerance so ImageMementableManager can skip
 * an undo that would not move the image.
 */
package jp.obralia.opencameraandroid.image.memento;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable placement of an image on the collage: centre in view pixels, uniform scale,
 * per-axis scales and rotation angle in radians.
 */
public final class ImagePositionAndScale implements Parcelable {

    /**
     * Relative tolerance used by near: a difference up to this share of the larger magnitude,
     * taken as at least 1, counts as equal.
     */
    private static final float EPSILON = 0.0001f;

    private final float mCenterX;
    private final float mCenterY;
    private final float mScale;
    private final float mScaleX;
    private final float mScaleY;
    private final float mAngle;

    private ImagePositionAndScale(float centerX, float centerY, float scale, float scaleX, float scaleY, float angle) {
        mCenterX = centerX;
        mCenterY = centerY;
        mScale = scale;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mAngle = angle;
    }

    public static ImagePositionAndScale newInstance(float centerX, float centerY, float scale,
                                                    float scaleX, float scaleY, float angle) {
        return new ImagePositionAndScale(centerX, centerY, scale, scaleX, scaleY, angle);
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public float getScale() {
        return mScale;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /** Rotation in radians, clockwise on screen. */
    public float getAngle() {
        return mAngle;
    }

    /** True when the other placement is the same within float rounding (null is never the same). */
    public boolean isSame(ImagePositionAndScale other) {
        // mScale is not compared; only the centre, the per-axis scales and the angle decide
        // sameness.
        return other != null
                && near(mCenterX, other.mCenterX) && near(mCenterY, other.mCenterY)
                && near(mScaleX, other.mScaleX) && near(mScaleY, other.mScaleY)
                && near(mAngle, other.mAngle);
    }

    private static boolean near(float a, float b) {
        // Example: for 500 and 500.04 the limit is 0.0001 × 500 = 0.05, so they are near; for 0.2
        // and 0.2002 the limit is 0.0001 × 1 and the 0.0002 gap is not.
        return Math.abs(a - b) <= EPSILON * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
    }

    @Override
    public String toString() {
        return "ImagePositionAndScale[" + mCenterX + "," + mCenterY + " scale=" + mScale
                + " (" + mScaleX + "," + mScaleY + ") angle=" + mAngle + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order (centre x, centre y, scale, scale x, scale y, angle) must match the
        // reads in CREATOR.
        dest.writeFloat(mCenterX);
        dest.writeFloat(mCenterY);
        dest.writeFloat(mScale);
        dest.writeFloat(mScaleX);
        dest.writeFloat(mScaleY);
        dest.writeFloat(mAngle);
    }

    public static final Parcelable.Creator<ImagePositionAndScale> CREATOR = new Parcelable.Creator<ImagePositionAndScale>() {
        @Override
        public ImagePositionAndScale createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read lands in the constructor
            // parameter written in that position.
            return new ImagePositionAndScale(in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readFloat(), in.readFloat());
        }

        @Override
        public ImagePositionAndScale[] newArray(int size) {
            return new ImagePositionAndScale[size];
        }
    };
}
