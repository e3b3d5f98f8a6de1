/*
 * Lists new users, with a row layout of its own on top of the pickup list base class. getAdapter
 * swaps in BeginnersListAdapter. It binds each entry of userlist to a row with profile fields, the
 * introduction text and one coordinate image, and it forwards load-more checks and row clicks to
 * the base fragment.
 */
package jp.lanmezo.coordisnap.user_list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.FollowButton;

import org.apache.commons.lang3.StringUtils;

/**
 * 新規ユーザーリスト
 */
public final class BeginnerUsersFragment extends AbstractPickupUsersListFragment {

    /**
     * The base onCreate calls this, so this adapter takes the place of the default one for the
     * whole life of the fragment.
     */
    @Override
    protected BeginnersListAdapter getAdapter() {
        return new BeginnersListAdapter();
    }

    @Override
    protected String getPath() {
        return "beginner-list";
    }

    @Override
    protected String getGAEvent() {
        return "BeginnerUserList";
    }

    private class BeginnersListAdapter extends LoadingFooterAdapter<BeginnersListAdapter.ViewHolder> {

        @Override
        protected void loadMoreIfNecessary(int position) {
            BeginnerUsersFragment.this.loadMoreIfNecessary(position);
        }


        @Override
        protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.beginner_user_row, parent, false));
        }

        @Override
        protected void onBindItemViewHolder(ViewHolder holder, int position) {
            setDynamicData(position, holder);
        }

        @Override
        protected int getAdapterItemCount() {
            return userlist.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final TextView name;
            final TextView introduction;
            final ImageView thumbnail;
            final ImageView coordi;
            final TextView gender;
            final TextView height;
            final TextView prefecture;
            final FollowButton watch;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                introduction = (TextView) itemView.findViewById(R.id.introduction);
                thumbnail = (ImageView) itemView.findViewById(R.id.icon);
                coordi = (ImageView) itemView.findViewById(R.id.image);
                gender = (TextView) itemView.findViewById(R.id.gender);
                height = (TextView) itemView.findViewById(R.id.height);
                prefecture = (TextView) itemView.findViewById(R.id.prefecture);
                watch = (FollowButton) itemView.findViewById(R.id.watch);
            }

        }

        private void setDynamicData(final int position, ViewHolder holder) {
            final UserViewCountAndCoordinates users = userlist.get(position);
            holder.name.setText(users.user.userName);
            // Every line break is removed, whether CRLF, LFCR, LF or CR, so the introduction reads
            // as one line; "Hi\r\nthere" becomes "Hithere".
            holder.introduction.setText(users.user.introduction.replaceAll("\\r\\n|\\n\\r|\\n|\\r", ""));
            holder.gender.setText(users.user.getGender());
            holder.gender.setVisibility(StringUtils.isNotEmpty(users.user.getGender()) ? View.VISIBLE : View.GONE);
            holder.height.setText(users.user.getHeight());
            holder.height.setVisibility(StringUtils.isNotEmpty(users.user.getHeight()) ? View.VISIBLE : View.GONE);
            holder.prefecture.setText(users.user.prefecture);
            holder.prefecture.setVisibility(StringUtils.isNotEmpty(users.user.prefecture) ? View.VISIBLE : View.GONE);

            // The first coordinate is the row's picture. With no coordinates the nophoto drawable
            // is set, which also replaces any image left over in a recycled row.
            if (users.coordinates.size() >= 1) {
                ImageLoader.loadImage(getContext(), holder.coordi, users.coordinates.get(0).thumbnail.middle.url);
            } else {
                holder.coordi.setImageResource(R.drawable.nophoto);
            }

            ImageLoader.loadImage(getContext(), holder.thumbnail, users.user.thumbnail);

            // The follow button here gets only the user and the event name, with no watch or
            // unwatch listeners, so the follow state kept in userlist is not updated from this
            // row.
            if (!LoginUser.isLoggedIn()) {
                holder.watch.setVisibility(View.GONE);
            } else {
                holder.watch.setUser(users, getGAEvent());
            }

            // position is captured at bind time, and onItemClick in the base class checks it
            // against the list size before opening the user screen.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });
        }
    }

}
