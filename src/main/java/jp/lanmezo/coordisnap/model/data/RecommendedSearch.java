/*
 * Recommended search with title, thumbnail, total coordinate count, search conditions and tracking
 * code.
 */
package jp.lanmezo.coordisnap.model.data;

public class RecommendedSearch extends JsonObject
{
    public String title;
    public String subTitle;
    public Thumbnail thumbnail;
    public int coordinateAllCount;
    public Conditions conditions;
    public String trackingCode;
}
