/*
 * Shop section with a title, type code, items, banner and the API to load more.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class ShopItem extends JsonObject {
    public String title;
    public int type;
    public List<CoordinateItemDetail> items;
    public Banner banner;
    public ShopApi api;
}
