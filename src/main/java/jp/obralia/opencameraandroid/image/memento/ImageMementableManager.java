package jp.obralia.opencameraandroid.image.memento;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import jp.obralia.opencameraandroid.OCConsts;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.MultiTouchController;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.SortableImage;

/**
 * Holds the collage's images in layer order (index 0 at the bottom) and the undo history of
 * changes to them (mementos).
 *
 * <p>Callers take a snapshot of an image's state just before they change it
 * ({@link #snapShotCurrentState(int, ImageData, ImageMementoActionType)}); the changes made here
 * (replace, delete, layer order) take their own. {@link #restoreImageState(Resources)} undoes the
 * latest change. The history keeps the latest OCConsts.MEMENTO_MAX_SIZE() snapshots; older ones
 * are dropped.
 *
 * <p>Image limits: at most OCConsts.FILTERABLE_IMAGE_MAX_COUNT() photos and
 * OCConsts.NON_FILTERABLE_IMAGE_MAX_COUNT() stamps.
 *
 * <p>Parcelable, with images and history, so it survives a saved instance state.
 */
public class ImageMementableManager implements Parcelable {

    /** Later photos start at this share of the window-filling size, so the first stays visible. */
    private static final float LATER_PHOTO_INITIAL_SCALE_RATIO = 0.6f;

    /**
     * An action run on each image in layer order, bottom first.
     */
    public interface PerfromerSortableImageList {
        /**
         * @return a flag gathered by perfromSortableImageList (true if any call returned true)
         */
        boolean execute(SortableImage img);
    }

    private final ArrayList<SortableImage> mSortableImageList = new ArrayList<SortableImage>();
    private final LinkedList<Memento> mMementoList = new LinkedList<Memento>();

    public static ImageMementableManager newInstance() {
        return new ImageMementableManager();
    }

    private ImageMementableManager() {
    }

    // ------------------------------------------------------------------ images

    /**
     * Runs the action on every image, bottom layer first (drawing order). The action may change
     * the image list; it runs over the images present when the call started.
     *
     * @return true if the action returned true for any image
     */
    public boolean perfromSortableImageList(PerfromerSortableImageList performer) {
        boolean any = false;
        for (SortableImage img : new ArrayList<SortableImage>(mSortableImageList)) {
            any |= performer.execute(img);
        }
        return any;
    }

    /** Removes every image and forgets the history. */
    public void clearSortableImageList() {
        mSortableImageList.clear();
        mMementoList.clear();
    }

    /**
     * Puts the image on top. A photo added while another photo is there starts smaller (see
     * SortableImage.setInitialScaleRatio). An image whose UUID is already present is ignored.
     */
    public void addSortableImage(SortableImage img) {
        if (img == null || indexOf(img.mUUID) >= 0) {
            return;
        }
        if (img.mIsNeedFilterMenu && countImages(true) > 0) {
            img.setInitialScaleRatio(LATER_PHOTO_INITIAL_SCALE_RATIO);
        }
        mSortableImageList.add(img);
    }

