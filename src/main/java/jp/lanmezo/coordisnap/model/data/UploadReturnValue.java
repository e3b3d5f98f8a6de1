package jp.lanmezo.coordisnap.model.data;

/**
 * Upload result with Facebook and Twitter share data plus a message.
 */
public class UploadReturnValue extends JsonObject {
    public FacebookShare facebookShare;
    public TwitterShare twitterShare;
    public String message;
}
