// Stand-in for ca.laplanete's PagedDragDropGridAdapter (not served by any registry here): the pages of items a PagedDragDropGrid shows, and the moves it asks of them.
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

public interface PagedDragDropGridAdapter {

    int pageCount();

    int itemCountInPage(int page);

    /** The view of one item. */
    View view(int page, int index);

    /** Rows of a page. */
    int rowCount();

    /** Columns of a page. */
    int columnCount();

    /** Logs the current arrangement (the grid calls it after each change it makes). */
    void printLayout();

    /** Called when an item is dropped on another item of the same page. */
    void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

    /** Called when an item is dropped on the left edge of its page. */
    void moveItemToPreviousPage(int pageIndex, int itemIndex);

    /** Called when an item is dropped on the right edge of its page. */
    void moveItemToNextPage(int pageIndex, int itemIndex);

    /** Called when an item is dropped on the remove zone. */
    void deleteItem(int pageIndex, int itemIndex);

    /** Whether a remove zone shows while an item is dragged. */
    boolean showRemoveDropZone();

    /** Where the remove zone shows: 1 at the top of the grid, 2 at the bottom. */
    int deleteDropZoneLocation();
}
