/*
 * Keeps a process-wide keyword list, starting from a built-in default and replacing it with the
 * server's /keyword/ranking result at most once every twelve hours. refresh() checks the
 * timestamp, sends an asynchronous GET through APITypedClient, and the success callback
 * refreshWith swaps the list and records the time. Because lastUpdate is set only in that
 * callback, a failed request leaves the old time and the next call tries again. refresh(true)
 * clears the timestamp to force a request.
 */
package jp.lanmezo.coordisnap.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.Keyword;
import jp.lanmezo.coordisnap.model.data.KeywordResult;

/**
 * 人気ワードのような、更新頻度が低いKeyword
 *
 */
public class SearchList {
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 milliseconds.
     */
    private static final long TWELVE_HOURS = 43200000L;
    /**
     * Zero makes the first check pass, since the current epoch time is far more than twelve hours.
     */
    private static long lastUpdate = 0;

    /**
     * Replaced wholesale rather than edited, so a reader holding the old reference keeps seeing
     * the old contents.
     */
    public static List<String> list = defaultList();

    public static void refresh(final boolean isRefresh) {
        // With false nothing happens, not even the time-based refresh.
        if (isRefresh) {
            lastUpdate = 0;
            refresh();
        }
    }

    public static void refresh() {
        if (checkLastUpdate()) {
            // The anonymous TypeToken subclass captures the full type so Gson can deserialize into
            // KeywordResult.
            Type type = new TypeToken<KeywordResult>() {}.getType();
            final APITypedClient<KeywordResult> client = new APITypedClient<KeywordResult>() {
                @Override
                public void onSuccess(final KeywordResult keywords) {
                    refreshWith(keywords);
                }
            };
            client.get("/keyword/ranking", type);
        }
    }

    private static boolean checkLastUpdate() {
        // Strictly greater: with lastUpdate at T, a call at T+43200000 does not refresh, but one a
        // millisecond later does.
        return System.currentTimeMillis() - lastUpdate > TWELVE_HOURS;
    }

    private static void refreshWith(final KeywordResult result) {
        // Keeps the server's ranking order.
        final ArrayList<String> keywords = new ArrayList<String>(result.keywords.size());
        for (final Keyword k : result.keywords) {
            keywords.add(k.keyword);
        }
        list = keywords;
        lastUpdate = System.currentTimeMillis();
    }

    private static List<String> defaultList() {
        String temp[] = { "ロングスカート", "スキニー", "ガーリー", "ボーイッシュ", "ニット", "ワンピース", "デニムシャツ", "春",
                "レトロガール", "ショーパン", "キャップ", "カジュアル", "ダッフルコート", "古着", "オーバーオール", "制服", "しまむら",
                "パーカー", "g.u", "チェックシャツ", "ニューエラ", "黒スキニー", "ネイル", "Honeys", "カーディガン",
                "スニーカー", "タイトスカート", "デニムワンピ", "チュールスカート", "ライダース", "ゆるふわ", "チノパン",
                "Earth", "モッズコート", "スタジャン", "ニーハイ", "個性派", "デニムスカート", "INGNI", "Pコート",
                "花柄スカート", "コート", "ジャケット", "ストリート", "スカート", "ブラウス", "サルエル", "ショートブーツ",
                "NEW ERA", "森ガール", "スピンズ", "花柄", "黒タイツ", "アベイル", "サロペット" };
        // The returned list is fixed-size, so add or remove on the default list throws
        // UnsupportedOperationException.
        return Arrays.asList(temp);
    }

}
