/*
 * Shows one user's items in the item grid. newInstance stores the User as JSON in the arguments,
 * and onCreateContentView parses it back before it starts a fetch and the progress indicator.
 * getApiUrl builds the request path from that user's id, so the user must be restored before any
 * fetch. A tap logs an analytics event and pushes an ItemDetailFragment onto the host
 * BaseActivity's fragment stack.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.coordisnap.activity.BaseActivity;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;

public class ProfileItemListFragment extends ItemListFragment {

    /**
     * Null until onCreateContentView parses the argument; getApiUrl reads its userId.
     */
    User user;
    public static final String BUNDLE_USER_DATA = "user_data";


    public static ProfileItemListFragment newInstance(User user) {
        ProfileItemListFragment fragment = new ProfileItemListFragment();
        Bundle args = new Bundle();
        // The Bundle holds the user as a JSON string, read back later under the same key.
        String userString = GsonUtil.toJSON(user);
        args.putString(BUNDLE_USER_DATA, userString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        GAHelper.sendScreenNameAndEvent(ProfileItemListFragment.this, "profile item list show");

        View view = super.onCreateContentView(inflater, container, savedInstanceState);

        String userString = getArguments().getString(BUNDLE_USER_DATA, null);
        // With no user argument, nothing is fetched and no progress is shown.
        if(userString != null) {
            user = GsonUtil.fromJSON(userString, User.class);
            fetch(true);
            showProgress(true);
        }

        return view;
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
    }

    @Override
    protected String getApiUrl() {
        // For example, userId 42 gives "/user/items/?id=42".
        return "/user/items/?id=" + user.userId;
    }

    @Override
    protected void itemTap(CoordinateItem item) {
        GAHelper.sendScreenNameAndEvent(ProfileItemListFragment.this, "profile item tap");
        Activity activity = getActivity();
        // Only a BaseActivity host has a fragment stack; with any other host, a tap only logs the
        // event.
        if(activity instanceof BaseActivity) {
            BaseActivity root = (BaseActivity)activity;
            root.getFragmentStack().push(ItemDetailFragment.newInstance(item));
        }
    }

    @Override
    protected ListItemAdapter getAdapter(List<CoordinateItem> items) {
        return new ListItemAdapter(this, items);
    }
}
