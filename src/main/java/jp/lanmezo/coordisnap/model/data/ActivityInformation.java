/*
 * Admin announcement merged into the activity list, keyed and typed differently from ordinary
 * activities.
 */
package jp.lanmezo.coordisnap.model.data;

import jp.lanmezo.coordisnap.model.ActivityType;

/**
 * アクティビティに表示するお知らせの実装
 */
public class ActivityInformation extends ActivityData {

    public Long id;
    public String url;
    public String title;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        activity_id = "" + id;
        // This repeats after super because the parent checked read state before activity_id was
        // rebuilt from id; for example, 42 becomes "42".
        isRead = isRead(activity_id);
        activityType = ActivityType.INFO;
    }
}
