/*
 * Supplies the inherited user list with the "popular-list" path and the "PickupUserList" event
 * name.
 */
package jp.lanmezo.coordisnap.user_list;

public final class PickupUsersFragment extends AbstractPickupUsersListFragment {
    @Override
    protected String getPath() {
        return "popular-list";
    }

    @Override
    protected String getGAEvent() {
        return "PickupUserList";
    }
}
