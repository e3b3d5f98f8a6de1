/*
 * Single-method contract; the implementer decides whether more items should be loaded.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

public interface LoadMore {
    void loadMoreIfNecessary();
}
