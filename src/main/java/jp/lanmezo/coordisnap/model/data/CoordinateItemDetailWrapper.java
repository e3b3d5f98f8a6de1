/*
 * Response wrapper holding one CoordinateItemDetail under the item field.
 */
package jp.lanmezo.coordisnap.model.data;

public class CoordinateItemDetailWrapper extends JsonObject {
    public CoordinateItemDetail item;
}
