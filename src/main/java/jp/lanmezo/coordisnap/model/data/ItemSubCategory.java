/*
 * Item subcategory; itemMainCategoryId links it back to its main category.
 */
package jp.lanmezo.coordisnap.model.data;

public class ItemSubCategory {
    public int id;
    public String name;
    public int itemMainCategoryId;
}
