/*
 * Channel entry with display texts, a channel number and a defaultHome flag.
 */
package jp.lanmezo.coordisnap.model.data;

public class Channel extends JsonObject {
    public String text;
    public String title;
    public String subTitle;
    public int channel;
    public boolean defaultHome;
}
