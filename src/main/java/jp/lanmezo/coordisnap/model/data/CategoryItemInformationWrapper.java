/*
 * API result holding the list of main item categories with their counts.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

/**
 * APIから受け取ったJSONオブジェクトから、商品カテゴリクラスのリストを保持する。
 */
public class CategoryItemInformationWrapper extends JsonObject {
    public List<CategoryItemInformation> itemMainCategories;
}