    /** The topmost image under the touch point, or null. */
    public SortableImage getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
        if (pt == null) {
            return null;
        }
        float x = pt.getX();
        float y = pt.getY();
        for (int i = mSortableImageList.size() - 1; i >= 0; i--) {
            SortableImage img = mSortableImageList.get(i);
            if (img.containsPoint(x, y)) {
                return img;
            }
        }
        return null;
    }

    /** The image with the UUID, or null. */
    public SortableImage findSortableImage(String uuid) {
        int index = indexOf(uuid);
        return index < 0 ? null : mSortableImageList.get(index);
    }

    /** The image's layer index (0 = bottom), or -1. */
    public int indexOf(String uuid) {
        if (uuid == null) {
            return -1;
        }
        for (int i = 0; i < mSortableImageList.size(); i++) {
            if (uuid.equals(mSortableImageList.get(i).mUUID)) {
                return i;
            }
        }
        return -1;
    }

    /** The number of images. */
    public int size() {
        return mSortableImageList.size();
    }

    /** The number of photos (true) or stamps (false). */
    public int countImages(boolean filterable) {
        int count = 0;
        for (SortableImage img : mSortableImageList) {
            if (img.mIsNeedFilterMenu == filterable) {
                count++;
            }
        }
        return count;
    }

    /** True while fewer than OCConsts.FILTERABLE_IMAGE_MAX_COUNT() photos are on the collage. */
    public boolean canAddPhotoImage() {
        return countImages(true) < OCConsts.FILTERABLE_IMAGE_MAX_COUNT();
    }

    /** True while fewer than OCConsts.NON_FILTERABLE_IMAGE_MAX_COUNT() stamps are on the collage. */
    public boolean canAddStampImage() {
        return countImages(false) < OCConsts.NON_FILTERABLE_IMAGE_MAX_COUNT();
    }

    /**
     * Replaces the image's bitmap (with a cut or filtered version), keeping its placement. The old
     * bitmap is kept for undo. Returns false when there is no such image or no bitmap.
     */
    public boolean replaceImage(String uuid, Bitmap bitmap, Resources res) {
        SortableImage img = findSortableImage(uuid);
        if (img == null || bitmap == null) {
            return false;
        }
        snapShotCurrentState(0, ImageData.newInstance(uuid, null, img.getBitmap(), null, img.mIsNeedFilterMenu),
                ImageMementoActionType.REPLACE_CHANGE);
        img.replaceBitmap(bitmap, res);
        return true;
    }

    /**
     * Deletes the image; its bitmap, placement and layer are kept for undo. Returns false when
     * there is no such image.
     */
    public boolean removeSortableImage(String uuid) {
        int index = indexOf(uuid);
        if (index < 0) {
            return false;
        }
        SortableImage img = mSortableImageList.get(index);
        snapShotCurrentState(0, ImageData.newInstance(uuid, img.getPositionAndScale(), img.getBitmap(),
                index, img.mIsNeedFilterMenu), ImageMementoActionType.DELETE_CHANGE);
        mSortableImageList.remove(index);
        return true;
    }

    /**
     * Moves the image by the number of layers (positive = towards the front), stopping at the top
     * and bottom. Returns false when there is no such image or it cannot move that way.
     */
    public boolean moveSortableImage(String uuid, int layers) {
        int from = indexOf(uuid);
        if (from < 0) {
            return false;
        }
        int to = Math.max(0, Math.min(mSortableImageList.size() - 1, from + layers));
        if (to == from) {
            return false;
        }
        SortableImage img = mSortableImageList.get(from);
        snapShotCurrentState(0, ImageData.newInstance(uuid, null, null, from, img.mIsNeedFilterMenu),
                ImageMementoActionType.ORDER_CHANGE);
        mSortableImageList.remove(from);
        mSortableImageList.add(to, img);
        return true;
    }

    // ------------------------------------------------------------------ history

    /**
     * Records the image's state before a change.
     *
     * @param groupId 0 for a change of its own; snapshots taken one after another with the same
     *                non-zero id are undone together, as one step
     * @param data    the state before the change (what it must hold depends on the type)
     * @param type    the kind of change
     */
    public void snapShotCurrentState(int groupId, ImageData data, ImageMementoActionType type) {
        if (data == null || type == null) {
            return;
        }
        mMementoList.addLast(new Memento(groupId, data, type));
        int max = Math.max(1, OCConsts.MEMENTO_MAX_SIZE());
        while (mMementoList.size() > max) {
            mMementoList.removeFirst();
        }
    }

    /**
     * Undoes the latest change. Snapshots whose undo would change nothing (a touch that did not
     * move the image, an image that is gone) are skipped, so each call undoes one visible change.
     *
     * @throws NoSuchElementException when no snapshot is left that changes anything
     */
    public void restoreImageState(Resources res) throws NoSuchElementException {
        while (!mMementoList.isEmpty()) {
            Memento latest = mMementoList.removeLast();
            boolean changed = apply(latest, res);
            while (latest.mGroupId != 0 && !mMementoList.isEmpty()
                    && mMementoList.getLast().mGroupId == latest.mGroupId) {
                changed |= apply(mMementoList.removeLast(), res);
            }
            if (changed) {
                return;
            }
        }
        throw new NoSuchElementException("No more image history to restore.");
    }

    private boolean apply(Memento memento, Resources res) {
        ImageData data = memento.mData;
        String uuid = data.getUUID();
        SortableImage img = findSortableImage(uuid);
        switch (memento.mType) {
            case ADD_CHANGE:
                if (img == null) {
                    return false;
                }
                mSortableImageList.remove(img);
                return true;
            case SCALE_AND_POSITION_CHANGE: {
                ImagePositionAndScale pos = data.getPositionAndScale();
                if (img == null || pos == null || pos.isSame(img.getPositionAndScale())) {
                    return false;
                }
                img.restorePositionAndScale(pos);
                return true;
            }
            case REPLACE_CHANGE: {
                Bitmap bitmap = data.getBitmap();
                if (img == null || bitmap == null) {
                    return false;
                }
                img.replaceBitmap(bitmap, res);
                return true;
            }
            case DELETE_CHANGE: {
                Bitmap bitmap = data.getBitmap();
                if (img != null || bitmap == null) {
                    return false;
                }
                SortableImage restored = new SortableImage(uuid, bitmap, res, data.isNeedFilterMenu());
                restored.restorePositionAndScale(data.getPositionAndScale());
                restored.load(res);
                Integer index = data.getOrderIndex();
                int at = index == null ? mSortableImageList.size()
                        : Math.max(0, Math.min(mSortableImageList.size(), index));
                mSortableImageList.add(at, restored);
                return true;
            }
            case ORDER_CHANGE: {
                Integer index = data.getOrderIndex();
                if (img == null || index == null) {
                    return false;
                }
                int to = Math.max(0, Math.min(mSortableImageList.size() - 1, index));
                int from = mSortableImageList.indexOf(img);
                if (to == from) {
                    return false;
                }
                mSortableImageList.remove(from);
                mSortableImageList.add(to, img);
                return true;
            }
            default:
                return false;
        }
    }

    /** One undo snapshot: the state before a change and the kind of change. */
    private static final class Memento implements Parcelable {
        final int mGroupId;
        final ImageData mData;
        final ImageMementoActionType mType;

        Memento(int groupId, ImageData data, ImageMementoActionType type) {
            mGroupId = groupId;
            mData = data;
            mType = type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mGroupId);
            dest.writeString(mType.name());
            dest.writeParcelable(mData, flags);
        }

        public static final Parcelable.Creator<Memento> CREATOR = new Parcelable.Creator<Memento>() {
            @Override
            public Memento createFromParcel(Parcel in) {
                int groupId = in.readInt();
                ImageMementoActionType type = ImageMementoActionType.valueOf(in.readString());
                ImageData data = in.readParcelable(ImageData.class.getClassLoader());
                return new Memento(groupId, data, type);
            }

            @Override
            public Memento[] newArray(int size) {
                return new Memento[size];
            }
        };
    }

    // ------------------------------------------------------------------ Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mSortableImageList);
        dest.writeTypedList(new ArrayList<Memento>(mMementoList));
    }

    public static final Parcelable.Creator<ImageMementableManager> CREATOR = new Parcelable.Creator<ImageMementableManager>() {
        @Override
        public ImageMementableManager createFromParcel(Parcel in) {
            ImageMementableManager manager = new ImageMementableManager();
            List<SortableImage> images = new ArrayList<SortableImage>();
            in.readTypedList(images, SortableImage.CREATOR);
            manager.mSortableImageList.addAll(images);
            List<Memento> mementos = new ArrayList<Memento>();
            in.readTypedList(mementos, Memento.CREATOR);
            for (Memento m : mementos) {
                if (m.mData != null) {
                    manager.mMementoList.addLast(m);
                }
            }
            return manager;
        }

        @Override
        public ImageMementableManager[] newArray(int size) {
            return new ImageMementableManager[size];
        }
    };
}
