/*
 * Paged response listing CoordinateItem entries under items.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class CoordinateItemWrapper extends ApiResultWithOffset {
    public List<CoordinateItem> items;
}
