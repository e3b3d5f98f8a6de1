/*
 * JSON data for a tag with a numeric id, a name and a list of filter strings.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class FilterTag extends JsonObject {
    public long id;
    public String name;
    public List<String> filters;
}
