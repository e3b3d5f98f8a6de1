/*
 * Ad slot settings parsed from JSON. adStyle picks the ad network through the is methods, and
 * adSizeType picks the banner size. onFieldsCreated resolves adSize first, then initializes the
 * Five or OEM Five SDK singleton with fiveAppId when adStyle names one of those styles. The
 * transient fields hold live ad views and SDK ad objects; they are kept out of serialization and
 * are never set in this class.
 */
package jp.lanmezo.coordisnap.model.data;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.oemad.OemFiveAd;
import com.elvovia.oemad.OemFiveAdConfig;
import com.elvovia.oemad.OemFiveAdFormat;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.vasily.iqon.ad.Unit;

import java.util.EnumSet;

import jp.lanmezo.coordisnap.Application;

public class AdDetail extends JsonObject {

    /**
     * These are the adStyle values, each compared by one of the is methods except AD_GENERATION,
     * which no method here checks.
     */
    public static final int AD_MOB = 1;
    public static final int AD_GENERATION = 2;
    public static final int FIVE_OEM_MOVIE_AD = 6;
    public static final int IQON_NATIVE_AD = 5;
    public static final int PROFITX_SINGLE_AD = 8;
    public static final int PROFITX_DOUBLE_AD = 9;
    public static final int FIVE_MOVIE_AD = 10;

    public String fiveAppId;
    public String fiveSlotId;
    public int adStyle;
    public String adUnitId;
    public AdSize adSize;

    public transient AdView adMob;
    /**
     * Defaults to 1, which setAdSize maps to the 320x50 BANNER size.
     */
    public int adSizeType = 1;
    public transient ADG adGenerationView;

    public transient FiveAdInFeed fiveAdInFeed;

    // iQON and ProFitX native ads: ids from the server, ads filled in by the SDKs
    public String iqonAdPlacementId;
    /**
     * Tag ids for the ProFitX styles; the double style uses both A and B.
     */
    public String profitxSingleTagId;
    public String profitxDoubleTagIdA;
    public String profitxDoubleTagIdB;
    public transient Unit iQonAdDetail;
    public transient PFXAd profitXSingle;
    public transient PFXAd profitXDoubleA;
    public transient PFXAd profitXDoubleB;

    /**
     * The iQON SDK stand-in (stubs/sdk/jp/vasily/iqon/ad) has no setup step, so nothing runs here.
     */
    public static void initIQonNativeAd(Context context) {
    }


    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();

        // This runs for every style, so adSize is set even when the ad is a movie.
        setAdSize();

        if (isFiveOemMovieAd()) {
            initFiveOemMovieAd();
        }

        if (isFiveMovieAd()) {
            initFiveMovieAd();
        }
    }

    public boolean isFiveOemMovieAd() {
        return adStyle == FIVE_OEM_MOVIE_AD;

    }

    public boolean isFiveMovieAd() {
        return adStyle == FIVE_MOVIE_AD;
    }

    public boolean isIQonNative() {
        return adStyle == IQON_NATIVE_AD;
    }

    public boolean isProFitXSingle() {
        return adStyle == PROFITX_SINGLE_AD;
    }

    public boolean isProFitXDouble() {
        return adStyle == PROFITX_DOUBLE_AD;
    }

    public boolean isAdMob() {
        return adStyle == AD_MOB;
    }

    public void setAdSize() {
        // Unknown values such as 0 or 4 fall back to BANNER, the same as 1.
        switch (adSizeType) {
            case 1://320x50
                adSize = AdSize.BANNER;
                break;
            case 2://300x250
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;

            case 3://320x100
                adSize = AdSize.LARGE_BANNER;
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }
    }

    private void initFiveOemMovieAd() {
        // Configures the OEM SDK for the 320x180 format with test mode off, then turns loading on
        // and sound off on the shared singleton once initialize has run.
        OemFiveAdConfig config = new OemFiveAdConfig(fiveAppId);
        config.formats = EnumSet.of(OemFiveAdFormat.W320_H180);
        config.isTest = false;
        OemFiveAd.initialize(Application.getContext(), config);
        OemFiveAd ad = OemFiveAd.getSingleton();
        ad.enableLoading(true);
        ad.enableSound(false);
    }

    private void initFiveMovieAd() {
        // Same sequence as the OEM variant but with the in-feed format; getSingleton is read only
        // after initialize has been called.
        FiveAdConfig config = new FiveAdConfig(fiveAppId);
        config.formats = EnumSet.of(FiveAdFormat.IN_FEED);
        config.isTest = false;
        FiveAd.initialize(Application.getContext(), config);
        FiveAd ad = FiveAd.getSingleton();
        ad.enableLoading(true);
        ad.enableSound(false);
    }


}
