/*
 * Callbacks for adding or removing a chosen item and for a finished fetch.
 */
package jp.lanmezo.coordisnap.item;

import jp.lanmezo.coordisnap.model.data.CoordinateItem;

public interface OnItemClickListener {

  void onAddItem(CoordinateItem item);

  void onDeleteItem(CoordinateItem item);

  void onFetchFinish();
}
