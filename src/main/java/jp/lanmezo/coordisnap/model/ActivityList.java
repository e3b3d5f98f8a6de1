package jp.lanmezo.coordisnap.model;

import java.util.List;

import jp.lanmezo.coordisnap.model.data.ActivityData;
import jp.lanmezo.coordisnap.model.data.ActivityResult;
import jp.lanmezo.coordisnap.model.data.CampaignData;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

public class ActivityList {
    public static final String LAST_INFO_ID = "LAST_INFO_ID";

    public static List<ActivityData> list;
    public static CampaignData campaign;
    public static String admimMessageTitle;
    public static String hasActivities;
    public static Boolean hasAdminMessages;

    public static void refreshWith(ActivityResult results) {
        if (results == null) {
            return;
        }
        list = results.getList();
        campaign = results.getRemoveDepulicateCampaign();
        admimMessageTitle = results.getAdminMessageTitle();
        hasAdminMessages = results.hasAdminMessage();
        hasActivities = Long.toString(results.hasActivities);
    }

    public static void setIconInfo(String hasActivities) {
        String current = PreferencesUtils.getHasActivities();
        // Writes only when nothing is stored yet or the value changed, so an unchanged count skips
        // the preference write and the memory copy.
        if (current.isEmpty() || !current.equals(hasActivities)) {
            ActivityList.hasActivities = hasActivities; // cache on memory should be safe as we check for changes
            PreferencesUtils.setHasActivities(hasActivities);
        }
    }

    public static boolean hasNewActivities() {
        return getNewActivityCount() != 0;
    }

    /**
     * A null or empty count reads as zero; otherwise the text is parsed, e.g. "3" gives 3.
     */
    public static int getNewActivityCount() {
        return (hasActivities == null || hasActivities.isEmpty())
                ? 0
                : Integer.valueOf(hasActivities);
    }

    /**
     * Only JsonObject responses carry the counters; any other type, and null, leaves the icon
     * alone.
     */
    public static <T> void refreshIconIfNecessary(T data) {
        if (data instanceof JsonObject) {
            refreshIconIfNecessaryWith((JsonObject) data);
        }
    }

    private static void refreshIconIfNecessaryWith(JsonObject fromApi) {

        long newCount = 0;

        // count for unread Information.
        newCount += countForUnreadInformationAndSaveMostRecentId(fromApi);

        // count for activities
        newCount += fromApi.hasActivities;
        // The total is 1 when the information id changed, plus the activity count: a new id with 2
        // activities gives "3".
        setIconInfo(Long.toString(newCount));
    }

    private static long countForUnreadInformationAndSaveMostRecentId(JsonObject fromApi) {
        long count = 0;
        long lastInfoId = fromApi.lastInfomationId;
        // A zero or negative id from the API leaves both the count and the stored id unchanged.
        if (lastInfoId > 0) {
            Long savedLastInfoId = PreferencesUtils.getLong(LAST_INFO_ID);
            // The first id seen is stored without counting, so a first run shows no unread
            // information.
            if (savedLastInfoId == 0) {
                PreferencesUtils.putLong(LAST_INFO_ID, lastInfoId);
            } else if (lastInfoId != savedLastInfoId) {
                PreferencesUtils.putLong(LAST_INFO_ID, lastInfoId);
                count = 1;
            }
        }
        return count;
    }
}
