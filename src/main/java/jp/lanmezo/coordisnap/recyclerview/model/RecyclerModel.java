/*
 * Base for every list row model: each subclass reports one ItemViewType, and each enum constant
 * carries an isFullSpan flag fixed where it is declared.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

public abstract class RecyclerModel {
    public enum ItemViewType {
        Coordinate(false),
        Collection(true),
        LoadMore(true),
        AdMob(true),
        AdGeneration(true),
        Five(true),
        Item(false),
        FeaturedItem(false),
        RecommendedItem(true),
        Spacer(true),
        Unknown(false);
        /**
         * True for Collection, LoadMore, the three ad types, RecommendedItem and Spacer; false for
         * Coordinate, Item, FeaturedItem and Unknown.
         */
        public final boolean isFullSpan;
        ItemViewType(boolean isFullSpan) {
            this.isFullSpan = isFullSpan;
        }
    }

    public abstract ItemViewType getItemViewType();
}
