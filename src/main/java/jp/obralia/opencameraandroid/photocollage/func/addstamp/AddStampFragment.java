/*
 * Shows the stamp picker as two paged grids built from stamp data kept in shared preferences. The
 * upper toolbar grid shows one title image per stamp group, six to a page. Tapping one rebuilds
 * the lower grid with that group's thumbnails, ten to a page in two rows of five. Tapping a
 * thumbnail loads the full image through Picasso and hands the bitmap to the hosting
 * `PhotoEditActivity`. Every image view created along the way is kept through a soft reference so
 * that `onDestroy` can release its bitmap.
 */
package jp.obralia.opencameraandroid.photocollage.func.addstamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.SoftReference;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.model.CameraProperties;
import jp.obralia.opencameraandroid.model.Item;
import jp.obralia.opencameraandroid.model.StampItem;
import jp.obralia.opencameraandroid.photocollage.BaseUI;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.obralia.opencameraandroid.photocollage.ui.pagedgrid.BasePagedDragDropGridAdapter;
import jp.obralia.opencameraandroid.photocollage.ui.pagedgrid.Page;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.PreferenceUtils;
import jp.obralia.opencameraandroid.util.ScreenUtils;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapReleaseUtils;
import jp.obralia.opencameraandroid.util.layout.LayoutUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;

public class AddStampFragment extends BaseUI.BaseFragment {

