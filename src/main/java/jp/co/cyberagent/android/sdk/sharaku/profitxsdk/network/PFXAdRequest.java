/*
 * Fetches ads for a tag by first writing bid-related cookies and then running an ad call on a
 * background thread that blocks until a response or a timeout. requestAd builds the cookie
 * parameters asynchronously, writes them on the main thread through the API chosen by SDK level,
 * then posts the blocking call to a lazily started HandlerThread. adCallRequestOnUiThread starts
 * the request on the UI thread alongside a 10-second timer. A CountDownLatch is shared by both
 * outcomes: whichever counts it down first reports to the listener, and the other sees a zero
 * count and returns.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAdCallCookieManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestParams;

import org.json.JSONArray;

/**
 * プロフィットエックス広告コールリクエストクラス
 */
public class PFXAdRequest {
  /*
   * 広告コールのエンドポイント
   */
  private static String PFX_AD_REQUEST_SCHEME_DEV = "https";
  private static String PFX_AD_REQUEST_DOMAIN_DEV = "s3-ap-northeast-1.amazonaws.com";
  private static String PFX_AD_REQUEST_PATH_DEV = "sharaku-work-public/dev_user/tags/NNNNN/pfx_sharaku-js-279_mock.html";

  /**
   * Staging and production paths substitute the tag id for %s; the development path is fixed and
   * ignores the tag id.
   */
  private static String PFX_AD_REQUEST_PATH_STG = "tags/%s/pfx.html";
  private static String PFX_AD_REQUEST_PATH_PRD = "tags/%s/pfx.html";

  // 広告リクエストスレッド
  static HandlerThread adRequestHandlerThread;

