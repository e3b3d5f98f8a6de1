/*
 * Suggested search keywords.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.ArrayList;

public class SuggestKeywords extends JsonObject {
    public ArrayList<String> keywords;
}
