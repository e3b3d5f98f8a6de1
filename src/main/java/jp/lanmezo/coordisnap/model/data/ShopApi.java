/*
 * API path plus its list of shop parameters.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.ArrayList;

public class ShopApi {
    public String path;
    public ArrayList<ShopParam> param;

    public ArrayList<ShopParam> getParams() {
        // Returns a new list so callers can change it without changing param; a null param throws
        // here.
        final ArrayList<ShopParam> shopParams = new ArrayList<>(param.size());
        shopParams.addAll(param);
        return shopParams;
    }
}
