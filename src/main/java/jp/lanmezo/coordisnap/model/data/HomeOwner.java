/*
 * Groups the owner's counts, user record and today data for the home screen.
 */
package jp.lanmezo.coordisnap.model.data;

public class HomeOwner extends JsonObject {
    public Count count;
    public User user;
    public Today today;
}
