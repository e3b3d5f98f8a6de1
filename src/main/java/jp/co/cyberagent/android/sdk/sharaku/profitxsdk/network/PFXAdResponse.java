/*
 * Converts an ad call's JSON array into PFXAd objects and supplies static readers for fields of a
 * bid object. toPFXAds skips entries that carry a filler key or lack a non-empty admNative.assets
 * array, and it applies a single bids-shuffling flag to every kept ad. The readers test for each
 * key through hasNot and return 0, an empty string or an empty list when a key or an enclosing
 * object is missing. Most of them also turn a JSONException into that same default.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PFX 広告コールレスポンスのデータクラス
 */
public class PFXAdResponse {
  /*
   * 広告コールレスポンスからPFXAdのリストを生成する
   */
  public static ArrayList<PFXAd> toPFXAds(JSONArray adCallResArray, String tagId) {
    ArrayList<PFXAd> pfxAds;

    // adCallのResponseのlengthが０は広告なし
    // 配列内の広告情報はfillerチェックを行い除外
    try {
      // 10 is only the starting capacity; the list grows as needed.
      pfxAds = new ArrayList<PFXAd>(10);

      // Stays false when no entry carries the flag. Otherwise each entry that carries
      // ext.bidsShufflingEnabled overwrites it, so the last one decides for all ads: entries true
      // then false give false everywhere. Filler entries are skipped before this check, but
      // entries without assets still set it.
      boolean bidsShufflingEnabled = false;

      // An empty array yields an empty list, not null.
      for (int i = 0; i < adCallResArray.length(); i++) {
        JSONObject adCallRes = adCallResArray.getJSONObject(i);

        // 広告情報に「filler」が含まれているものは除外する
        if (existFiller(adCallRes)) { continue; }

        // 入札値シャッフルが有効についての情報が含まれるかチェック(含まれていれば値取得)
        if (hasBidsShufflingEnabled(adCallRes)) {
          bidsShufflingEnabled = isBidsShufflingEnabled(adCallRes);
        }

        // ネイティブ広告のassetsをチェック(なければ無視)
        JSONArray assets = getAssets(getAdmNative(adCallRes));
        // Entries whose admNative or assets key is missing, or whose assets array is empty, are
        // dropped without an error.
        if (isAssets(assets)) {
          PFXAd pfxAd = new PFXAd(adCallRes, tagId);
          pfxAds.add(pfxAd);
        }
      }

      // 各広告に入札値シャッフルの有効フラグを設定する
      addBidsShufflingEnabled(pfxAds, bidsShufflingEnabled);

    } catch (JSONException e) {
      // Any JSONException, such as an element that is not an object or a flag that cannot be read
      // as boolean, discards the whole result, so the caller gets null rather than a partial list.
      return null;
    }

    return pfxAds;
  }

  /*
   * public method
   */

  // -------------------------------------
  // [主データ] 取得メソッド
  // -------------------------------------

  /*
   *
   * expiresInSec
   *
   */
  public static long getExpiresInSec(JSONObject bidExt) {
    long expiresInSec = 0;
    try {
      // A null bidExt or a missing key gives 0, and a value that cannot be read as a long also
      // ends as 0 through the empty catch.
      if (hasNotExpiresInSec(bidExt)) {
        expiresInSec = 0;
      } else {
        expiresInSec = bidExt.getLong("expiresInSec");
      }
    } catch (JSONException e) {
    }
    return expiresInSec;
  }

  private static boolean hasNotExpiresInSec(JSONObject bidExt) {
    return hasNot(bidExt, "expiresInSec");
  }

  /*
   * admNative
   */
  public static JSONObject getAdmNative(JSONObject bidExt) throws JSONException {
    // Returns null for a null object or a missing key; a present value that is not an object
    // throws JSONException to the caller.
    return (bidExt == null || hasNotAdmNative(bidExt)) ? null : bidExt.getJSONObject("admNative");
  }

  private static boolean hasNotAdmNative(JSONObject bidExt) {
    return hasNot(bidExt, "admNative");
  }

  /*
   * assets
   */
  public static JSONArray getAssets(JSONObject admNative) throws JSONException {
    return (admNative == null || hasNotAssets(admNative)) ? null : admNative.getJSONArray("assets");
  }

