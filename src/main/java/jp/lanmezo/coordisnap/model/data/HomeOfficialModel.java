/*
 * Official-model photos on the home screen; onFieldsCreated runs the parent hook, then the same
 * hook on each coordinate when the list is present.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeOfficialModel extends JsonObject {

    public List<Coordinate> coordinates;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        if (this.coordinates != null) {
            for (Coordinate coordinate : this.coordinates) {
                coordinate.onFieldsCreated();
            }
        }
    }
}
