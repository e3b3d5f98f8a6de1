/*
 * Thank-you record: id and status string.
 */
package jp.lanmezo.coordisnap.model.data;

public class Thanks extends JsonObject {
    public int id;
    public String status;
}
