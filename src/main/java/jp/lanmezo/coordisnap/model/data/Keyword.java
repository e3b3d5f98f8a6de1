/*
 * JSON holder for a single keyword string.
 */
package jp.lanmezo.coordisnap.model.data;

public class Keyword extends JsonObject {
    public String keyword;
}
