/*
 * Home section made of a list of coordinates and one link. After the fields are set,
 * onFieldsCreated runs the parent hook and then passes the hook on to each coordinate and to the
 * link, skipping whichever is null.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeCoordigirls extends JsonObject {

    public List<Coordinate> coordinates;
    public Link link;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        if (this.coordinates != null) {
            for (Coordinate coordinate : this.coordinates) {
                coordinate.onFieldsCreated();
            }
        }
        if (this.link != null) {
            this.link.onFieldsCreated();
        }
    }
}
