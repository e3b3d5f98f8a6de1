/*
 * Row model carrying the fetched coordinate; detailFetched adds it before any other row it builds.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.DetailCoordinate;

public class DetailMetaModel extends DetailItemModel {

    public final DetailCoordinate coordinate;

    public DetailMetaModel(DetailCoordinate coordinate) {
        this .coordinate = coordinate;
    }
    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Meta;
    }
}
