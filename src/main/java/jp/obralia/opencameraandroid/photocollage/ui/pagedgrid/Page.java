package jp.obralia.opencameraandroid.photocollage.ui.pagedgrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of a paged drag-and-drop grid: its items in display order.
 */
public class Page<E> {

    private final List<E> mItems = new ArrayList<E>();

    /** The page's items; the list is the page's own, so changes show in the grid. */
    public List<E> getItems() {
        return mItems;
    }

    /** Appends the item at the end of the page. */
    public void addItem(E item) {
        mItems.add(item);
    }

    /** Removes the item at the index and returns it (for moving it to another page). */
    public E removeItem(int index) {
        return mItems.remove(index);
    }

    /** Removes the item at the index for good. */
    public void deleteItem(int index) {
        mItems.remove(index);
    }

    /** Swaps the two items (a drag within the page). */
    public void swapItems(int indexA, int indexB) {
        Collections.swap(mItems, indexA, indexB);
    }
}
