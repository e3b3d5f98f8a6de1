/*
 * Grid of the items one user has posted, fetched page by page for the user id stored in its
 * arguments. When the list is empty and that user is the logged-in one, the empty view offers a
 * button to post an item. For any other user it sets no empty view.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.util.GAHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileItemGridFragment extends ItemGridFragment {

    private static final String USER_ID = "USER_ID";
    /**
     * Cached on first read from the arguments.
     */
    private long userId;

    public static ProfileItemGridFragment newInstance(User user) {
        final ProfileItemGridFragment f = new ProfileItemGridFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(USER_ID, user.userId);
        f.setArguments(bundle);
        return f;
    }

    private long getUserId() {
        // A value of 0 counts as not yet cached, so a stored id of 0 is read from the arguments
        // again on each call.
        if (userId == 0) userId = getArguments().getLong(USER_ID);
        return userId;
    }

    @Override
    protected void fetchAPI(final boolean clearList) {
        // The current offset is sent as it stands, and both outcomes go straight to the inherited
        // handlers.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .userItems(getUserId(), offset, new ApiCallback<CoordinateItemWrapper>() {
                    @Override
                    public void success(CoordinateItemWrapper coordinateItemWrapper, Response response) {
                        apiOnSuccess(coordinateItemWrapper, clearList);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        apiOnFailure(error);
                    }
                });
    }

    @Override
    protected void onShowEmptyView() {
        // Only the owner of the profile gets the upload prompt.
        if (LoginUser.isLoginUser(getUserId())) {
            showEmptyView(R.string.upload_coordi_message_1, R.string.upload_coordi_message_3, R.string.post_item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendScreenNameAndEvent(ProfileItemGridFragment.this, "Suggest Upload Item");
                    // The upload screen is started from the host activity with request code 810,
                    // not from this fragment as in the selection grid.
                    UpLoadItemActivity.startItemUpLoadActivity(getActivity(), 810, UpLoadItemActivity.FromWhere.MYPAGE);
                }
            });
        }
    }
}
