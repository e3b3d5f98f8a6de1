// Stand-in for the ProFitX SDK (not served by any registry here): the bid parameters sent as cookies with the ad call; there are none.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;

public final class PFXBidRequestParams {

    private PFXBidRequestParams() {
    }

    /**
     * Gives the listener, at once, the three parameter sets (advertising id, user, bid values):
     * all empty, as there is no advertising id and no bid here.
     */
    public static void setCookieForAdCallParams(Context context, PFXBidRequestParamsListener listener) {
        listener.onSuccess(new HashMapEX<String, String>(), new HashMapEX<String, String>(),
                new HashMapEX<String, String>());
    }

    public interface PFXBidRequestParamsListener {
        void onSuccess(HashMapEX<String, String> idfaParams,
                       HashMapEX<String, String> unimnzdParams,
                       HashMapEX<String, String> bidValuesParams);
    }
}
