/*
 * Recommended user with tracking code, display titles, a thumbnail and a feed thumbnail URL.
 */
package jp.lanmezo.coordisnap.model.data;

public class RecommendedUser extends UserInfo {

    public String trackingCode;
    public String title;       // ユーザー名
    public String subTitle;    // "性別 身長(cm)"
    public Thumbnail thumbnail; // ユーザーサムネイルlarge
    public String feed_thumbnail;

}
