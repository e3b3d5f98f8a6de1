/*
 * Canvas view for the collage editor that draws a background bitmap and then every SortableImage
 * held by the activity's ImageMementableManager. Touch events go to a MultiTouchController, which
 * calls back into this view to find an image under a finger, select it, read its position and
 * scale, and write new values. Selecting an image can record an undo snapshot and shows the menu
 * bar; dragging, pinching or touching empty space hides it. The image list belongs to
 * PhotoEditActivity, so the view's context must be that activity.
 */
package jp.obralia.opencameraandroid.photocollage.ui.photosorter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.obralia.opencameraandroid.image.memento.ImageData;
import jp.obralia.opencameraandroid.image.memento.ImageMementableManager;
import jp.obralia.opencameraandroid.image.memento.ImageMementoActionType;
import jp.obralia.opencameraandroid.image.memento.ImagePositionAndScale;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

import org.apache.commons.lang3.StringUtils;

public class PhotoSortrView extends View implements MultiTouchController.MultiTouchObjectCanvas<SortableImage>{

	/**
	 * The modes act as bit flags: bit 1 enables rotation and bit 2 enables separate X and Y
	 * scaling in getPositionAndScale.
	 */
	public static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	public static final int UI_MODE_ROTATE = 1;

	/**
	 * Selection is tracked by the image's UUID when drawing, so it stays valid while the manager's
	 * list is rebuilt.
	 */
	public SortableImage mCurrentSelectImage = null;
	private BitmapDrawable mBgBitmapDrawable = null;
	
	private MultiTouchController<SortableImage> multiTouchController
	= new MultiTouchController<SortableImage>(this);
	
	private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();

	/**
	 * Takes values 0 to 2 through trackballClicked; 0 means uniform scale with no rotation.
	 */
	private int mUIMode = UI_MODE_ROTATE;
	
	private Paint mLinePaintTouchPointCircle = new Paint();

	public PhotoSortrView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhotoSortrView(Context context) {
		this(context, null);
	}

	public PhotoSortrView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private PhotoEditActivity getPhotoEditActivity() {
		return (PhotoEditActivity) getContext();
	}
	private ImageMementableManager getImageManager() {
		return getPhotoEditActivity().mImageMementoManager;
	}

	public void clearImages() {
		getImageManager().clearSortableImageList();
	}

	public void loadImages(final Resources res) {
		getImageManager().perfromSortableImageList(new ImageMementableManager.PerfromerSortableImageList() {
			@Override
			public boolean execute(SortableImage img) {
				img.load(res);
				return true;
			}
		});
	}
	
	public void unloadImages() {
		getImageManager().perfromSortableImageList(new ImageMementableManager.PerfromerSortableImageList() {
			@Override
			public boolean execute(SortableImage img) {
				img.unload();
				return true;
			}
		});
	}


	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		
		// The background is stretched to the full view size and drawn first so the images paint on
		// top of it.
		if ( mBgBitmapDrawable != null ) {
			
			mBgBitmapDrawable.setBounds(0, 0, getWidth(), getHeight());
			mBgBitmapDrawable.draw(canvas);
		}

        final String selectedUUID = mCurrentSelectImage != null ? mCurrentSelectImage.mUUID: null;
        getImageManager().perfromSortableImageList(new ImageMementableManager.PerfromerSortableImageList() {
			@Override
			public boolean execute(SortableImage img) {
                // A null or empty UUID means nothing is selected, so no image is drawn
                // highlighted.
                boolean selected = (StringUtils.isEmpty(selectedUUID)) ? false :
                        StringUtils.equals(selectedUUID, img.mUUID);
				img.draw(canvas, selected);
                return selected;
			}
		});
		
