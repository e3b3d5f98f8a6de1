/*
 * Shows the stored background images as a paged grid of thumbnails and hands the picked one to the
 * photo editor. onCreateView reads a JSON string from shared preferences into mCameraProperties
 * and only builds the grid adapter when that parse gives a non-null result. MyAdapter splits the
 * background list into pages of eight and gives each cell a thumbnail and a click handler. A click
 * loads the full image through Picasso, and the bitmap from item.getImageBitmap then goes to
 * PhotoEditActivity.setBackgroundImage.
 */
package jp.obralia.opencameraandroid.photocollage.func.setbackgroundimage;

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

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.model.CameraProperties;
import jp.obralia.opencameraandroid.model.Item;
import jp.obralia.opencameraandroid.photocollage.BaseUI;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.obralia.opencameraandroid.photocollage.ui.pagedgrid.BasePagedDragDropGridAdapter;
import jp.obralia.opencameraandroid.photocollage.ui.pagedgrid.Page;
import jp.obralia.opencameraandroid.util.PreferenceUtils;
import jp.obralia.opencameraandroid.util.ScreenUtils;
import jp.obralia.opencameraandroid.util.layout.LayoutUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;

public class AddBackgroundImageFragment extends  BaseUI.BaseFragment {

    /**
     * Set in onCreateView before MyAdapter is built, because the adapter's constructor reads its
     * background list.
     */
    private CameraProperties mCameraProperties;
    /** The picture being loaded: Picasso holds its targets weakly, so the fragment keeps it. */
    private Target mLoadingTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root= inflater.inflate(R.layout.fragment_add_background_image, container, false);

        String jlistStr = PreferenceUtils.getSharedPreference(getActivity()).getString("EDIT_PHOTO_STAMP_IMAGE_DATA", "");
        mCameraProperties = CameraProperties.fromJSON(jlistStr);
        // A missing preference defaults to an empty string; when parsing gives null, the root view
        // is returned with no adapter, so the grid stays empty.
        if (mCameraProperties == null) {
            return root;
        }

        PagedDragDropGrid mGridview = (PagedDragDropGrid) root.findViewById(R.id.gridview);

        MyAdapter mMyAdapter = new MyAdapter(this.getActivity(), mGridview);
        mGridview.setAdapter(mMyAdapter);


        return root;
    }

    /**
     * Fills mPages in its constructor, so mCameraProperties must already be set when it is
     * created.
     */
    public class MyAdapter extends BasePagedDragDropGridAdapter<Item> {

        final int ROW_COUNT_PER_PAGE = 2;
        final int COLUMN_COUNT_PER_PAGE = 4;
        /**
         * Eight items per page, which must match rowCount() times columnCount() or pages will not
         * line up with the grid.
         */
        final int ITEM_COUNT_PER_PAGE = ROW_COUNT_PER_PAGE * COLUMN_COUNT_PER_PAGE;

        /**
         * Resolved once when the adapter is created; the cast needs the hosting activity to be a
         * PhotoEditActivity.
         */
        final PhotoEditActivity activity = (PhotoEditActivity)getActivity();

        public MyAdapter(Context context, PagedDragDropGrid gridview) {
            super(context, gridview);

            for (int i = 0, si = mCameraProperties.background.size(); i < si; i++) {

                // Opens a new page at every multiple of eight; with 10 backgrounds, i = 0 creates
                // page 0, i = 8 creates page 1, and items 8 and 9 land on page 1, giving two
                // pages.
                if (i % ITEM_COUNT_PER_PAGE == 0) {
                    mPages.add(new Page<Item>());
                }
                Page<Item> page = mPages.get(i / ITEM_COUNT_PER_PAGE);
                page.addItem(mCameraProperties.background.get(i));
            }
        }

        @Override
        public int rowCount() {
            return 2;
        }

        @Override
        public int columnCount() {
            return 4;
        }

        @Override
        public View view(int page, int index) {
            final Item item = getItem(page, index);

            LinearLayout layout = (LinearLayout) LayoutUtils
                    .inflate(getActivity(), R.layout.cell_view_add_background_image, null);
            ImageView iconView = (ImageView) layout.findViewById(R.id.backgroundImage);
            // The icon side is the smaller of a quarter of the screen width and getPixel(80); on a
            // 1080-wide screen sizeW is 270, so if getPixel gives 240 the icon is 240 by 240.
            int sizeW = (int) (ScreenUtils.getScreenWidth(getResources()) / 4f);
            int sizeH = ScreenUtils.getPixel(getResources(), 80f);
            LayoutUtils.View.setSize(iconView, Math.min(sizeW, sizeH), Math.min(sizeW, sizeH));

            Picasso.with(getActivity()).load(item.getThumbnailFile(getActivity())).into(iconView);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtils.GAEvent(getActivity(), "BACK_GROUND_IMAGE_SELECT", item.image);
                    // Each click stores its new Target in mLoadingTarget, so the field holds only
                    // the latest load and replaces the earlier one.
                    Picasso.with(getActivity()).load(item.getImageFile(getActivity())).into(mLoadingTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            activity.setBackgroundImage(item.getImageBitmap(getActivity()));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                }
            });
            return layout;
        }
    }


}
