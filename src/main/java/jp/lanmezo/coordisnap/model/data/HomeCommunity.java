/*
 * Holds the board threads for the home community section; its onFieldsCreated override only calls
 * the parent's.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

public class HomeCommunity extends JsonObject {
    public List<BbsThread> bbsThreads;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
    }
}