		boolean mShowDebugInfo = false;
		if (mShowDebugInfo) 
			drawMultitouchDebugMarks(canvas);
	}


	public void trackballClicked() {
		// Cycles the mode 1, 2, 0, 1; mode 2 turns rotation off and separate X and Y scaling on,
		// and mode 0 leaves uniform scaling only.
		mUIMode = (mUIMode + 1) % 3;
        final int mode = mUIMode;
		getImageManager().perfromSortableImageList(new ImageMementableManager.PerfromerSortableImageList() {
			@Override
			public boolean execute(SortableImage img) {
                img.setNewUIMode(mode);
                return true;
            }
		});
		invalidate();
	}

	// Draw circles at the last touch point locations. 
	// This is only used for debugging purpose.
	private void drawMultitouchDebugMarks(Canvas canvas) {
		if (currTouchPoint.isDown()) {
			float[] xs = currTouchPoint.getXs();
			float[] ys = currTouchPoint.getYs();
			float[] pressures = currTouchPoint.getPressures();
			// Draws at most two points even when more fingers are down, and joins them with a line
			// only when exactly two are present.
			int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
			for (int i=0; i<numPoints; i++) 
			    canvas.drawCircle(xs[i], ys[i], 50 + pressures[i] * 80,  mLinePaintTouchPointCircle);
			if (numPoints == 2) 
				canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
		}
	}

	// ---------------------------------------------------------------
	// --- Touch handling functions --------------------------------
	// ---------------------------------------------------------------
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}
	

	@Override
	public SortableImage getDraggableObjectAtPoint(final MultiTouchController.PointInfo pt) {
        return getImageManager().getDraggableObjectAtPoint(pt);
	}

	/** Select an object for dragging. */
	@Override
	public void selectObject(SortableImage img, MultiTouchController.PointInfo touchPoint) {
        // Unlike the other callbacks, a null image leaves the current selection in place; only the
        // touch point and a redraw change.
        final SortableImage beforeImage = mCurrentSelectImage;

		currTouchPoint.set(touchPoint);
		if (img != null) {
			mCurrentSelectImage = img;
            // Must run after mCurrentSelectImage is updated, because the snapshot reads that
            // image's UUID and position.
            snapShotIfNeeds(touchPoint);
            ((PhotoEditActivity)getContext()).mImageMenuBarManager.showMenuBar(getContext().getResources(), (int)touchPoint.getY(), img.mIsNeedFilterMenu);
		}
		invalidate();
	}
	@Override
	public void draggingObject(SortableImage obj, MultiTouchController.PointInfo touchPoint) {
		((PhotoEditActivity)getContext()).mImageMenuBarManager.hideMenuBar();
	}
	@Override
	public void pinchingObject(SortableImage obj, MultiTouchController.PointInfo touchPoint) {
		((PhotoEditActivity)getContext()).mImageMenuBarManager.hideMenuBar();
	}
	@Override
	public void notSelectObject(SortableImage obj, MultiTouchController.PointInfo touchPoint) {
		((PhotoEditActivity)getContext()).mImageMenuBarManager.hideMenuBar();
	}

    private void snapShotIfNeeds(MultiTouchController.PointInfo touchPoint) {
        // Records an undo snapshot of the image's position and scale only when the touch action
        // code is 0; other actions add nothing to history.
        if (touchPoint.getAction() == 0) {
            ImageData imageData = ImageData.newInstance(mCurrentSelectImage.mUUID,
                    mCurrentSelectImage.getPositionAndScale(), null, null, mCurrentSelectImage.mIsNeedFilterMenu);

            getImageManager().snapShotCurrentState(0, imageData, ImageMementoActionType.SCALE_AND_POSITION_CHANGE);
        }
    }

	// Get the current position and scale of the selected image. Called whenever a new touch's 
	// position or pressure is received.
	@Override
	public void getPositionAndScale(SortableImage img,	MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// The flags tell the controller which transforms to use: uniform scale from the average of
		// X and Y scale unless bit 2 is set, separate X and Y scale when it is, and rotation when
		// bit 1 is set.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
			(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
			(img.getScaleX() + img.getScaleY())/2,
			(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
			img.getScaleX(),
			img.getScaleY(),
			(mUIMode & UI_MODE_ROTATE) != 0, /* do rotate */
			img.getAngle()
		);
	}

	// Set the position and scale of the dragged/stretched image.
	@Override
	public boolean setPositionAndScale(SortableImage img, final MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
	    currTouchPoint.set(touchPoint);
		final ImagePositionAndScale imagePositionAndScale = ImagePositionAndScale.newInstance(
				newImgPosAndScale.getXOff(),
				newImgPosAndScale.getYOff(),
				newImgPosAndScale.getScale(),
				newImgPosAndScale.getScale(),
				newImgPosAndScale.getScale(),
				newImgPosAndScale.getAngle()
		);

		// Redraws only when the image accepts the new position, and returns that result to the
		// controller.
		boolean ok = img.setPos(imagePositionAndScale);
		if (ok) {
            invalidate();
		}
		return ok;
	}


    public void addStampBitmap(Bitmap bitmap) {
        if (bitmap == null)  return;
        SortableImage sortableImage = new SortableImage(bitmap, getResources(), false);
        // The snapshot is taken before the image is added so the undo history holds the add as one
        // step.
        ImageData imageData = ImageData.newInstance(
                sortableImage.mUUID, null, null, null, sortableImage.mIsNeedFilterMenu);
        getImageManager().snapShotCurrentState(0,
                imageData , ImageMementoActionType.ADD_CHANGE);
        getImageManager().addSortableImage(sortableImage);
    }

    public void addPhotoBitmap(Bitmap bitmap) {
        addPhotoBitmap(bitmap, true);
    }

    public void addPhotoBitmap(Bitmap bitmap, boolean isSaveMemento) {
        if (bitmap == null) return;
        SortableImage sortableImage = new SortableImage(bitmap, getResources(), true);
        // Passing false adds the photo without an undo entry.
        if (isSaveMemento) {
            ImageData imageData = ImageData.newInstance(
                    sortableImage.mUUID, null, null, null, sortableImage.mIsNeedFilterMenu);
            getImageManager().snapShotCurrentState(0,
                    imageData,
                    ImageMementoActionType.ADD_CHANGE);
        }

        getImageManager().addSortableImage(sortableImage);
    }

    public Bitmap getDisplayedBitmap(Resources res) {
        BitmapDrawable background = ((BitmapDrawable) this.getBackground());
        // The final image is built from the view's background bitmap at the view's current size
        // together with the manager's image list.
        return BitmapUtils.OpenCameraFinalyzer.createDisplayedBitmap(res, background.getBitmap(), this.getWidth(), this.getHeight(), getImageManager());
    }

}
