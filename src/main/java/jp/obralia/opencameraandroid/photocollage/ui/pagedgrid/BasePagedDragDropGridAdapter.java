/*
 * Base grid adapter that keeps its items as a list of Page objects in mPages. Subclasses fill
 * mPages and supply the row count, column count and cell views. The paging, swap, move and delete
 * callbacks from PagedDragDropGrid act directly on these pages, so the page list is the only
 * record of item order. Page counts and item counts come from mPages each time they are asked for.
 */
package jp.obralia.opencameraandroid.photocollage.ui.pagedgrid;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BasePagedDragDropGridAdapter<E> implements PagedDragDropGridAdapter {

    final int ITEM_COUNT_PER_PAGE = 4;

    protected List<Page<E>> mPages = new ArrayList<>();
    protected PagedDragDropGrid mGridview;
    protected Context mContext;

    public BasePagedDragDropGridAdapter(Context context, PagedDragDropGrid gridview) {
        this.mContext = context;
        this.mGridview = gridview;
    }

    @Override
    public abstract int rowCount();
    @Override
    public abstract int columnCount();
    @Override
    public abstract View view(int page, int index);

    @Override
    public int pageCount() {
        return mPages.size();
    }

    @Override
    public int itemCountInPage(int page) {
        return itemsInPage(page).size();
    }

    /**
     * A page index at or beyond mPages.size() gives an empty list instead of throwing, so
     * itemCountInPage reports 0 for it.
     */
    protected List<E> itemsInPage(int page) {
        return mPages.size()>page ? mPages.get(page).getItems() : Collections.<E>emptyList();
    }

    protected Page<E> getPage(int pageIndex) {
        return mPages.get(pageIndex);
    }

    /**
     * Unlike itemsInPage, an item index past the end of the page throws IndexOutOfBoundsException
     * from the list.
     */
    protected E getItem(int page, int index) {
        return itemsInPage(page).get(index);
    }

    @Override
    public void printLayout() {
        int i = 0;
        for(Page<E> page: mPages) {
            Log.d("Page" , Integer.toString(i++));
            for(E item: page.getItems()) {

            }
        }
    }

    /**
     * Reorders items within one page only; the grid's page count is unchanged.
     */
    @Override
    public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
        getPage(pageIndex).swapItems(itemIndexA, itemIndexB);
    }

    @Override
    public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
        int leftPageIndex = pageIndex - 1;
        // Does nothing on page 0; otherwise the item from removeItem goes to the left page through
        // addItem.
        if(leftPageIndex >= 0) {
            Page<E> startpage = getPage(pageIndex);
            Page<E> landingPage = getPage(leftPageIndex);
            E item = startpage.removeItem(itemIndex);
            landingPage.addItem(item);
        }
    }

    @Override
    public void moveItemToNextPage(int pageIndex, int itemIndex) {
        int rightPageIndex = pageIndex + 1;
        // Does nothing on the last page, so an item can never move beyond the existing pages.
        if(rightPageIndex < pageCount()) {
            Page<E> startpage = getPage(pageIndex);
            Page<E> landingPage = getPage(rightPageIndex);
            E item = startpage.removeItem(itemIndex);
            landingPage.addItem(item);
        }
    }

    @Override
    public void deleteItem(int pageIndex, int itemIndex) {
        Page<E> page = getPage(pageIndex);
        page.deleteItem(itemIndex);
    }

    @Override
    public boolean showRemoveDropZone() {
        return false;
    }

    @Override
    public int deleteDropZoneLocation() {
        return 2;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setViewBackground(LinearLayout layout) {
        // Below API 16 the layout keeps its existing background, because setBackground does not
        // exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(mContext.getResources().getDrawable(android.R.drawable.list_selector_background));
        }
    }
}
