/*
 * UserInfo that also carries a list of the user's coordinates.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class UserViewCountAndCoordinates extends UserInfo {
	public List<Coordinate> coordinates;
}
