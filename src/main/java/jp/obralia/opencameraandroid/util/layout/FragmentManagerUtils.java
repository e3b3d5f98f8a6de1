package jp.obralia.opencameraandroid.util.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import jp.obralia.opencameraandroid.photocollage.PhotoEditActivityConsts;

/**
 * Fragment manager helpers for the photo editor's tab panels.
 */
public final class FragmentManagerUtils {

    private FragmentManagerUtils() {
    }

    /**
     * Removes every fragment added under one of the tabs' ids as its tag (the tab panels), in one
     * transaction. Nothing is committed when none of them is present. The removal is committed
     * allowing state loss: closing a panel must not fail after the activity saved its state.
     *
     * @return the number of fragments removed
     */
    public static int removeAllFragmentAtTags(List<PhotoEditActivityConsts.TAB_ID> tabIds, FragmentManager manager) {
        if (tabIds == null || manager == null) {
            return 0;
        }
        FragmentTransaction transaction = null;
        int removed = 0;
        for (PhotoEditActivityConsts.TAB_ID tabId : tabIds) {
            Fragment fragment = manager.findFragmentByTag(tabId.getId());
            if (fragment != null) {
                if (transaction == null) {
                    transaction = manager.beginTransaction();
                }
                transaction.remove(fragment);
                removed++;
            }
        }
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
        }
        return removed;
    }
}
