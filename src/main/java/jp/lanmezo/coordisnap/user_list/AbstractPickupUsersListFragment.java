/*
 * Base fragment for a pickup list of users fetched from the userPickUpList API, under a path each
 * subclass gives through getPath. Loading starts in onCreate. fetch is gated by the inherited
 * mBusy flag: it clears the flag while a request runs, sets it again on failure, and hands each
 * success to the inherited setResult. The list stays hidden behind a loading progress bar until
 * OnExist plays the bar's finish animation and reveals it.
 */
package jp.lanmezo.coordisnap.user_list;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AbstractPickupUsersListFragment extends AbstractUsersListFragment {

    LoadingProgressBar progressBar;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetch(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.users_list, null);
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView.setVisibility(View.GONE);
        // The divider follows the orientation of a fresh LinearLayoutManager, which is vertical by
        // default.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
        if (adapter.getItemCount() > 0) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    protected void fetch(final boolean clearList) {
        // mBusy true means a request may start; clearing it first stops a second call from sending
        // a duplicate request while this one runs.
        if (mBusy) {
            mBusy = false;
            CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            // An offset of 0 is sent as null, so the first page goes without an offset, while an
            // offset of 20 is sent as 20.
            coordiSnapAPI.userPickUpList(getPath(), offset == 0 ? null : offset,
                    new ApiCallback<UserAndCoordinatesWithOffset>() {

                        @Override
                        public void success(UserAndCoordinatesWithOffset userAndCoordinatesWithOffset, Response response) {
                            setResult(userAndCoordinatesWithOffset, clearList);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Failure reopens fetching so a later call can retry, and the list is
                            // left as it was.
                            mBusy = true;
                        }
                    });
        }
    }

    @Override
    protected RecyclerView getListView(LayoutInflater inflater) {
        return (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    @Override
    protected void OnEmpty() {
    }

    @Override
    protected void OnExist() {
        // Fetching starts in onCreate, before onCreateView creates these views, so either may
        // still be null here; in that case the animation is skipped.
        if (progressBar != null && recyclerView != null) {
            progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                @Override
                public void onFinish() {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected abstract String getPath();

}
