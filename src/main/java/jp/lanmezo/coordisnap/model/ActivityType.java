package jp.lanmezo.coordisnap.model;

public enum ActivityType {
    NONE(0),
    INFO(1),
    GOOD(2),
    WATCH(3),
    COMMENT(4),
    THANK_YOU(5),
    MESSAGE(6),
    REPLY_COMMENT(7),
    CAMPAIGN(8),
    COMMUNITY(9),
    REPLY_COMMUNITY(10),
    LIKE_COMMUNITY(11);

    private final int type;

    ActivityType(int type) {
        this.type = type;
    }

    /**
     * Unknown codes map to NONE instead of throwing, so unrecognised server types fall back
     * quietly.
     */
    public static ActivityType getActivityType(int type) {
        for (ActivityType act : ActivityType.values()) {
            if (act.type == type) {
                return act;
            }
        }
        return NONE;
    }
}
