/*
 * A coordinate with its tags, comments, items, good users and recommended shop items.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class DetailCoordinate extends Coordinate {

    public List<String> tags;
    public List<Comment> comments;
    public List<CoordinateItem> items;
    public List<User> good;
    public List<ShopItem> recommendShopItems;
}
