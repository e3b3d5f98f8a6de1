/*
 * Paged response listing shop sections under contents.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class ShopItemWrapper extends ApiResultWithOffset {
    public List<ShopItem> contents;
}