  private static boolean hasNotAssets(JSONObject admNative) {
    return hasNot(admNative, "assets");
  }

  /*
   * ext
   */
  public static JSONObject getAdmNativeExt(JSONObject admNative) throws JSONException {
    // There is no separate null check here, but hasNot returns true for null, so a null admNative
    // yields null.
    return (hasNotAdmNativeExt(admNative)) ? null : admNative.getJSONObject("ext");
  }

  private static boolean hasNotAdmNativeExt(JSONObject admNative) {
    return hasNot(admNative, "ext");
  }

  /*
   * bidsShufflingEnabled
   */
  private static boolean isAssets(JSONArray assets) {
    return assets != null && assets.length() > 0;
  }

  private static boolean hasBidsShufflingEnabled(JSONObject adCallRes) throws JSONException {
    // A missing ext gives false; an ext that is present but not an object throws.
    return (adCallRes.has("ext")) ? adCallRes.getJSONObject("ext").has("bidsShufflingEnabled") : false;
  }

  private static boolean isBidsShufflingEnabled(JSONObject adCallRes) throws JSONException {
    // Called only after hasBidsShufflingEnabled returned true, so both keys exist here.
    return adCallRes.getJSONObject("ext").getBoolean("bidsShufflingEnabled");
  }

  private static void addBidsShufflingEnabled(ArrayList<PFXAd> pfxAds, boolean bidsShufflingEnabled) {
    for (PFXAd pfxad : pfxAds) {
      pfxad.setBidsShufflingEnabled(bidsShufflingEnabled);
    }
  }

  // -------------------------------------
  // [副データ] 取得メソッド
  // -------------------------------------

  /**
   *
   * plcmtcnt (admNativeExt)
   *
   */
  public static Integer getPlcmtcnt(JSONArray bidExtArray) throws JSONException {
    // Reads only element 0; a null or empty array gives 0. The adPositions, interval and
    // refreshInterval overloads below follow the same rule with their own defaults.
    return (bidExtArray != null && bidExtArray.length() > 0) ? getPlcmtcnt(bidExtArray.getJSONObject(0)) : 0;
  }

  public static Integer getPlcmtcnt(JSONObject bidExt) {
    Integer ret = 0;
    try {
      JSONObject admNative = getAdmNative(bidExt);
      if (admNative == null) {
        ret = 0;
      } else {
        JSONObject admNativeExt = getAdmNativeExt(admNative);
        if (admNativeExt == null) {
          ret = 0;
        } else {
          // hasPlcmtcnt delegates to hasNot, so it is true when the key is missing; that branch
          // gives 0 and the else branch reads the value.
          if (hasPlcmtcnt(admNativeExt)) {
            ret = 0;
          } else {
            // A value that cannot be read as an int throws, and the catch leaves ret at 0.
            ret = admNativeExt.getInt("plcmtcnt");
          }
        }
      }
    } catch (JSONException e) {
    }
    return ret;
  }

  private static boolean hasPlcmtcnt(JSONObject admNativeExt) {
    return hasNot(admNativeExt, "plcmtcnt");
  }

  /**
   *
   * adPositions (admNativeExt)
   *
   */
  public static ArrayList getAdPositions(JSONArray bidExtArray) throws JSONException {
    return (bidExtArray != null && bidExtArray.length() > 0) ? getAdPositions(bidExtArray.getJSONObject(0)) : new ArrayList(0);
  }

  /**
   * This reader does not catch JSONException, so an admNative that is not an object or an
   * adPositions that is not an array propagates to the caller.
   */
  public static ArrayList getAdPositions(JSONObject bidExt) throws JSONException {
    ArrayList ret = new ArrayList(0);
    JSONObject admNative = getAdmNative(bidExt);
    if (admNative == null) {
      ret = new ArrayList(0);
    } else {
      JSONObject admNativeExt = getAdmNativeExt(admNative);
      if (admNativeExt == null) {
        ret = new ArrayList(0);
      } else {
        // hasAdPositions is true when the key is missing, as with plcmtcnt.
        if (hasAdPositions(admNativeExt)) {
          ret = new ArrayList(0);
        } else {
          ret = PFXJSONUtil.toList(admNativeExt.getJSONArray("adPositions"));
        }
      }
    }

    return ret;
  }

