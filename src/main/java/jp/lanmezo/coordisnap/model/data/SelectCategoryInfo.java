/*
 * A chosen main category and optional subcategory for an item category pick.
 */
package jp.lanmezo.coordisnap.model.data;

public class SelectCategoryInfo extends JsonObject {

    public ItemCategory mainCategory;
    public ItemSubCategory subCategory;

    public SelectCategoryInfo() {
    }

    public SelectCategoryInfo(ItemCategory mainCategory, ItemSubCategory subCategory) {
        this.mainCategory = mainCategory;
        this.subCategory = subCategory;
    }

    /**
     * A main category alone counts as having no subcategory.
     */
    public boolean hasSubCategory() {
        return subCategory != null;
    }

    public int getMainCategoryId() {
        // Falls back to the subcategory's itemMainCategoryId when mainCategory is null. If both
        // are null, this throws a NullPointerException.
        return mainCategory != null ? mainCategory.id : subCategory.itemMainCategoryId;
    }
}
