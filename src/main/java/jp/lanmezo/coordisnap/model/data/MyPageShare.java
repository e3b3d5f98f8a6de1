/*
 * Share payload for the user's own page, with a request-code constant and a key constant.
 */
package jp.lanmezo.coordisnap.model.data;

public class MyPageShare extends JsonObject {
    public static final int RESULT_MYPAGE_SHARE = 1000;
    public static final String MYPAGE_SHARE = "MYPAGE_SHARE";

    public String text;
    public String thumbnail;
    public String shareUrl;

    /**
     * Joins text and URL with a newline; for example, text "Hi" and shareUrl "u" give "Hi", a line
     * break, then "u".
     */
    public String shareTextAndUrl() {
        return text + "\n" + shareUrl;
    }
}
