/*
 * Shows the shared pickup-users list filled from the popular-users endpoint.
 */
package jp.lanmezo.coordisnap.fragment;

public final class PickupUsersFragment extends AbstractPickupUsersListFragment {

    @Override
    protected String getUrl() {
        return "/user/popular-list";
    }
}
