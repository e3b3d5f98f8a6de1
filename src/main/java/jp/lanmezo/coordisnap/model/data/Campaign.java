/*
 * Campaign data. id defaults to 0, which isEnable reports as disabled until a nonzero id is set.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * キャンペーン情報のクラス
 */
public class Campaign extends JsonObject {

    public String title = "";
    public String bannerUrl;
    public String campaignUrl;
    public int id = 0;

    public boolean isEnable() {
        return id != 0;
    }
}
