/*
 * API result wrapper holding a single forum thread in bbsThread.
 */
package jp.lanmezo.coordisnap.model.data;

public class BbsThreadResultWrapper extends JsonObject {
    public BbsThread bbsThread;
}
