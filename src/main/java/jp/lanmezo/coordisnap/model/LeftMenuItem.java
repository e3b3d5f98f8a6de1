package jp.lanmezo.coordisnap.model;

import jp.lanmezo.coordisnap.util.GAHelper;

public class LeftMenuItem {
    public final int titleRes;
    public final int iconRes;
    private final TapActionListener listener;
    public String badge = null;
    public boolean selected = false;

    /**
     * With this constructor the badge stays null.
     */
    public LeftMenuItem(int titleRes, int baseIcon, boolean selected, TapActionListener listener) {
        this.selected = selected;
        this.titleRes = titleRes;
        this.iconRes = baseIcon;
        this.listener = listener;
    }

    public LeftMenuItem(int titleRes, int baseIcon, String badge, boolean selected, TapActionListener listener) {
        this.selected = selected;
        this.titleRes = titleRes;
        this.iconRes = baseIcon;
        this.listener = listener;
        this.badge = badge;
    }

    public interface TapActionListener {
        void action();
    }

    /**
     * Without a listener the tap has no visible effect and only sends an analytics event.
     */
    public void actionStart() {
        if (listener != null) {
            listener.action();
        } else {
            GAHelper.sendEvent("LeftMenuItemClick", "Exception: Listener not found");
        }
    }
}
