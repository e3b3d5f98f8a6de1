/*
 * JSON result holding the list of tutorial types.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class TutorialTypes extends JsonObject {
    public List<TutorialType> types;
}
