/*
 * Event object whose single final field holds the HomeTabPage passed to its constructor.
 */
package jp.lanmezo.coordisnap.event;

import jp.lanmezo.coordisnap.home.HomeTabPage;

public class ChangeHomeTabEvent {
    public final HomeTabPage page;

    public ChangeHomeTabEvent(HomeTabPage page) {
        this.page = page;
    }
}
