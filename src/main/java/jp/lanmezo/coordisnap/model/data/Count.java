/*
 * Per-user counters for coordinates, goods, views, followers, followees and items.
 */
package jp.lanmezo.coordisnap.model.data;

public class Count extends JsonObject {
    public int coordinate;
    public int good;
    public int view;
    public int follower;
    public int followee;
    public int item;
}
