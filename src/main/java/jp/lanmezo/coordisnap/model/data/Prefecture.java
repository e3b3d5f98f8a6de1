/*
 * Prefecture id and name; the no-argument constructor leaves id 0 and name null.
 */
package jp.lanmezo.coordisnap.model.data;

public class Prefecture extends JsonObject {
	public int id;
	public String name;

    public Prefecture(){}
    public Prefecture(int id, String name){
        this.id = id;
        this.name = name;
    }
}
