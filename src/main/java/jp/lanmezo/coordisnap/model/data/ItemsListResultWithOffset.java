/*
 * Paged response of detailed items with a message.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class ItemsListResultWithOffset extends ApiResultWithOffset {
    public String message;
    public List<CoordinateItemDetail> items;
}
