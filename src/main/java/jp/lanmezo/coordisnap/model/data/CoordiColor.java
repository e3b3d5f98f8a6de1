/*
 * Color choice with an id, a display name and an image.
 */
package jp.lanmezo.coordisnap.model.data;

/**
 * 色を表示するためのクラス。
 */
public class CoordiColor extends JsonObject {
    public int id;
    public String name;
    public String image;
}
