/*
 * Callback that the adapter fires with each bound position, for paging.
 */
package jp.lanmezo.coordisnap.fragment.item;

import java.util.EventListener;

public abstract class ListItemAdapterPositionListener implements EventListener {
    public abstract void loadMoreIfNecessary(int position);
}
