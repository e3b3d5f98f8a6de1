/*
 * One recommendation block for a feed. It holds a type code, titles, a more link, and possible
 * lists of coordinates, items, users, collections, brands and searches. It also holds a single
 * coordinate, banner, user, community thread, ad and conditions, along with a displayed flag,
 * tracking code and creation time.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class Recommend extends JsonObject {

    public int type;
    public String title;
    public String subTitle;
    public String moreLink;
    public List<Coordinate> coordinates;
    public List<CoordinateItemDetail> items;
    public List<RecommendedUser> recommendedUsers;
    public List<PersonalRecommendedUser> personalRecommendedUsers;
    public List<Collection> collections;
    public List<RecommendedBrand> users;
    public List<RecommendedSearch> recommendedCoordinates;
    public List<RecommendedSearch> recommendedAreas;
    public Coordinate coordinate;
    public boolean isDisplayed;
    public String trackingCode;
    public Banner banner;
    public long createdTs;
    public UserInfo user;
    public BbsThread community;
    public AdDetail ad;
    public Conditions conditions;
}
