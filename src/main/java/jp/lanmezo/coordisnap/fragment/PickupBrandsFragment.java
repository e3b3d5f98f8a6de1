/*
 * Lists brand accounts from the "/user/brand-list" endpoint through the shared pickup-users list
 * screen, and on resume resets the action bar and titles it with the brand label.
 */
package jp.lanmezo.coordisnap.fragment;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public final class PickupBrandsFragment extends AbstractPickupUsersListFragment {

    @Override
    protected String getUrl() {
        return "/user/brand-list";
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.clearActionBar(this);
        getActivity().getActionBar().setTitle(R.string.brand);
    }
}
