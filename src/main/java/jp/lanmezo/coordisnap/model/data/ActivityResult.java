/*
 * Activity list API result. onFieldsCreated appends every information to activities and, when at
 * least one was added, re-sorts the combined list by parsing each created string. getList then
 * drops entries whose activityType is NONE, and the admin message accessors read the raw
 * admin_messages map.
 */
package jp.lanmezo.coordisnap.model.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.lanmezo.coordisnap.model.ActivityType;

/**
 * アクティビティ一覧のAPI結果。お知らせをマージし、作成日時の降順に並べる
 */
public class ActivityResult extends JsonObject {
    public List<ActivityData> activities;
    public List<ActivityInformation> informations;
    public Map admin_messages;
    public CampaignData campaign;

    @Override
    public void onFieldsCreated() {

        mergeInformationIntoActivities();
    }

    /**
     * お知らせをCアクティビティにマージ
     */
    private void mergeInformationIntoActivities() {
        // Sorting is skipped when there are no informations, which leaves the server's activity
        // order untouched.
        boolean isSortNeed = false;
        for (ActivityInformation information : informations) {
            activities.add(information);
            isSortNeed = true;
        }
        if (isSortNeed) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Collections.sort(activities, new Comparator<ActivityData>() {
                @Override
                public int compare(ActivityData lhs, ActivityData rhs) {
                    int sec = 0;
                    try {
                        Date leftCreated = sdf.parse(lhs.created);
                        Date rightCreated = sdf.parse(rhs.created);
                        // Right minus left in seconds gives descending order: lhs at 10:00:00 and
                        // rhs at 10:00:30 yield 30, so rhs, the newer entry, comes first.
                        sec = (int) ((rightCreated.getTime() - leftCreated.getTime()) / 1000);
                    } catch (ParseException e) {
                        // 解析できない日時は同順として扱う
                    }
                    return sec;
                }
            });
        }
    }

    public List<ActivityData> getList() {

        // A new list is returned, so filtering never changes activities itself.
        List<ActivityData> newList = new ArrayList<>();
        for (ActivityData activity : activities) {
            if (activity.activityType != ActivityType.NONE) {
                newList.add(activity);
            }
        }
        return newList;
    }

    public String getAdminMessageTitle() {
        // A missing or null title yields an empty string.
        String title = admin_messages.get("title") != null ? (String) admin_messages.get("title") : "";
        return title;
    }

    public Boolean hasAdminMessage() {
        // Returns null when the map has no has_recent key.
        return (Boolean) admin_messages.get("has_recent");
    }

    public CampaignData getRemoveDepulicateCampaign() {
        return campaign;
    }
}
