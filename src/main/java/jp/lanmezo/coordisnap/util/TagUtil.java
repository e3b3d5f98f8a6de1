/*
 * Helpers for tag input: normalizing a keyword string into unique space-separated words, saving a
 * capped history of entered tags to preferences as one ";"-joined string, and adding a styled,
 * deletable tag to a TagView.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.lanmezo.coordisnap.R;

public class TagUtil {

    public static final String TAG_SEPERATOR = ";";
    public static final float TAG_VIEW_RADIUS = 10;
    public static final int TAG_HISTORY_LIMIT = 10;

    private TagUtil() {
    }

    /**
     * Duplicate words are dropped, and the output follows HashSet iteration order, not input
     * order. Only one pass replaces double spaces, so "a   b" still splits with an empty piece in
     * it.
     */
    public static String convertHalfSpace(String keyword) {
        // 全角スペースを半角スペースに変える
        keyword = keyword.replaceAll(new String(new char[]{12288}), " ");
        // 簡単に半角スペースが重複しないようにするためのチェック
        keyword = keyword.replaceAll("  ", " ").trim();
        String[] space = keyword.split(" ");
        // 重複したキーワードは無視する
        HashSet<String> keySet = new HashSet<>();
        // keyword配列から重複要素とブランクを削除する
        for (String key : space) {
            // Pieces from split never equal " ", so empty pieces still enter the set; the check at
            // the append step keeps them from adding spaces.
            if (!" ".equals(key)) {
                keySet.add(key);
            }
        }
        // 半角スペース区切りで連結する
        StringBuilder builder = new StringBuilder();
        for (String element : keySet) {
            builder.append(element);
            if (!element.isEmpty()) {
                builder.append(" ");
            }
        }
        return builder.toString().trim();
    }

    /**
     * Each current tag is inserted at the front in turn, so the last one ends up first; the
     * caller's list is modified. The cap counts entries examined, not entries saved, so repeats
     * among the first 10 leave fewer than 10 saved under "INPUTED_TAGS".
     */
    public static void saveInputedTag(ArrayList<String> inputedtagList, List<Tag> currentTags) {
        // 入力されたタグを保存する
        if (currentTags != null && currentTags.size() > 0) {
            for (Tag tag : currentTags) {
                inputedtagList.add(0, tag.text);
            }
        }
        StringBuilder builder = new StringBuilder();
        String saveData = "";
        // For example, a 12-entry list has only its first 10 entries examined.
        int limitNumber = inputedtagList.size();
        if (limitNumber > TAG_HISTORY_LIMIT) {
            limitNumber = TAG_HISTORY_LIMIT;
        }
        for (int i = 0; i < limitNumber; i++) {
            String key = inputedtagList.get(i);
            // Whole entries of the joined string are compared, so only an exact repeat of an
            // earlier saved tag is skipped.
            if (!(TAG_SEPERATOR + saveData + TAG_SEPERATOR).contains(TAG_SEPERATOR + key + TAG_SEPERATOR)) {
                if (i > 0) {
                    builder.append(TAG_SEPERATOR);
                    saveData = saveData + TAG_SEPERATOR;
                }
                builder.append(key);
                saveData = saveData + key;
            }
        }
        PreferencesUtils.putString("INPUTED_TAGS", builder.toString());
    }

    public static void addTag(String tagResult, TagView tagGroup, Context context) {
        GLog.d("addTag", tagResult);
        Tag tag = new Tag(tagResult);
        tag.radius = TAG_VIEW_RADIUS;
        tag.tagTextColor = Color.WHITE;
        tag.layoutColor = ContextCompat.getColor(context, R.color.shocking_pink);
        tag.isDeletable = true;
        tag.layoutColorPress = ContextCompat.getColor(context, R.color.shocking_pink);
        tagGroup.addTag(tag);
    }
}
