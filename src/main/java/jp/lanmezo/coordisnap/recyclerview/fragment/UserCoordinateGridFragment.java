/*
 * Shows the coordinates of one user, fetched a page at a time through listUser. The user id
 * travels from newInstance to the fetch in the fragment arguments and is read lazily on the first
 * fetch. The callbacks pass success and failure to the shared handlers.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.os.Bundle;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserCoordinateGridFragment extends CoordinateGridFragment {
    public static final String USER_ID = "USER_ID";

    /**
     * The id lives in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static UserCoordinateGridFragment newInstance(long userId) {
        UserCoordinateGridFragment fragment = new UserCoordinateGridFragment();
        Bundle args = new Bundle();
        args.putLong(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 0 means the id has not yet been read from the arguments.
     */
    private long userId = 0;

    @Override
    protected void fetchAPI(final boolean clearList) {
        // Normally read once, on the first fetch; if the stored id is itself 0, the arguments are
        // read again on every fetch and give the same value.
        if (userId == 0) userId = getArguments().getLong(USER_ID);
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .listUser(userId, null,
                        offset != 0 ? offset : null,
                        new ApiCallback<CoordinateResultWithOffset>() {
                            @Override
                            public void success(CoordinateResultWithOffset result, Response response) {
                                apiOnSuccess(result, clearList);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                apiOnFailure(error);
                            }
                        });
    }

    @Override
    protected void onShowEmptyView() {
        // View.GONE is given for both the text and the button, and there is no click listener, so
        // only the empty-coordinate title is configured.
        showEmptyView(R.string.empty_coordinate, View.GONE, View.GONE, null);
    }
}
