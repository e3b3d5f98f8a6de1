/*
 * Shows a feed card with a horizontally scrolling list of personally recommended users, each with
 * a cover image, icon, name, profile text and follow button. The constructor gives the inner
 * RecyclerView a horizontal layout manager. Each setData call builds a new MyAdapter over the
 * recommend's user list, using a per-cell width taken from the screen size, adds a footer whose
 * button opens the full recommended user list, and installs the adapter. MyAdapter inflates
 * UserRecommendCell holders, sets their width, and binds one PersonalRecommendedUser per position.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.RecommendUserListActivity;
import jp.lanmezo.coordisnap.model.data.PersonalRecommendedUser;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.recyclerview.HeaderFooterAdapter;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.FollowButton;
import jp.lanmezo.coordisnap.view.ScreenHelper;

public class RecommendPersonalizeUsersCell extends RecyclerView.ViewHolder {
    final View header;
    final TextView mainTitle;
    final TextView subTitle;
    RecyclerView recyclerView;

    private RecommendPersonalizeUsersCell(View rootView, final Activity activity) {
        super(rootView);
        header = rootView.findViewById(R.id.header);
        mainTitle = (TextView) rootView.findViewById(R.id.main_title);
        subTitle = (TextView) rootView.findViewById(R.id.sub_title);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Horizontal orientation lets the user cells scroll sideways inside the vertical feed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Declares that the inner list's own size does not depend on its content, so RecyclerView
        // can skip a relayout of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // Stores the holder on its root view so code that holds only the view can get the holder
        // back.
        rootView.setTag(this);
    }

    public static RecommendPersonalizeUsersCell getViewHolder(Fragment fragment, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.feed_card_personalize_users_recommends, parent, false);
        return new RecommendPersonalizeUsersCell(view, activity);
    }

    /**
     * Returns without binding if the recommend or its user list is null. A null subtitle clears
     * the current text.
     */
    public void setData(final Fragment fragment, final Recommend recommend) {
        if (recommend == null) return;
        if (recommend.personalRecommendedUsers == null) return;

        mainTitle.setText(recommend.title);
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        // Cell width is a fraction of the display width that leaves a partial cell visible: 2.5
        // cells in portrait and 4.5 in landscape. For example, a 1080 px wide display in portrait
        // gives 1080 / 2.5 = 432 px per cell.
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        double count = (ScreenHelper.isLandscape()) ? 4.5 : 2.5;
        int widthSize = (int) (size.x / count);

        // A fresh adapter replaces any earlier one on every bind, so a recycled card never shows
        // the previous recommend's users.
        final MyAdapter adapter = new MyAdapter(fragment, recommend.personalRecommendedUsers, widthSize);
        adapter.setFooterListener(new HeaderFooterAdapter.FooterGenerateListener() {
            @Override
            public View getView(ViewGroup parent) {
                // The footer listener inflates the footer when the adapter asks for it, and the
                // footer's see_more button opens the full recommended user list.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(fragment.getActivity())
                        .inflate(R.layout.more_footer, parent, false);
                Button button = (Button) layout.findViewById(R.id.see_more);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecommendUserListActivity.startActivity(fragment);
                        return;
                    }
                });
                return layout;

            }
        });
        recyclerView.setAdapter(adapter);
    }

    public class MyAdapter extends LoadingFooterAdapter<RecyclerView.ViewHolder> {
        Fragment fragment;
        List<PersonalRecommendedUser> personalRecommendedUsers;
        int widthSize;

        public MyAdapter(Fragment fragment, List<PersonalRecommendedUser> personalRecommendedUsers, int widthSize) {
            this.fragment = fragment;
            // The list is kept by reference, so item count and positions read the recommend's list
            // directly.
            this.personalRecommendedUsers = personalRecommendedUsers;
            this.widthSize = widthSize;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.recommend_personal_user_cell, parent, false);
            return new UserRecommendCell(view);
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PersonalRecommendedUser recommendedUser = personalRecommendedUsers.get(position);
            ((UserRecommendCell) holder).setData(recommendedUser);
        }

        @Override
        protected int getAdapterItemCount() {
            // One cell for each recommended user in the list.
            return personalRecommendedUsers.size();
        }

        @Override
        protected void loadMoreIfNecessary(int currentPosition) {

        }

        class UserRecommendCell extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageView userIcon;
            TextView userName;
            TextView userInfoText;
            FollowButton wantButton;

            UserRecommendCell(View v) {
                super(v);
                imageView = ((ImageView) v.findViewById(R.id.recommend_image));
                userIcon = ((ImageView) v.findViewById(R.id.user_icon));
                userName = ((TextView) v.findViewById(R.id.user_name));
                userInfoText = ((TextView) v.findViewById(R.id.user_info));
                wantButton = ((FollowButton) v.findViewById(R.id.wantButton));

                // Overrides the inflated width with the share computed in setData, so each cell is
                // widthSize pixels wide. This relies on the view having layout params from being
                // inflated against the parent.
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = widthSize;
                v.setLayoutParams(layoutParams);
            }

            /**
             * Leaves the cover empty if the user has no coordinates, because the first
             * coordinate's image is the cell's cover.
             */
            void setData(final PersonalRecommendedUser recommendedUser) {
                // A null user leaves the recycled cell showing its previous content.
                if (recommendedUser == null) return;
                if (recommendedUser.coordinates != null && recommendedUser.coordinates.size() > 0) {
                    ImageLoader.loadImage(fragment.getContext(), imageView, recommendedUser.coordinates.get(0).thumbnail.middle.url);
                } else {
                    // A load still running for the previous user would fill the cover later.
                    Picasso.with(fragment.getContext()).cancelRequest(imageView);
                    imageView.setImageDrawable(null);
                }
                // The icon, name and profile text come from the same user on every bind, so they
                // always replace the previous user's values.
                ImageLoader.loadImage(fragment.getContext(), userIcon, recommendedUser.profile_thumbnail);
                userName.setText(recommendedUser.user.userName);
                userInfoText.setText(recommendedUser.user.getHeightAndGenderText());

                // The follow button is given the user and a source label that FollowButton uses.
                wantButton.setUser(recommendedUser, "FeedPersonalRecommendedUser");

                // Only the cover image opens the user's screen, after sending the user's tracking
                // code to GA.
                Dimmer.setDimmer(imageView, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedUtil.recommendTapEventSendGA(fragment, recommendedUser.trackingCode);
                        UserActivity.startActivity(fragment.getActivity(), recommendedUser);
                    }
                });

                // Follow and unfollow taps record the new state on the user object itself, so a
                // later rebind of this cell starts from that state.
                wantButton.setOnWatchClickListener(new FollowButton.OnWatchClickListener() {
                    @Override
                    public void onClick() {
                        recommendedUser.setFollowStatus(true);

                    }
                });
                wantButton.setOnUnwatchClickListener(new FollowButton.OnWatchClickListener() {
                    @Override
                    public void onClick() {
                        recommendedUser.setFollowStatus(false);
                    }
                });

            }
        }
    }
}
