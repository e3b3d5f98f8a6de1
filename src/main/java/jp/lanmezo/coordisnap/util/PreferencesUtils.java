/*
 * Wraps one private SharedPreferences file named "preferences", opened through the application
 * context, with typed getters and setters and helpers for specific app settings. Every write is
 * saved at once with commit(). Missing values read as 0, an empty string or false, except the
 * notification switches and the birthday and prefecture-card flags, which read as true. Recent
 * searches are kept as one "####"-joined string per key, and one-time flags mark first access and
 * shown campaigns.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.lanmezo.coordisnap.Application;

public class PreferencesUtils {

	public static final String INIT_INSTALL_KEY = "initInstall";
	
	public static final String MESSAGE_FIRST_KEY = "messageFirstKey";
	
	public static final String HAS_ACTIVITY_KEY = "hasActivity";
	public static final String ACTIVITY_LIST_KEY = "activityList";
	
	public static final String TODAY_PREV_COUNT_KEY = "todayGoodPrevCount";
	public static final String TODAY_PREV_DATE_KEY = "todayGoodPrevDate";
	
	public static final String SOCIAL_POST_TWITTER_KEY = "socialPostTwitter";
	public static final String SOCIAL_POST_FACEBOOK_KEY = "socialPostFacebook";
	
	public static final String NOTIFI_SETTING_WATCH_KEY = "notifySettingWatchKey";
	public static final String NOTIFI_SETTING_COMMENT_KEY = "notifySettingCommentKey";
	public static final String NOTIFI_SETTING_REPLY_COMMENT_KEY = "notifySettingReplyCommentKey";
	public static final String NOTIFI_SETTING_GOOD_KEY = "notifySettingGoodKey";
	public static final String NOTIFI_SETTING_BBS_KEY = "notifySettingBbsThreadKey";
	public static final String NOTIFI_SETTING_UNREAD_KEY = "notifySettingUnreadKey";
	public static final String NOTIFI_SETTING_INFORMATION_KEY = "notifySettingInformationKey";
	public static final String NOTIFI_SETTING_UPDATE_KEY = "notifySettingUpdateKey";
	public static final String NOTIFI_SETTING_THANKYOU_KEY = "notifySettingThankyouKey";
	public static final String NOTIFI_SETTING_BRAND_KEY = "notifySettingBrandKey";
	public static final String NOTIFI_SETTING_COLLECTION_KEY = "notifySettingCollectionKey";
	public static final String NOTIFI_SETTING_MESSAGE_KEY = "notifySettingMessageKey";
	
	public static final String INSTALL_KEYWORD_TIME = "installKeywordTime";
	public static final String TAG_SET_KEY = "tag_set_key";
    public static final String BRAND_LIST_KEY = "brand_list_key";

	public static final String INPUTED_TAGS = "INPUTED_TAGS";

	public static final String SEARCH_BRAND_LIST = "search_brand_list";
	public static final String SEARCH_WORD_LIST = "search_word_list";

	public static final String BIRTH_DAY_DIALOG_NECESSARY = "birth_day_dialog_necessary";

    public static final String PREFECTURE_CARD_NECESSARY = "prefecture_feed_card_necessary";

    public static final String AD_POSITION_TEST = "apt";

	private static final Context CTX = Application.getContext();
	
	/**
	 * Only a prefix: the campaign id is appended to make one key per campaign, e.g. id 5 gives
	 * CAMPAIGN_ALREADY_SHOW_5.
	 */
	public static final String CAMPAIGN_DIALOG_KEY = "CAMPAIGN_ALREADY_SHOW_";

	/**
	 * Fetched on every call rather than kept in a field; all keys in this class live in this one
	 * file.
	 */
	private static SharedPreferences getPrefs() {
		return CTX.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

    /**
     * The Long is unboxed, so passing null throws a NullPointerException.
     */
    public static void putLong(String key, Long value) {
        getPrefs().edit().putLong(key, value).commit();
    }

    /**
     * An absent key reads as 0, so a stored 0 and a missing key look the same.
     */
    public static Long getLong(String key) {
        return getPrefs().getLong(key, 0);
    }

	public static void putString(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static void putTag(String value) {
		putString(TAG_SET_KEY, value);
	}

    public static void putBrand(String value) {
        putString(BRAND_LIST_KEY, value);
    }

	public static String getTag() {
		return getString(TAG_SET_KEY);
	}

    public static String getBrandName() {
        return getString(BRAND_LIST_KEY);
    }

	/**
	 * An absent key gives an empty string, never null, so callers such as getSearchList call
	 * length() without a null check.
	 */
	public static String getString(String key) {
		return getPrefs().getString(key, "");
	}

	private static void putInt(String key, int value) {
		getPrefs().edit().putInt(key, value).commit();
	}
	
	private static int getInt(String key) {
		return getPrefs().getInt(key, 0);
	}
	
	public static void putTodayPrevGoodCount(int todayGoodCount) {
		putInt(TODAY_PREV_COUNT_KEY, todayGoodCount);
	}
	
	public static int getTodayPrevGoodCount() {
		return getInt(TODAY_PREV_COUNT_KEY);
	}
	
	public static void putTodayPrevDate(String value) {
		putString(TODAY_PREV_DATE_KEY, value);
	}
	
	public static String getTodayPrevDate() {
		return getString(TODAY_PREV_DATE_KEY);
	}

	/**
	 * The Boolean is unboxed, so passing null throws a NullPointerException.
	 */
	public static void putBoolean(String key, Boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static Boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	private static Boolean getBoolean(String key, boolean defaultValue) {
		return getPrefs().getBoolean(key, defaultValue);
	}

	/**
	 * Null is ignored and the stored value stays as it was.
	 */
	public static void setHasActivities(String hasActivities) {
		if (hasActivities != null) {
			putString(HAS_ACTIVITY_KEY, hasActivities);
		}
	}

	public static String getHasActivities() {
		return getString(HAS_ACTIVITY_KEY);
	}

	public static void remove(String key) {
		getPrefs().edit().remove(key).commit();
	}

	/**
	 * Clears the value by storing an empty string rather than removing the key; getHasActivities
	 * returns "" in both cases.
	 */
	public static void removeHasActivities() {
		putString(HAS_ACTIVITY_KEY, "");
	}
	
	public static void putSocialPostTwitter(Boolean value) {
		putBoolean(SOCIAL_POST_TWITTER_KEY, value);
	}
	
	public static Boolean getSocialPostTwitter() {
		return getBoolean(SOCIAL_POST_TWITTER_KEY);
	}
	
	public static void putSocialPostFacebook(Boolean value) {
		putBoolean(SOCIAL_POST_FACEBOOK_KEY, value);
	}
	
	public static Boolean getSocialPostFacebook() {
		return getBoolean(SOCIAL_POST_FACEBOOK_KEY);
	}
	
	/**
	 * Builds a new map of the eleven notification switches each time, and a switch that was never
	 * saved reads as true.
	 */
	public static HashMap<String, Boolean> getNotifiSetting() {
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		map.put(NOTIFI_SETTING_WATCH_KEY, getBoolean(NOTIFI_SETTING_WATCH_KEY, true));
		map.put(NOTIFI_SETTING_COMMENT_KEY, getBoolean(NOTIFI_SETTING_COMMENT_KEY, true));
		map.put(NOTIFI_SETTING_GOOD_KEY, getBoolean(NOTIFI_SETTING_GOOD_KEY, true));
		map.put(NOTIFI_SETTING_BBS_KEY, getBoolean(NOTIFI_SETTING_BBS_KEY, true));
		map.put(NOTIFI_SETTING_UNREAD_KEY, getBoolean(NOTIFI_SETTING_UNREAD_KEY, true));
		map.put(NOTIFI_SETTING_INFORMATION_KEY, getBoolean(NOTIFI_SETTING_INFORMATION_KEY, true));
		map.put(NOTIFI_SETTING_UPDATE_KEY, getBoolean(NOTIFI_SETTING_UPDATE_KEY, true));
		map.put(NOTIFI_SETTING_THANKYOU_KEY, getBoolean(NOTIFI_SETTING_THANKYOU_KEY, true));
		map.put(NOTIFI_SETTING_BRAND_KEY, getBoolean(NOTIFI_SETTING_BRAND_KEY, true));
		map.put(NOTIFI_SETTING_COLLECTION_KEY, getBoolean(NOTIFI_SETTING_COLLECTION_KEY, true));
		map.put(NOTIFI_SETTING_MESSAGE_KEY, getBoolean(NOTIFI_SETTING_MESSAGE_KEY, true));
		return map;
	}

	/**
	 * Writes the same eleven keys, with one commit per key.
	 */
	public static void putNotifiSetting(boolean isWatch, boolean isComment, boolean isGood, boolean isBbs, boolean isUnread, 
			boolean isInformation, boolean isUpdate, boolean isThankyou, boolean isBrand, boolean isCollection, boolean isMessage) {
		
		putBoolean(NOTIFI_SETTING_WATCH_KEY, isWatch);
		putBoolean(NOTIFI_SETTING_COMMENT_KEY, isComment);
		putBoolean(NOTIFI_SETTING_GOOD_KEY, isGood);
		putBoolean(NOTIFI_SETTING_BBS_KEY, isBbs);
		putBoolean(NOTIFI_SETTING_UNREAD_KEY, isUnread);
		putBoolean(NOTIFI_SETTING_INFORMATION_KEY, isInformation);
		putBoolean(NOTIFI_SETTING_UPDATE_KEY, isUpdate);
		putBoolean(NOTIFI_SETTING_THANKYOU_KEY, isThankyou);
		putBoolean(NOTIFI_SETTING_BRAND_KEY, isBrand);
		putBoolean(NOTIFI_SETTING_COLLECTION_KEY, isCollection);
		putBoolean(NOTIFI_SETTING_MESSAGE_KEY, isMessage);
	}
	
	public static void putInitInstall(Boolean value) {
		putBoolean(INIT_INSTALL_KEY, value);
	}
	
	public static Boolean getInitInstall() {
		return getBoolean(INIT_INSTALL_KEY);
	}

	public static void putBirthDayDialogEnable(Boolean value) {
		putBoolean(BIRTH_DAY_DIALOG_NECESSARY, value);
	}

	/**
	 * Reads as true until false has been stored, so the birthday dialog starts enabled.
	 */
	public static Boolean birthDayDialogEnable() {
		return getBoolean(BIRTH_DAY_DIALOG_NECESSARY, true);
	}

    public static void putPrefectureCardEnable(Boolean value) {
        putBoolean(PREFECTURE_CARD_NECESSARY, value);
    }

    public static Boolean prefectureCardEnable() {
        return getBoolean(PREFECTURE_CARD_NECESSARY, true);
    }

	/**
	 * 指定のキーで初回アクセスかを判定し、フラグを立てる
	 *
	 * @param key
	 * @return
	 */
	public static boolean isFirstTimeKey(String key) {
        // The first call for a key sees false, stores true and returns true; later calls return
        // false.
        boolean already = getBoolean(key);
        if (!already) {
            putBoolean(key, true);
        }
        return !already;
	}

	public static void setSearchList(String brand, String key) {
		// Null, blank, or input made only of ASCII or full-width spaces is ignored.
		if (brand == null || brand.trim().isEmpty()) return;
		if (brand.replaceAll(" |　|", "").length() <= 0) return;

		List<String> prev = getSearchList(key);
		boolean has = false;
		for (String prevBrand : prev) {
			// Matching ignores case and surrounding spaces; an existing match is not added again
			// and keeps its current place in the list.
			if (prevBrand.toLowerCase().trim().equals(brand.toLowerCase().trim())) {
				has = true;
			}
		}

		// A new entry goes first, so the list runs from newest to oldest.
		List<String> list = new ArrayList<>();
		if (!has) {
			list.add(brand);
		}
		list.addAll(prev);

		StringBuilder builder = new StringBuilder();
		// Each non-empty entry is followed by "####". Example: adding "b" when "a####" is stored
		// gives "b####a####". Because prev was read back with at most 10 entries, at most 11 are
		// written.
		for (String set : list) {
			builder.append(set);
			if (!set.isEmpty()) {
				builder.append("####");
			}
		}

		putString(key, builder.toString().trim());
	}

	public static List<String> getSearchList(String key) {
		String value = getString(key);

		List<String> list;
		if (value.length() == 0) {
			list = new ArrayList<>();
		} else {
			// split drops trailing empty strings, so the final "####" adds no empty entry.
			String[] split = value.split("####");
			List<String> searchBrandList = Arrays.asList(split);

			// Keeps only the first 10 entries, which are the newest. For a non-empty value the
			// result is a fixed-size view from Arrays.asList, so callers cannot add or remove
			// entries.
			int max = 10;
			if (searchBrandList.size() <= 10) {
				max = searchBrandList.size();
			}
			list = searchBrandList.subList(0, max);
		}
		return list;
	}

	/**
	 * True only after setCampaignFinished has been called for the same id.
	 */
	public static boolean campaignIsDisplayed(int id) {
		return getBoolean(CAMPAIGN_DIALOG_KEY + Integer.toString(id));
	}

	public static void setCampaignFinished(int id) {
		putBoolean(CAMPAIGN_DIALOG_KEY + Integer.toString(id), true);
	}
}
