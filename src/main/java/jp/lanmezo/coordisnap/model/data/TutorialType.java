/*
 * Tutorial type id paired with a sample coordinate's thumbnails and user id.
 */
package jp.lanmezo.coordisnap.model.data;

public class TutorialType extends JsonObject {
    public int typeId;
    public TypeCoordinate typeCoordinate;

    /**
     * Declared as a non-static inner class, so each instance needs an enclosing TutorialType.
     */
    public class TypeCoordinate extends JsonObject {
        public Thumbnails thumbnail;
        public int userId;
    }
}
