/*
 * Keeps fetched ads for one tag in a first-in, first-out queue, with every access synchronized on
 * the queue object. enqueue appends an ad, first dropping queued ads of the same advertiser when
 * the new ad has bids shuffling enabled. dequeue purges expired ads before taking from the front,
 * and count reports the unexpired size without removing anything.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

/**
 * PFX 広告キュー
 */
class PFXAdPool {
  Context mContext;
  String mTagId;
  // 広告情報のキュー
  // 注：PFXAdPool#countメソッドの整合性を取るためのロック用
  private LinkedList<PFXAd> mQueue;

  PFXAdPool(Context context, String tagId) {
    mContext = context;
    mTagId = tagId;

    mQueue = new LinkedList<PFXAd>();
  }

  // 広告情報をキューに登録する
  void enqueue(PFXAd info) {
    synchronized (mQueue) {
      // 入札値シャッフルが有効なら、同一Advertiserの広告情報を削除する
      if (info.isBidsShufflingEnabled()) {
        // Runs while holding the queue lock; removeSameAdvertiserAds locks the same monitor again,
        // which Java's reentrant locks allow, so the new ad replaces older ads of that advertiser.
        removeSameAdvertiserAds(info.getAdvertiserId());
      }

      // キューへセットする
      mQueue.add(info);
    }
  }

  // 広告情報をキューから1件取り出す
  PFXAd dequeue() {
    synchronized (mQueue) {
      LinkedList<PFXAd> ads = dequeue(1);
      // Returns null rather than an empty list when nothing remains after the expiry purge.
      return (ads != null && !ads.isEmpty()) ? ads.getFirst() : null;
    }
  }

  // 広告情報をキューから指定数取り出す
  LinkedList<PFXAd> dequeue(Integer plcmtcnt) {
    synchronized (mQueue) {
      LinkedList<PFXAd> returnAds = null;

      // 有効期限切れのものを削除する
      LinkedList<PFXAd> expiredAds = expiredQueue(mQueue);
      if (expiredAds != null) {
        for (PFXAd ad : expiredAds) {
          mQueue.remove(ad);
        }
      }

      if (mQueue.size() <= 0) {
        // 該当データなし
        returnAds = new LinkedList<PFXAd>();
      } else {
        // 取り出す
        int size = mQueue.size();

        // A count of 0 or less is treated as 1; the queue is non-empty here, so getFirst cannot
        // throw.
        if (plcmtcnt <= 1) {
          PFXAd firstAd = mQueue.getFirst();
          if (firstAd != null) {
            mQueue.removeFirst();
            returnAds = new LinkedList<PFXAd>();
            returnAds.add(firstAd);
          } else {
            returnAds = new LinkedList<PFXAd>();
          }
        } else {
          int fromNum = 0;
          // Example: 5 queued ads and plcmtcnt 3 copy indices 0 to 2; 2 queued ads and plcmtcnt 3
          // copy both.
          int toNum = (size < plcmtcnt) ? size : plcmtcnt;

          List<PFXAd> listOfAds = Arrays.asList(Arrays.copyOfRange(mQueue.toArray(new PFXAd[0]), fromNum, toNum));
          returnAds = new LinkedList<PFXAd>(listOfAds);

          if (returnAds.isEmpty()) {
            returnAds = new LinkedList<PFXAd>();
          } else {
            mQueue.removeAll(returnAds);
          }
        }
      }

      return returnAds;
    }
  }

  LinkedList<PFXAd> expiredQueue(LinkedList<PFXAd> srcQueue) {
    LinkedList<PFXAd> expiredQueue = new LinkedList<PFXAd>();
    long nowTimeMillis = System.currentTimeMillis();

    for(PFXAd ad : srcQueue) {
      // An ad expiring in the current millisecond counts as expired. This helper only collects;
      // callers hold the lock and do the removal.
      if (ad.getExpireTimeMillis() <= nowTimeMillis) {
        expiredQueue.add(ad);
      }
    }

    return expiredQueue;
  }

  void removeSameAdvertiserAds(String advertiserId) {
    synchronized (mQueue) {
      if (!TextUtils.isEmpty(advertiserId)) {
        ArrayList<PFXAd> uselessAds = new ArrayList<PFXAd>();

        // Matches are gathered first and removed after the loop, since removing inside a for-each
        // over the list would throw ConcurrentModificationException.
        for (PFXAd poolPFXAd : mQueue) {
          // 同じ広告主のadがあれば、キュー内の方を消す
          if (poolPFXAd.getAdvertiserId().equals(advertiserId)) {
            uselessAds.add(poolPFXAd);
          }
        }
        mQueue.removeAll(uselessAds);
      }

    }

  }

  // 広告情報が格納されているキューの数を返す
  int count() {
    synchronized (mQueue) {
      // Expired ads are left out of the count but stay queued until the next dequeue purges them.
      int expiredAdSize = expiredQueue(mQueue).size();
      return mQueue.size() - expiredAdSize;
    }
  }
}
