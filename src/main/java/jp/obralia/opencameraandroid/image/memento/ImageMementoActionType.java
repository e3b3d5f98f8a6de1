package jp.obralia.opencameraandroid.image.memento;

/**
 * What kind of change an undo snapshot (ImageData) records, and so how
 * ImageMementableManager.restoreImageState undoes it.
 */
public enum ImageMementoActionType {
    /** An image was added; undo removes it. */
    ADD_CHANGE,
    /** An image was moved, scaled or rotated; undo puts back the recorded position and scale. */
    SCALE_AND_POSITION_CHANGE,
    /** An image's bitmap was replaced (cut, filter); undo puts back the recorded bitmap. */
    REPLACE_CHANGE,
    /** An image was deleted; undo inserts it again with its bitmap, position and layer. */
    DELETE_CHANGE,
    /** An image changed layer (front/back); undo moves it back to the recorded layer index. */
    ORDER_CHANGE
}
