/*
 * A user's view-count data paired with a thanks record.
 */
package jp.lanmezo.coordisnap.model.data;

public class UserData extends JsonObject {
	public UserViewCount userData;
	public Thanks thanks;
}
