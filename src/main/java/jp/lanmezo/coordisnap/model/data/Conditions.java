/*
 * Search condition fields parsed from JSON: channel, item category, color, sex, prefecture, free
 * text and brand.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * 検索条件のクラス
 */
public class Conditions extends JsonObject {
    public int channel;
    public int itemMainCategoryId;
    public int itemSubCategoryId;
    public int itemColorId;
    public int sex;
    public int prefectureId;
    public String text;
    public String itemBrand;
}
