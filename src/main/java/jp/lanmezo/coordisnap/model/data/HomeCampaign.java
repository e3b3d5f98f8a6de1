/*
 * Home-screen campaign entry read from JSON: a banner reference with its width and height, a
 * title, a type code, a link URL and a creation-time string.
 */
package jp.lanmezo.coordisnap.model.data;

public class HomeCampaign extends JsonObject {

    public String activity_id;
    public String banner;
    public int banner_height;
    public int banner_width;
    public String created;
    public String title;
    public int type;
    public String url;
}
