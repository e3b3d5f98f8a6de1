/*
 * Activity notification parsed from an API JSON object. onFieldsCreated derives the read flag from
 * stored preferences and the ActivityType enum from the numeric type.
 */
package jp.lanmezo.coordisnap.model.data;

import jp.lanmezo.coordisnap.model.ActivityType;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

/**
 * JSONオブジェクトを元にC^プリのお知らせ(アクティビティ)データを生成するクラス
 */
public class ActivityData extends JsonObject {

    public String activity_id;
    public Coordinate coordinate;
    public User user;
    public String created;
    public int type;
    public int agree_count;
    public int comment_count;
    public int thank_you;
    public boolean isRead;
    public int count;
    public BbsThread bbsThread;
    public int otherCount;

    public long createdTs;
    public ActivityType activityType;

    @Override
    public void onFieldsCreated() {
        super.onFieldsCreated();
        isRead = isRead(activity_id);
        activityType = ActivityType.getActivityType(type);
    }

    /**
     * 通知の既読か未読の保持
     *
     * @param activity_id 通知していたactivity_id
     * @return true == 既読
     */
    public boolean isRead(String activity_id) {
        // Read state is a preference stored under "activityList" plus the id, and any non-empty
        // value counts as read; for example, id "123" is read if key "activityList123" holds text.
        String preActivityId = PreferencesUtils.getString("activityList" + activity_id);
        if (preActivityId.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
