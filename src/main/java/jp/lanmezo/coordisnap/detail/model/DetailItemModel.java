/*
 * Base row type; each subclass reports one ItemViewType, whose ordinal the adapter uses as its
 * view type.
 */
package jp.lanmezo.coordisnap.detail.model;

public abstract class DetailItemModel {

    public enum ItemViewType {
        /**
         * Reordering these constants changes every ordinal used as a view type.
         */
        Meta, CoordinateItem, Description, Tag, Comment, Ad, LoadMore,RecommendedShopItem,Banner,
    }

    public abstract ItemViewType getItemViewType();
}
