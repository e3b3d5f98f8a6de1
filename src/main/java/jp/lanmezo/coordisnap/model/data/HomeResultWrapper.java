/*
 * Top-level home-screen result that holds one object per section, plus a list of brand sections.
 * onFieldsCreated runs the parent hook and then cascades to each present section in a fixed order:
 * pickup, follow, popular, coordigirls, official model, every brand, campaign, keywords. Sections
 * that are null are skipped, so a response without some section still completes the cascade.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeResultWrapper extends JsonObject {
    // ピックアップ成り代わりユーザー投稿
    public HomePickup pickup;
    // 着コーデさん達全員
    public HomeCoordigirls coordigirls;
    // F着コーデさんのタイムライン
    public HomeFollow follow;
    // 人気のコーデ
    public HomePopular popular;
    // 公式モデルの写真
    public HomeOfficialModel official_model;
    // ブランド公式の写真
    public List<HomeOfficialBrand> official_brands;
    // キャンペーンバナー
    public HomeCampaign campaign;
    // 話題のワード
    public HomeKeywords keywords;
    // ピックアップコミュニティ
    public HomeCommunity pickup_community;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        if (this.pickup != null) {
            this.pickup.onFieldsCreated();
        }
        if (this.follow != null) {
            this.follow.onFieldsCreated();
        }
        if (this.popular != null) {
            this.popular.onFieldsCreated();
        }
        if (this.coordigirls != null) {
            this.coordigirls.onFieldsCreated();
        }
        if (this.official_model != null) {
            this.official_model.onFieldsCreated();
        }
        // Brands arrive as a list, so each entry gets its own call instead of one call on a
        // wrapper.
        if (this.official_brands != null) {
            for (HomeOfficialBrand brand : this.official_brands) {
                brand.onFieldsCreated();
            }
        }
        if (this.campaign != null) {
            this.campaign.onFieldsCreated();
        }
        if (this.keywords != null) {
            this.keywords.onFieldsCreated();
        }
    }
}
