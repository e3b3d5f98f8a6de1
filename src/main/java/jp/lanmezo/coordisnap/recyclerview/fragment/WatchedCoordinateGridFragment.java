/*
 * Base class for grids of coordinates from followed accounts, loaded through listFollower with a
 * path chosen by the subclass. Subclasses also choose the FeaturedUserActivity page that the empty
 * view's button opens. The button label defaults to popular users and can be overridden. Tapping
 * the button logs a Suggest Watch event and then opens the chosen page.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.Nullable;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class WatchedCoordinateGridFragment extends CoordinateGridFragment {
    /**
     * Nullable here, although the shown subclasses narrow it to non-null; the value goes straight
     * to listFollower as the path.
     */
    @Nullable
    protected abstract String getPath();

    /**
     * Default button label; overriding it changes only the text, not the page that opens.
     */
    protected int getSeeUserLabel() {
        return R.string.see_popular_users;
    }

    @Override
    protected void onShowEmptyView() {
        showEmptyView(R.string.empty_follow_list_title, R.string.empty_follow_list_text,
                getSeeUserLabel(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event is sent before navigation, with this fragment as the
                        // screen.
                        GAHelper.sendScreenNameAndEvent(WatchedCoordinateGridFragment.this, "Suggest Watch");
                        FeaturedUserActivity.startActivity(getActivity(), getPage());
                    }
                });
    }

    @Override
    protected void fetchAPI(final boolean clearList) {
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .listFollower(getPath(),
                        offset != 0 ? offset : null,
                        new ApiCallback<CoordinateResultWithOffset>() {
                            @Override
                            public void success(CoordinateResultWithOffset coordinateResultWithOffset, Response response) {
                                apiOnSuccess(coordinateResultWithOffset, clearList);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                apiOnFailure(error);
                            }
                        });
    }

    /**
     * The page that the empty-view button opens in FeaturedUserActivity.
     */
    protected abstract FeaturedUserActivity.Page getPage();
}
