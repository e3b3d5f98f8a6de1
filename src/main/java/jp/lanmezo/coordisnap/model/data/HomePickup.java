/*
 * Pickup section: one user-posted coordinate, its owner with view counts, and that owner's other
 * coordinates. onFieldsCreated runs the parent hook and then forwards it to the coordinate, the
 * owner and each owner coordinate, in that order, skipping null parts.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomePickup extends JsonObject {
    public Coordinate coordinate; //ユーザー投稿
    public UserViewCount owner; //オーナー情報
    public List<Coordinate> owner_coordinates;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        if (this.coordinate != null) {
            this.coordinate.onFieldsCreated();
        }
        if (this.owner != null) {
            this.owner.onFieldsCreated();
        }
        if (this.owner_coordinates != null) {
            for (Coordinate coordi : owner_coordinates) {
                coordi.onFieldsCreated();
            }
        }
    }
}
