/*
 * Paged response of users, each with view counts and coordinates.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class UserAndCoordinatesWithOffset extends ApiResultWithOffset {
    public List<UserViewCountAndCoordinates> users;
}
