/*
 * Recommended user with view counts and coordinates, plus a tracking code.
 */
package jp.lanmezo.coordisnap.model.data;

public class PersonalRecommendedUser extends UserViewCountAndCoordinates {
    public String trackingCode;
}
