/*
 * JSON link with a display title and a target URL.
 */
package jp.lanmezo.coordisnap.model.data;

public class Link extends JsonObject {
    public String title;
    public String url;
}
