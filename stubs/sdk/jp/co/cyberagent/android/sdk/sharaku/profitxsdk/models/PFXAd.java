// Stand-in for the ProFitX SDK (not served by any registry here): one native ad read from an ad call response item.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdResponse;

/**
 * One native ad. The stand-in ad call answers no ads, so only a response item given by hand makes
 * one. The item's "admNative" is read as an OpenRTB native response: the asset with a "title"
 * gives the title, an "img" of type 1 the icon and of type 3 the main image, a "data" of type 1
 * (sponsored) the service name, and "link"."url" the address a tap opens.
 */
public class PFXAd {

    private static final int IMAGE_TYPE_ICON = 1;
    private static final int IMAGE_TYPE_MAIN = 3;
    private static final int DATA_TYPE_SPONSORED = 1;

    private final String tagid;
    private final String advertiserId;
    private final long expireTimeMillis;
    private final Integer plcmtcnt;
    private final ArrayList<Integer> adPositions = new ArrayList<Integer>();
    private final Integer interval;
    private boolean bidsShufflingEnabled;

    private String titleShort = "";
    private String serviceName = "";
    private String iconImageUrl;
    private String mainImageUrl;
    private String linkUrl;

    public PFXAd(JSONObject adCallRes, String tagId) throws JSONException {
        this.tagid = tagId;
        this.advertiserId = PFXAdResponse.getAdvertiserId(adCallRes);
        this.expireTimeMillis = System.currentTimeMillis() + PFXAdResponse.getExpiresInSec(adCallRes) * 1000L;
        this.plcmtcnt = PFXAdResponse.getPlcmtcnt(adCallRes);
        this.interval = PFXAdResponse.getInterval(adCallRes);
        for (Object position : PFXAdResponse.getAdPositions(adCallRes)) {
            if (position instanceof Number) {
                adPositions.add(((Number) position).intValue());
            }
        }

        JSONObject admNative = PFXAdResponse.getAdmNative(adCallRes);
        JSONArray assets = PFXAdResponse.getAssets(admNative);
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                readAsset(assets.optJSONObject(i));
            }
        }
        JSONObject link = admNative == null ? null : admNative.optJSONObject("link");
        if (link != null) {
            linkUrl = link.optString("url", null);
        }
    }

    private void readAsset(JSONObject asset) {
        if (asset == null) {
            return;
        }
        JSONObject title = asset.optJSONObject("title");
        if (title != null) {
            titleShort = title.optString("text", "");
        }
        JSONObject img = asset.optJSONObject("img");
        if (img != null) {
            int type = img.optInt("type");
            if (type == IMAGE_TYPE_ICON) {
                iconImageUrl = img.optString("url", null);
            } else if (type == IMAGE_TYPE_MAIN) {
                mainImageUrl = img.optString("url", null);
            }
        }
        JSONObject data = asset.optJSONObject("data");
        if (data != null && data.optInt("type") == DATA_TYPE_SPONSORED) {
            serviceName = data.optString("value", "");
        }
    }

    public String getTagid() {
        return tagid;
    }

    /** "" when the item names no advertiser. */
    public String getAdvertiserId() {
        return advertiserId;
    }

    /** When the ad goes stale: the time it was read plus the item's "expiresInSec". */
    public long getExpireTimeMillis() {
        return expireTimeMillis;
    }

    public boolean isBidsShufflingEnabled() {
        return bidsShufflingEnabled;
    }

    public void setBidsShufflingEnabled(boolean bidsShufflingEnabled) {
        this.bidsShufflingEnabled = bidsShufflingEnabled;
    }

    public Integer getPlcmtcnt() {
        return plcmtcnt;
    }

    public ArrayList<Integer> getAdPositions() {
        return adPositions;
    }

    public Integer getInterval() {
        return interval;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    /** Opens the ad's link, when it has one, in whatever app views it. */
    public void onTap(Context context) {
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing here views the link.
        }
    }
}
