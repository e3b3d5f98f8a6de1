/*
 * Sectioned list backed by the /list/my-page endpoint. Its empty view is an inflated information
 * layout, and its coordinate cells are built without user details.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;

/**
 * The lint suppression silences the check for valid fragment classes on this subclass.
 */
@SuppressLint("ValidFragment")
public class MyPrivateCoordiFragment extends SectionedListViewFragment {

    public static Fragment newInstance() {
        return new MyPrivateCoordiFragment();
    }

    @Override
    protected String getUrl() {
        return "/list/my-page";
    }

    @Override
    protected View getEmptyView() {
        ViewGroup button = (ViewGroup) getActivity().getLayoutInflater().inflate(R
                .layout.private_upload_infomation, null);
        return button;
    }

    @Override
    protected boolean shouldShowUserInfoForCoordinateCell() {
        return false;
    }
}
