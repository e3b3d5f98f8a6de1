package jp.lanmezo.coordisnap.user_list;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment: 指定ユーザーがフォローしているユーザーのリストを表示します。 {@link FollowUserActivity}で利用されます。
 */
public class FollowListFragment extends AbstractFollowsListFragment {

    /**
     * Only one request runs at a time: mBusy is cleared before the call and set again by
     * setResult, or by failure. Before any offset is known, null is sent in place of 0.
     */
    @Override
    protected void fetch(final boolean clearList) {
        if (mBusy) {
            mBusy = false;
            final CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            api.userFollow(offset > 0 ? offset : null,
                    listener.getUserId_2(), new ApiCallback<UserAndCoordinatesWithOffset>() {
                        @Override
                        public void success(UserAndCoordinatesWithOffset result, Response response) {
                            setResult(result, clearList);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mBusy = true;
                        }
                    });
        }
    }

    @Override
    protected String getGAEvent() {
        return "FollowUserList";
    }
}
