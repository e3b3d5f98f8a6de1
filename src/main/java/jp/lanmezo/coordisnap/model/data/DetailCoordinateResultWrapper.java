/*
 * Coordinate-detail response bundling the coordinate, its user's detail, an ad and a banner.
 */
package jp.lanmezo.coordisnap.model.data;

public class DetailCoordinateResultWrapper extends JsonObject {
    public AdDetail ad;
    public DetailCoordinate coordinate;
    public UserInfo userDetail;
    public Banner banner;
}
