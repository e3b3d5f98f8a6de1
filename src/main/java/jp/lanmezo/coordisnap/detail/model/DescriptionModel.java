/*
 * Row model pairing a coordinate with its user's details for the description row.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.UserInfo;

public class DescriptionModel extends DetailItemModel {
    public final DetailCoordinate coordinate;
    public final UserInfo userDetail;

    public DescriptionModel(DetailCoordinate coordinate, UserInfo userInfo) {
        this.coordinate = coordinate;
        this.userDetail = userInfo;

        // Runs on construction, so a null userInfo throws NullPointerException.
        this.userDetail.onFieldsCreated();
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Description;
    }
}
