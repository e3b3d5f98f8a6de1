/*
 * Item category with a count; the constructor fills the inherited name and id from its title and
 * category id arguments.
 */
package jp.lanmezo.coordisnap.model.data;

public class CategoryItemInformation extends ItemCategory {
    public int count;

    public CategoryItemInformation(String title, int itemMainCategoryId, int count) {
        this.name = title;
        this.id = itemMainCategoryId;
        this.count = count;
    }
}
