/*
 * A tag string attached to an item, both given by id.
 */
package jp.lanmezo.coordisnap.model.data;

public class ItemTag extends JsonObject {
    public Long id;
    public Long itemId;
    public String tag;
}
