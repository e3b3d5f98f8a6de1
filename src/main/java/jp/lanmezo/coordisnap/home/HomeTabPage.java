/*
 * Describes one home tab: its kind and, for channel tabs, the channel id, title, subtitle and
 * default-home flag, which HomeActivity uses to choose fragments, titles and labels.
 */
package jp.lanmezo.coordisnap.home;

public class HomeTabPage {

    public enum Type {
        CHANNEL,
        HOME,
        COLLECTION,
        WATCH_MIX,
        WATCH_USER,
        WATCH_BRAND,
        POPULAR,
        NEW,
        GOOD, SHOP, PICKUP_USER
    }

    Type type;
    String title = "";
    String subTitle = "";
    boolean initTab = false;
    int channelId;

    /**
     * Non-channel tabs keep an empty title and subtitle and channel id 0.
     */
    public HomeTabPage(Type type) {
        this.type = type;
        this.channelId = 0;
    }

    public HomeTabPage(Type type, int channelId, String title, String subTitle, boolean initTab) {
        this.type = type;
        this.channelId = channelId;
        this.title = title;
        this.subTitle = subTitle;
        this.initTab = initTab;
    }
}
