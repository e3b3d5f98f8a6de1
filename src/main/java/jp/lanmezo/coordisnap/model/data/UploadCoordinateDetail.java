/*
 * Upload payload for a coordinate: description, tags, item ids and status, all set once in the
 * constructor.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class UploadCoordinateDetail extends JsonObject {
    public final String description;
    public final List<String> tags;
    public final int[] item_ids;
    public final int status;

    /**
     * The list and array are stored as passed, not copied, so later changes the caller makes to
     * them show in this object.
     */
    public UploadCoordinateDetail(String description,List<String> tags, int[] item_ids, int status) {
        this.description = description;
        this.tags = tags;
        this.item_ids = item_ids;
        this.status = status;
    }
}
