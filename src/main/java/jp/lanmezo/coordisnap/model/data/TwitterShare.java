/*
 * Text for a Twitter share.
 */
package jp.lanmezo.coordisnap.model.data;

public class TwitterShare extends JsonObject {
    public String text;
}