  /**
   * Below API level 14 it returns at once and the listener is never called. Otherwise the work
   * continues in callbacks, and this method returns before the ad call runs.
   */
  public static void requestAd(final Context context, final String tagId, final PFXRequestAdListener listener) {
    // クッキー設定 ##################################################

    if (Build.VERSION.SDK_INT < 14) {
      // ICS以前はadCallの呼び出しなし
      return;
    }

    // 入札値情報のCookie値の生成
    PFXBidRequestParams.setCookieForAdCallParams(context, new PFXBidRequestParams.PFXBidRequestParamsListener() {
      @Override
      public void onSuccess(final HashMapEX<String, String> idfaParams,
                            final HashMapEX<String, String> unimnzdParams,
                            final HashMapEX<String, String> bidValuesParams) {

        // Cookies are written on the main thread, and the ad call is queued only after all three
        // parameter sets are written.
        PFXThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // API 21 and above use setCookie, older levels setCookieOldApi; each call receives the
            // query string of one parameter map.
            if (Build.VERSION.SDK_INT >= 21) {
              // ---- Cookieセット
              PFXAdCallCookieManager.setCookie(context, idfaParams.getQuery(true));
              PFXAdCallCookieManager.setCookie(context, unimnzdParams.getQuery(true));
              PFXAdCallCookieManager.setCookie(context, bidValuesParams.getQuery(true));

            } else {
              // ---- Cookieセット
              PFXAdCallCookieManager.setCookieOldApi(context, idfaParams.getQuery(true));
              PFXAdCallCookieManager.setCookieOldApi(context, unimnzdParams.getQuery(true));
              PFXAdCallCookieManager.setCookieOldApi(context, bidValuesParams.getQuery(true));
            }

            // 広告コールリクエスト実行 #################################################
            postAdRequestJobQueue(new Runnable() {
              @Override
              public void run() {
                adCallRequestOnUiThread(context, tagId, listener);
              }
            }); // Handler
          }
        });



      }
    });
  }

  // 広告コールJobQueue処理（ハンドラ処理)
  static void postAdRequestJobQueue(Runnable runnable) {
    // The static thread is created on first use and recreated if it has stopped. All requests
    // share it, and each job blocks on its latch, so a second request waits until the first gets a
    // response or times out.
    if (adRequestHandlerThread == null || !adRequestHandlerThread.isAlive()) {
      adRequestHandlerThread = new HandlerThread("hogeThread");
      adRequestHandlerThread.start();
    }
    // The Handler is bound to the shared thread's looper, so the runnable runs there rather than
    // on the caller's thread.
    Handler threadHandler = new Handler(adRequestHandlerThread.getLooper());
    threadHandler.post(runnable);
  }

  // 広告コールリクエストの実行処理（レスポンスかタイムアウトまで待機する）
  static void adCallRequestOnUiThread(final Context context, final String tagId, final PFXRequestAdListener listener) {
    Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread start");

    // The latch starts at 1; the timeout path and the response path both check getCount() == 0
    // first, so only the first to arrive notifies the listener.
    final CountDownLatch latch = new CountDownLatch(1);
    // Daemon timer, so it does not keep the process alive; it fires once after 10 seconds unless a
    // response cancels it.
    final Timer timer = new Timer(true);

    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // タイムアウト
        timer.cancel();
        // The timeout result is passed to the UI thread, so the latch check and the listener call
        // happen there.
        PFXThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (latch.getCount() == 0) {
              return;
            }
            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread Timer run latch.countDown()");
            latch.countDown();
            String eLogMsg = MessageFormat.format("Sent AdCall Request... Timeout({0})[PFXE1006]", tagId);
            if (listener != null) {
              listener.onErrorResponse(eLogMsg);
            }
          }
        });
      }
    }, 10000);
    // 10秒後に実行
    // end Timer##################################################

    PFXThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread run");

        // The request is issued from the UI thread; the background thread waits for it at
        // latch.await() below.
        PFXAdCallRequestExecutor.getInstance(context).request(new PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener() {
          @Override
          public void onAdCallResponse(JSONArray adCallResArray) {
            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse");
            // Cancelled even when the timeout has already won; cancelling an already cancelled
            // Timer has no effect.
            timer.cancel();
            if (latch.getCount() == 0) {
              return;
            }
            // toPFXAds returns null on malformed JSON and an empty list when every entry is filler
            // or lacks assets; both lead to the No Ads error.
            ArrayList<PFXAd> pfxAds = PFXAdResponse.toPFXAds(adCallResArray, tagId);
            if (pfxAds != null && pfxAds.size() > 0) {
              // Settings for the whole response, namely plcmtcnt, adPositions and interval, are
              // taken from the first ad only.
              PFXAd pfxAdFirst = pfxAds.get(0);
              if (listener != null) {
                listener.onResponse(pfxAds, pfxAdFirst.getPlcmtcnt(), pfxAdFirst.getAdPositions(), pfxAdFirst.getInterval());
              }

              Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse latch.countDown()");
              latch.countDown();
            } else {
              // error
              if (listener != null) {
                listener.onErrorResponse("Sent AdCall Request... No Ads[PFXE1004]");
              }
              latch.countDown();
            }
          }
        }, getAdCallRequestEndPoint(tagId));
      }
    });

    try {
      Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread latch.await()");
      // Blocks the shared request thread, not the UI thread, until one of the two paths counts the
      // latch down.
      latch.await();
    } catch (InterruptedException e) {
      // On interruption the method returns early, but the pending timer or response can still call
      // the listener later.
      e.printStackTrace();
    }
  }

  /**
   * Chooses the URL from the build environment constant. DEV gives a fixed address; STG and every
   * other value build a path from the tag id, so tag id 123 gives the path tags/123/pfx.html on
   * the selected host.
   */
  static String getAdCallRequestEndPoint(String tagId) {
    String url = "";
    if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV) {
      url = String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_DEV, PFX_AD_REQUEST_DOMAIN_DEV, PFX_AD_REQUEST_PATH_DEV);
    } else if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
      String path = String.format(PFX_AD_REQUEST_PATH_STG, tagId);
      url = String.format("%s://%s/%s", "https", "stg-cdn.adserver.example", path);
    } else { // PRD
      String path = String.format(PFX_AD_REQUEST_PATH_PRD, tagId);
      url = String.format("%s://%s/%s", "https", "cdn.adserver.example", path);
    }
    return url;
  }

  /*
   * 広告コールレスポンス通知
   */
  public interface PFXRequestAdListener {
    /**
     * Receives the parsed ads together with the placement count, ad positions and interval read
     * from the first ad.
     */
    public void onResponse(ArrayList<PFXAd> ads,
                           Integer plcmtcnt,
                           ArrayList<Integer> adPositions,
                           Integer interval);
    public void onErrorResponse(String errlogMsg);
  }
}
