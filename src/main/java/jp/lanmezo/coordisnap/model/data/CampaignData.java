/*
 * Campaign entry from the activity result with its type, link, banner and title.
 */
package jp.lanmezo.coordisnap.model.data;

public class CampaignData extends JsonObject {
    public String created;
    public int type;
    public String url;
    public String banner;
    public String title;

}