  private static boolean hasAdPositions(JSONObject admNativeExt) {
    return hasNot(admNativeExt, "adPositions");
  }

  /**
   *
   * interval (admNativeExt)
   *
   */
  public static Integer getInterval(JSONArray bidExtArray) throws JSONException {
    return (bidExtArray != null && bidExtArray.length() > 0) ? getInterval(bidExtArray.getJSONObject(0)) : 0;
  }

  public static Integer getInterval(JSONObject bidExt) {
    Integer ret = 0;
    try {
      JSONObject admNative = getAdmNative(bidExt);
      if (admNative == null) {
        ret = 0;
      } else {
        JSONObject admNativeExt = getAdmNativeExt(admNative);
        if (admNativeExt == null) {
          ret = 0;
        } else {
          // hasInterval is true when the key is missing, so this branch yields 0.
          if (hasInterval(admNativeExt)) {
            ret = 0;
          } else {
            ret = admNativeExt.getInt("interval");
          }
        }
      }
    } catch (JSONException e) {
    }
    return ret;
  }

  private static boolean hasInterval(JSONObject admNativeExt) {
    return hasNot(admNativeExt, "interval");
  }

  /**
   *
   * refreshInterval (admNativeExt)
   *
   */
  public static Integer getRefreshInterval(JSONArray bidExtArray) throws JSONException {
    return (bidExtArray != null && bidExtArray.length() > 0) ? getRefreshInterval(bidExtArray.getJSONObject(0)) : 0;
  }

  public static Integer getRefreshInterval(JSONObject bidExt) {
    Integer ret = 0;
    try {
      JSONObject admNative = getAdmNative(bidExt);
      if (admNative == null) {
        ret = 0;
      } else {
        JSONObject admNativeExt = getAdmNativeExt(admNative);
        if (admNativeExt == null) {
          ret = 0;
        } else {
          // hasRefreshInterval is true when the key is missing, so this branch yields 0.
          if (hasRefreshInterval(admNativeExt)) {
            ret = 0;
          } else {
            ret = admNativeExt.getInt("refreshInterval");
          }
        }
      }
    } catch (JSONException e) {
    }
    return ret;
  }

  private static boolean hasRefreshInterval(JSONObject admNativeExt) {
    return hasNot(admNativeExt, "refreshInterval");
  }

  /**
   *
   * bidderName
   *
   */
  public static String getBidderName(JSONObject bidExt) {
    String ret = "";
    // A null bidExt, a missing key or an unreadable value all give the empty string, so the result
    // is never null.
    if (hasNotBidderName(bidExt)) {
      ret = "";
    } else {
      try {
        ret = bidExt.getString("bidderName");
      } catch (JSONException e) {
      }

      if (TextUtils.isEmpty(ret)) { ret = ""; }
    }
    return ret;
  }

  public static boolean hasNotBidderName(JSONObject bidExt) {
    return hasNot(bidExt, "bidderName");
  }

  /**
   *
   * advertiserId
   *
   */
  public static String getAdvertiserId(JSONObject bidExt) {
    String ret = "";
    // Because hasAdvertiserId is true for an absent id, this branch covers a missing key and a
    // null bidExt alike, and the result is the empty string.
    if (hasAdvertiserId(bidExt)) {
      ret = "";
    } else {
      try {
        ret = bidExt.getString("advertiserId");
      } catch (JSONException e) {
      }

      if (TextUtils.isEmpty(ret)) { ret = ""; }
    }
    return ret;
  }

  // advertiserIdが無い場合にtrueを返す
  public static boolean hasAdvertiserId(JSONObject bidExt) {
    return hasNot(bidExt, "advertiserId");
  }

  /*
   * filler
   */
  private static boolean existFiller(JSONObject bidExt) throws JSONException {
    // Only the presence of the key matters; its value is never inspected.
    return bidExt.has("filler");
  }

  private static JSONObject getFiller(JSONObject bidExt) throws JSONException {
    return bidExt.getJSONObject("filler");
  }

  /*
   * private method
   */
  private static boolean hasNot(JSONObject json, String key) {
    // True for a null object or a missing key. A key whose value is JSON null still counts as
    // present, because has() checks only the key.
    return (json == null || !json.has(key)) ? true : false;
  }
}
