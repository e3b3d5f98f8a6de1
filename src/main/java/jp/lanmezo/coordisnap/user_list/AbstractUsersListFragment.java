/*
 * Shows a paged list of users in a RecyclerView and leaves page loading to subclasses. A subclass
 * supplies the list view, the fetch call and the empty and non-empty callbacks. Its fetch passes
 * each page to setResult, which appends users to userlist, stores the next offset and refreshes
 * the adapter. When a row near the end is bound, loadMoreIfNecessary calls fetch(false) for the
 * next page. offset, mBusy and userlist are shared with subclasses, and the adapter reads userlist
 * directly.
 */
package jp.lanmezo.coordisnap.user_list;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.FollowButton;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUsersListFragment extends Fragment {

    /**
     * Offset of the next page, as last returned by the server. It is 0 before the first result and
     * again once the server sends 0, and a cleared result does not reset it.
     */
    protected int offset;
    private boolean offsetReach;
    /**
     * Rows in display order. The adapter counts and binds straight from this list, so any change
     * needs a notify call afterwards, as setResult makes.
     */
    protected final ArrayList<UserViewCountAndCoordinates> userlist = new ArrayList<>();
    /**
     * True while no request is in flight. The fetch implementations clear it before calling the
     * API, and setResult, or their failure callback, sets it again.
     */
    protected boolean mBusy = true;

    protected RecyclerView recyclerView;
    protected LoadingFooterAdapter adapter;

    /**
     * Called once from onCreate. A subclass that overrides it should return an adapter that reads
     * userlist and forwards its load-more hook to loadMoreIfNecessary, as MyAdapter does.
     */
    protected LoadingFooterAdapter getAdapter() {
        return new MyAdapter();
    }

    protected abstract String getGAEvent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, userlist, offset and adapter survive configuration
        // changes, and onCreateView binds the same adapter to the new view without reloading.
        setRetainInstance(true);
        adapter = getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = getListView(inflater);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A second LinearLayoutManager is built only to read its default vertical orientation for
        // the divider.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        return recyclerView;
    }

    protected abstract RecyclerView getListView(LayoutInflater inflater);

    /**
     * With clear true this page replaces the list, as on a first load or a refresh; with false it
     * is appended. If result or its users is null, the list and offset stay as they were. The
     * adapter is still refreshed, mBusy is reset and the empty check still runs.
     */
    protected void setResult(UserAndCoordinatesWithOffset result, boolean clear) {
        if (clear) {
            userlist.clear();
            adapter.setLoading(true);
            offsetReach = false;
        }

        if (result != null) {
            if (result.users != null) {
                userlist.addAll(result.users);
                offset = result.offset;
            }
        }
        adapter.notifyDataSetChanged();

        mBusy = true;
        // offsetReach is set here and reset on clear, so once the server returns offset 0,
        // loadMoreIfNecessary requests no further page until the list is cleared.
        if (offset == 0) {
            offsetReach = true;
            adapter.setLoading(false);
        }

        // The callback is chosen from the whole list, not from this page, so an empty page
        // appended to existing rows still counts as existing.
        if (userlist.isEmpty()) {
            OnEmpty();
        } else {
            OnExist();
        }
    }

    protected abstract void OnEmpty();

    protected abstract void OnExist();

    protected abstract void fetch(boolean clear);

    /**
     * Asks for the next page only when no request is running, the end has not been reached and an
     * offset is known. With 20 rows the test is position > 14, so binding rows 15 to 19 calls
     * fetch(false). With fewer than 6 rows, every position passes.
     */
    protected void loadMoreIfNecessary(int position) {
        if (mBusy && !offsetReach && offset > 0) {
            if (position > userlist.size() - 6) {
                fetch(false);
            }
        }
    }

    /**
     * Positions at or past the end of userlist are ignored, as can happen when a click listener
     * holds a position from bind time and the list has since shrunk. A row without a user is
     * logged instead of opened.
     */
    protected void onItemClick(int position) {
        if (position < userlist.size()) {
            final UserViewCountAndCoordinates userInfoWithCoordi = userlist.get(position);
            if (userInfoWithCoordi.user == null) {
                GLog.e("Empty User", "Empty User",
                        new IllegalStateException("User instance is null."));
            } else {
                UserActivity.startActivity(getActivity(), userInfoWithCoordi);
            }
        }

    }

    /**
     * The follow button listeners call this so the stored item keeps the new follow state and a
     * later rebind shows it. Out-of-range positions are ignored.
     */
    private void setWatchStatus(int position, boolean status) {
        if (position < userlist.size()) {
            final UserViewCountAndCoordinates userInfoWithCoordi = userlist.get(position);
            userInfoWithCoordi.setFollowStatus(status);
        }
    }

    private class MyAdapter extends LoadingFooterAdapter<MyAdapter.ViewHolder> {

        @Override
        protected void loadMoreIfNecessary(int position) {
            AbstractUsersListFragment.this.loadMoreIfNecessary(position);
        }

        @Override
        protected void onBindItemViewHolder(ViewHolder holder, int position) {
            setDynamicData(position, holder);
        }

        @Override
        protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.pickup_user_row, parent, false));
        }

        @Override
        protected int getAdapterItemCount() {
            return userlist.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final TextView name;
            final ImageView thumbnail;
            final TextView gender;
            final TextView height;
            final TextView prefecture;
            final LinearLayout imageLayout;
            final ImageView[] images = new ImageView[4];
            final FollowButton watch;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                thumbnail = (ImageView) itemView.findViewById(R.id.icon);
                gender = (TextView) itemView.findViewById(R.id.gender);
                height = (TextView) itemView.findViewById(R.id.height);
                prefecture = (TextView) itemView.findViewById(R.id.prefecture);
                watch = (FollowButton) itemView.findViewById(R.id.watch);
                imageLayout = (LinearLayout) itemView.findViewById(R.id.recentCoordiImages);

                Resources resources = getResources();
                String pkgName = getContext().getPackageName();
                // The four views are found by the ids recentCoord0 to recentCoord3, so
                // pickup_user_row must define one for each index inside recentCoordiImages.
                for (int i = 0; i < images.length; i++) {
                    images[i] = (ImageView) imageLayout.findViewById(resources.getIdentifier("recentCoord" + i, "id", pkgName));
                }
            }

        }

        /**
         * Each optional text field is hidden when it is null or empty, so missing details take no
         * room in the row.
         */
        private void setDynamicData(final int position, ViewHolder holder) {
            final UserViewCountAndCoordinates userInfo = userlist.get(position);
            holder.name.setText(userInfo.user.userName);
            holder.gender.setText(userInfo.user.getGender());
            holder.gender.setVisibility(StringUtils.isNotEmpty(userInfo.user.getGender()) ? View.VISIBLE : View.GONE);
            holder.height.setText(userInfo.user.getHeight());
            holder.height.setVisibility(StringUtils.isNotEmpty(userInfo.user.getHeight()) ? View.VISIBLE : View.GONE);
            holder.prefecture.setText(userInfo.user.prefecture);
            holder.prefecture.setVisibility(StringUtils.isNotEmpty(userInfo.user.prefecture) ? View.VISIBLE : View.GONE);
            if (userInfo.coordinates == null || userInfo.coordinates.size() <= 0) {
                holder.imageLayout.setVisibility(View.GONE);
            } else {
                holder.imageLayout.setVisibility(View.VISIBLE);
                setImages(holder, userInfo);
            }
            ImageLoader.loadImage(getContext(), holder.thumbnail, userInfo.user.thumbnail);


            // Logged-out viewers get no follow button. For a logged-in viewer the button gets the
            // user and the event name, and its listeners write the new state back into userlist
            // through setWatchStatus.
            if (!LoginUser.isLoggedIn()) {
                holder.watch.setVisibility(View.GONE);
            } else {
                holder.watch.setUser(userInfo, getGAEvent());
                holder.watch.setOnWatchClickListener(new FollowButton.OnWatchClickListener() {
                    @Override
                    public void onClick() {
                        setWatchStatus(position, true);
                    }
                });
                holder.watch.setOnUnwatchClickListener(new FollowButton.OnWatchClickListener() {
                    @Override
                    public void onClick() {
                        setWatchStatus(position, false);
                    }
                });
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });

        }

        /**
         * Every slot is cleared first so a recycled holder shows no image from an earlier user,
         * and then slot i loads coordinate i if it exists. With 2 coordinates, slots 0 and 1 load
         * and slots 2 and 3 stay empty. Coordinates after the fourth are not shown.
         */
        private void setImages(ViewHolder holder, UserViewCountAndCoordinates userInfo) {
            for (int i = 0; i < holder.images.length; i++) {
                holder.images[i].setImageDrawable(null);
                if (userInfo.coordinates.size() > i) {
                    ImageLoader.loadImage(getContext(), holder.images[i], userInfo.coordinates.get(i).thumbnail.middle.url);
                }
            }
        }
    }
}
