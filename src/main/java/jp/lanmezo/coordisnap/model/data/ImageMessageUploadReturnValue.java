/*
 * Result of an image message upload: image URL and message.
 */
package jp.lanmezo.coordisnap.model.data;

public class ImageMessageUploadReturnValue extends JsonObject {
    public String url;
    public String message;
}
