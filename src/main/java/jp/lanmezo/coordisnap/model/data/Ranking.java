/*
 * One ranked keyword with its status text and integer rank.
 */
package jp.lanmezo.coordisnap.model.data;

public class Ranking extends JsonObject {
    public String keyword;
    public String status;
    public int ranking;
}