    private PagedDragDropGrid mGridView;
    private CameraProperties mCameraProperties;
    /** The picture being loaded: Picasso holds its targets weakly, so the fragment keeps it. */
    private Target mLoadingTarget;
    private CopyOnWriteArrayList<SoftReference<ImageView>> mImageViewList = new CopyOnWriteArrayList<SoftReference<ImageView>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_stamp, container, false);
        // With nothing stored, the "" default parses to null, and the grids are left empty. Both
        // adapters below need a non-null stamp list.
        mCameraProperties = CameraProperties.fromJSON(PreferenceUtils.getSharedPreference(getActivity()).getString(
                "EDIT_PHOTO_STAMP_IMAGE_DATA", ""));
        if (mCameraProperties == null) {
            return root;
        }
        PagedDragDropGrid mToolGridview = (PagedDragDropGrid) root.findViewById(R.id.toolGridview);
        MyToolbarAdapter mMyToolAdapter = new MyToolbarAdapter(getActivity(), mToolGridview);
        mToolGridview.setAdapter(mMyToolAdapter);

        // The tag of a toolbar cell holds the index of its stamp group
        mToolGridview.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tag that is null or not an Integer throws during the cast; that is caught here
                // and group 0 is shown.
                int stampGroupNum = 0;
                try {
                    stampGroupNum = (Integer) v.getTag();
                } catch (Exception e) {
                    GLog.exceptionDebuggable(e);
                }
                changeStampAdapter(stampGroupNum);
            }
        });

        mGridView = (PagedDragDropGrid) root.findViewById(R.id.gridview);
        changeStampAdapter(0);
        return root;
    }

    /**
     * Each call builds a new adapter for the group at index `num` and resets the grid to page 0
     * before attaching it.
     */
    private void changeStampAdapter(int num) {
        MyAdapter mMyAdapter = new MyAdapter(getActivity(), mGridView, num);
        mGridView.scrollToPage(0);
        mGridView.setAdapter(mMyAdapter);
        mGridView.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is never cleared, so this covers every image view from every adapter built
        // since creation, including ones from groups no longer shown.
        for (SoftReference<ImageView> bitLoader : mImageViewList) {
            BitmapReleaseUtils.releaseBitmap(bitLoader.get());
        }
    }

    public class MyToolbarAdapter extends BasePagedDragDropGridAdapter<StampItem> {

        final int COLUMN_COUNT_PER_PAGE = 6;
        final int ROW_COUNT_PER_PAGE = 1;
        final int ITEM_COUNT_PER_PAGE = COLUMN_COUNT_PER_PAGE * ROW_COUNT_PER_PAGE;

        public MyToolbarAdapter(final Context context, final PagedDragDropGrid gridview) {
            super(context, gridview);

            // Items are put onto pages in order, and a new page starts whenever the counter is a
            // multiple of six. For example, eight groups make page 0 with groups 0–5 and page 1
            // with groups 6–7.
            int counter = 0;
            for (int i = 0; i < mCameraProperties.stamp.size(); i++) {
                if ((counter) % ITEM_COUNT_PER_PAGE == 0) {
                    mPages.add(new Page());
                }
                Page page = mPages.get(counter / ITEM_COUNT_PER_PAGE);
                page.addItem(mCameraProperties.stamp.get(i));
                counter++;
            }
        }

        @Override
        public int rowCount() {
            return ROW_COUNT_PER_PAGE;
        }

        @Override
        public int columnCount() {
            return COLUMN_COUNT_PER_PAGE;
        }

        @Override
        public View view(int page, int index) {
            final StampItem item = (StampItem) getItem(page, index);
            LayoutInflater vi = LayoutUtils.getSystemLayoutInflater(getActivity());
            final LinearLayout layout = (LinearLayout) vi.inflate(R.layout.cell_view_separated_add_stamp, null);
            // The cell index counts across pages: page 1, index 2 gives 6 + 2 = 8. The toolbar
            // click listener reads this tag as the group index.
            int position = (page * ITEM_COUNT_PER_PAGE);
            final int cellIndex = position + index;
            layout.setTag(cellIndex);
            ImageView imageView = (ImageView) layout.findViewById(R.id.stampThumbImage);
            // The square side is the smaller of one sixth of the screen width and the pixel value
            // for 80; a 1080-wide screen gives 180 for the first term.
            int sizeW = (int) (ScreenUtils.getScreenWidth(getResources()) / 6f);
            int sizeH = ScreenUtils.getPixel(getResources(), 80);
            LayoutUtils.View.setSize(imageView, Math.min(sizeW, sizeH), Math.min(sizeW, sizeH));
            Picasso.with(getActivity()).load(item.getTitleFile(getActivity())).into(imageView);
            mImageViewList.add(new SoftReference<ImageView>(imageView));
            layout.setClickable(true);

            return layout;
        }
    }

    public class MyAdapter extends BasePagedDragDropGridAdapter<Item> {

        final int COLUMN_COUNT_PER_PAGE = 5;
        final int ROW_COUNT_PER_PAGE = 2;
        final int ITEM_COUNT_PER_PAGE = COLUMN_COUNT_PER_PAGE * ROW_COUNT_PER_PAGE;
        final PhotoEditActivity activity;

        public MyAdapter(final Context context, final PagedDragDropGrid gridview, int stampGroupNum) {
            super(context, gridview);
            // The cast requires the fragment to be hosted by a `PhotoEditActivity`; otherwise
            // constructing the adapter throws a `ClassCastException`.
            activity = ((PhotoEditActivity) getActivity());

            int counter = 0;
            // Pages hold ten items each, so a group of 13 stamps fills page 0 with items 0–9 and
            // page 1 with items 10–12.
            for (int i = 0; i < mCameraProperties.stamp.get(stampGroupNum).stamp.size(); i++) {
                if ((counter) % ITEM_COUNT_PER_PAGE == 0) {
                    mPages.add(new Page());
                }
                Page page = mPages.get(counter / ITEM_COUNT_PER_PAGE);
                page.addItem(mCameraProperties.stamp.get(stampGroupNum).stamp.get(i));
                counter++;
            }
        }

        @Override
        public int rowCount() {
            return ROW_COUNT_PER_PAGE;
        }

        @Override
        public int columnCount() {
            return COLUMN_COUNT_PER_PAGE;
        }

        @Override
        public View view(int page, int index) {
            final Item item = (Item) getItem(page, index);
            LayoutInflater vi = LayoutUtils.getSystemLayoutInflater(getActivity());
            final LinearLayout layout = (LinearLayout) vi.inflate(R.layout.cell_view_add_stamp, null);
            ImageView imageView = (ImageView) layout.findViewById(R.id.stampThumbImage);
            // Same sizing rule as the toolbar, but with five columns: the smaller of one fifth of
            // the screen width and the pixel value for 80.
            int sizeW = (int) (ScreenUtils.getScreenWidth(getResources()) / 5f);
            int sizeH = ScreenUtils.getPixel(getResources(), 80);
            LayoutUtils.View.setSize(imageView, Math.min(sizeW, sizeH), Math.min(sizeW, sizeH));
            // The grid shows the cached thumbnail file, while a click loads the full image file.
            Picasso.with(getActivity()).load(item.getThumbnailUri(getActivity())).into(imageView);
            mImageViewList.add(new SoftReference<ImageView>(imageView));
            layout.setClickable(true);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackUtils.GAEvent(getActivity(), "STAMP_IMAGE_SELECT", item.image);
                    // Each click replaces `mLoadingTarget`, so only the newest load is held. If an
                    // earlier load is still pending, it may be dropped and never reach the
                    // activity.
                    Picasso.with(getActivity()).load(item.getImageFile(getActivity())).into(mLoadingTarget = new Target() {

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Each successful load adds one stamp; a failed load does nothing,
                            // since `onBitmapFailed` is empty.
                            activity.addStampBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }
                    });
                }
            });
            return layout;
        }
    }
}
