package jp.obralia.opencameraandroid.image.memento;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

/**
 * The state of one image recorded before a change, for undo. Which parts are set depends on the
 * change (ImageMementoActionType): the position and scale for a move, the bitmap for a replace,
 * the layer index for an order change, all of them for a delete, only the UUID for an add.
 *
 * <p>In a parcel the bitmap travels as the path of a PNG copy
 * (BitmapUtils.TemporaryStoredBitmapAccessor), read back when first asked for.
 */
public final class ImageData implements Parcelable {

    private final String mUUID;
    private final ImagePositionAndScale mPositionAndScale;
    private Bitmap mBitmap;
    private String mBitmapPath;
    private final Integer mOrderIndex;
    private final boolean mIsNeedFilterMenu;

    private ImageData(String uuid, ImagePositionAndScale positionAndScale, Bitmap bitmap, String bitmapPath,
                      Integer orderIndex, boolean isNeedFilterMenu) {
        mUUID = uuid;
        mPositionAndScale = positionAndScale;
        mBitmap = bitmap;
        mBitmapPath = bitmapPath;
        mOrderIndex = orderIndex;
        mIsNeedFilterMenu = isNeedFilterMenu;
    }

    /**
     * @param uuid             the image's UUID (SortableImage.mUUID)
     * @param positionAndScale its placement, or null
     * @param bitmap           its bitmap, or null
     * @param orderIndex       its layer index (0 = bottom), or null
     * @param isNeedFilterMenu true for a photo, false for a stamp
     */
    public static ImageData newInstance(String uuid, ImagePositionAndScale positionAndScale, Bitmap bitmap,
                                        Integer orderIndex, boolean isNeedFilterMenu) {
        return new ImageData(uuid, positionAndScale, bitmap, null, orderIndex, isNeedFilterMenu);
    }

    public String getUUID() {
        return mUUID;
    }

    public ImagePositionAndScale getPositionAndScale() {
        return mPositionAndScale;
    }

    /** The recorded bitmap (read back from its file after a parcel), or null. */
    public Bitmap getBitmap() {
        if (mBitmap == null && mBitmapPath != null) {
            mBitmap = BitmapUtils.TemporaryStoredBitmapAccessor.loadBitmapForParcel(mBitmapPath);
        }
        return mBitmap;
    }

    public Integer getOrderIndex() {
        return mOrderIndex;
    }

    public boolean isNeedFilterMenu() {
        return mIsNeedFilterMenu;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID);
        dest.writeParcelable(mPositionAndScale, flags);
        String path = mBitmap != null ? BitmapUtils.TemporaryStoredBitmapAccessor.storeBitmapForParcel(mBitmap) : mBitmapPath;
        dest.writeString(path);
        dest.writeInt(mOrderIndex == null ? 0 : 1);
        dest.writeInt(mOrderIndex == null ? 0 : mOrderIndex);
        dest.writeInt(mIsNeedFilterMenu ? 1 : 0);
    }

    public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            String uuid = in.readString();
            ImagePositionAndScale pos = in.readParcelable(ImagePositionAndScale.class.getClassLoader());
            String path = in.readString();
            boolean hasIndex = in.readInt() != 0;
            int index = in.readInt();
            boolean needFilter = in.readInt() != 0;
            return new ImageData(uuid, pos, null, path, hasIndex ? Integer.valueOf(index) : null, needFilter);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
}
