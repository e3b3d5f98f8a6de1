/*
 * Main item category with its id, name, image and subcategories.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class ItemCategory extends JsonObject {
    public int id;
    public String name;
    public String image;
    public List<ItemSubCategory> itemSubCategories;
}
