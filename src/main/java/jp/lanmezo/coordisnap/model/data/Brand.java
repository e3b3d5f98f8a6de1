/*
 * Brand record from JSON with id, name, kana and an official flag.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * ブランド情報のクラス
 */
public class Brand extends JsonObject {
    public int id;
    public String name;
    public String kana;
    public boolean isOfficial;
}
