/*
 * Topical-words home section holding keyword rankings and one coordinate. onFieldsCreated calls
 * the parent hook, then each ranking's hook, then the coordinate's, skipping any part that is
 * null.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeKeywords extends JsonObject {

    public Coordinate coordinate;
    public List<Ranking> ranking;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        if (this.ranking != null) {
            for (Ranking rank : this.ranking) {
                rank.onFieldsCreated();
            }
        }
        if (this.coordinate != null) {
            this.coordinate.onFieldsCreated();
        }
    }
}
