/*
 * Paged response of coordinates plus recommended items, a collection, an ad and a message.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class CoordinateResultWithOffset extends ApiResultWithOffset {
    public List<Coordinate> coordinates;
    public List<CoordinateItemDetail> recommendedItems;
    public Collection collection;
    public AdDetail ad;
    public String message;
}
