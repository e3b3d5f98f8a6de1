/*
 * Brand section of the home screen: a name, the brand's user with view counts, and its
 * coordinates. onFieldsCreated forwards the hook to the user first and then to each coordinate,
 * skipping null parts.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeOfficialBrand extends JsonObject {

    public String name;
    public List<Coordinate> coordinates;
    public UserViewCount user;

    @Override
    public void onFieldsCreated() {
        if (this.user != null) {
            this.user.onFieldsCreated();
        }
        if (this.coordinates != null) {
            for (Coordinate coordi : coordinates) {
                coordi.onFieldsCreated();
            }
        }
    }
}
