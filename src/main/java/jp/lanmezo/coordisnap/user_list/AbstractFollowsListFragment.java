/*
 * Base fragment for a follow list of users that starts loading in onCreate and replaces a loading
 * progress bar with the list once data exists. It requires its host to implement
 * FollowsListFragmentListener, and it binds the inherited recyclerView to the inflated users_list
 * layout through getListView.
 */
package jp.lanmezo.coordisnap.user_list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

public abstract class AbstractFollowsListFragment extends AbstractUsersListFragment {

    FollowsListFragmentListener listener;
    LoadingProgressBar progressBar;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetch(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked when the fragment attaches, so a host without the interface fails at
        // once with UnsupportedOperationException.
        if (context instanceof FollowsListFragmentListener) {
            listener = (FollowsListFragmentListener) context;
        } else {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view must be set before super.onCreateView, because getListView reads it to find the
        // list.
        view = inflater.inflate(R.layout.users_list, null);
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView.setVisibility(View.GONE);

        progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
        // When the adapter already holds items, as when the view is rebuilt after data arrived,
        // the progress bar is skipped and the list is shown at once.
        if (adapter.getItemCount() > 0) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    protected RecyclerView getListView(LayoutInflater inflater) {
        return (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    /**
     * Nothing is done for an empty result, so the progress bar stays as it is.
     */
    @Override
    protected void OnEmpty() {
    }

    @Override
    protected void OnExist() {
        progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
            @Override
            public void onFinish() {
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    public interface FollowsListFragmentListener {
        long getUserId_2();
    }
}
