/*
 * JSON-mapped holder pairing a user with count and today data.
 */
package jp.lanmezo.coordisnap.model.data;

public class UserViewCount extends JsonObject {
	public User user;

	public Count count;

	public Today today;
}
