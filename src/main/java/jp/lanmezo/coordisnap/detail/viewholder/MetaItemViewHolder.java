/*
 * Shows a coordinate's metadata: time posted, view and comment counts, the good button with
 * avatars of the users who gave goods, and the owner-only edit button, private marker and
 * thank-you button. populate binds only the first model it receives and keeps its coordinate in
 * current. The good button's listener edits current.good in place and reruns setupGoodInformation,
 * which rebuilds the count text, the avatar row and the see-more link. The thank-you button sends
 * one API request and stays unclickable until that request fails, or is hidden on success.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.detail.model.DetailMetaModel;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.GoodUserActivity;
import jp.lanmezo.coordisnap.util.DateStringUtils;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.GoodButton;
import jp.lanmezo.coordisnap.view.RowLayout;
import jp.lanmezo.coordisnap.view.TwoStateButton;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MetaItemViewHolder extends DetailItemViewHolder {
    public static final String REQUEST_FB_PERMISSION = "RequestFBPermission";
    private final View privateCoordinate;
    private final TextView when;
    private final TextView viewCount;
    private final TextView commentCount;
    private final TextView goodCount;
    private final GoodButton goodButton;
    private final RowLayout goodIcons;
    private final View editButton;
    private final View seeMoreGood;
    private final Button thankYouButton;
    /**
     * Coordinate from the first populate; null before that, which populate treats as not yet
     * bound. Listeners read it at click time.
     */
    private DetailCoordinate current;

    public MetaItemViewHolder(View itemView, final Activity activity) {
        super(itemView, activity);
        privateCoordinate = itemView.findViewById(R.id.private_coordinate);
        when = (TextView) itemView.findViewById(R.id.when);
        viewCount = (TextView) itemView.findViewById(R.id.view_count);
        commentCount = (TextView) itemView.findViewById(R.id.comment_count);
        goodCount = (TextView) itemView.findViewById(R.id.good_count);
        goodButton = (GoodButton) itemView.findViewById(R.id.good);
        goodIcons = (RowLayout) itemView.findViewById(R.id.goodIcons);
        editButton = itemView.findViewById(R.id.edit);
        // Passes the bound coordinate to the upload screen with request code 123; populate shows
        // this button only to the owner.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadCoordiActivity.startUploadCoordiActivity(current, activity, 123);
            }
        });
        seeMoreGood = itemView.findViewById(R.id.see_more_good);
        seeMoreGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodUserActivity.startActivity(activity, current);
            }
        });
        thankYouButton = (Button) itemView.findViewById(R.id.thankYou);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coordinate_detail_meta, parent, false);
        return new MetaItemViewHolder(itemView, activity);

    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        DetailMetaModel detailMetaModel = (DetailMetaModel) detailItemModel;
        // Binding runs only on the first call; later calls, whatever the model, leave current and
        // the views unchanged.
        if (current == null) {
            current = detailMetaModel.coordinate;
            // Edit and the private marker are for the owner only, and the marker shows only if the
            // coordinate is private.
            if (LoginUser.isLoginUser(current.user.userId)) {
                editButton.setVisibility(View.VISIBLE);
                privateCoordinate.setVisibility(current.isPrivate() ? View.VISIBLE : View.GONE);
            } else {
                editButton.setVisibility(View.GONE);
                privateCoordinate.setVisibility(View.GONE);
            }
            when.setText(DateStringUtils.getTimeString(current.createdTs));
            // getQuantityString picks the plural form from the count and also formats it into the
            // text, so the count is passed twice; a count of 1 picks the singular form, 5 the
            // plural.
            viewCount.setText(activity.getResources().getQuantityString(R.plurals.view_count, current.dispCount, current.dispCount));
            commentCount.setText(activity.getResources().getQuantityString(R.plurals.comment_count, current.comments.size(), current.comments.size()));
            goodButton.set(current);
            setupGoodInformation();

            goodButton.setTwoStateListener(new TwoStateButton.TwoStateListener() {
                @Override
                public void onSendState() {
                    // A new good inserts the logged-in user at index 0, so their avatar is drawn
                    // first.
                    current.good.add(0, LoginUser.getUserInfo().user);
                    setupGoodInformation();
                }
                @Override
                public void onRemoveState() {
                    // Removes only the first entry matching the logged-in user; the break right
                    // after the removal means the shifted indexes are never read.
                    for (int i = 0; i < current.good.size(); i++) {
                        User user = current.good.get(i);
                        if (LoginUser.isLoginUser(user.userId)) {
                            current.good.remove(i);
                            break;
                        }
                    }
                    setupGoodInformation();
                }
            });
            setupThankYouButton();
        }
    }

    /**
     * The count text comes from current.goodCount, while the avatars come from the current.good
     * list; see-more shows only when goodCount is above zero.
     */
    private void setupGoodInformation() {
        setupGoodCount();
        setupGoodIcons();
        seeMoreGood.setVisibility(current.goodCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void setupGoodCount() {
        if (activity != null) {
            goodCount.setText(activity.getResources().getQuantityString(R.plurals.good_count, current.goodCount, current.goodCount));
        }
    }

    private void setupGoodIcons() {
        // Clears the old avatars so each redraw mirrors the list instead of appending to the
        // previous row.
        goodIcons.removeAllViews();
        for (final User user : current.good) {
            // Inflated with the item view as parent for layout params, but not attached; each
            // avatar is added to the row below and opens its own user's profile on tap.
            ImageView imageView = (ImageView) LayoutInflater.from(activity).inflate(R.layout.user_icon_circle_small, (ViewGroup) itemView, false);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivity.startActivity(activity, user);
                }
            });
            ImageLoader.loadImage(itemView.getContext(), imageView, user.small_thumbnail);
            goodIcons.addView(imageView);
        }
    }

    private void setupThankYouButton() {
        int count = current.good.size();
        // Shown only to the owner, when the good list has at least one entry at bind time and the
        // coordinate's thankYouButton flag is set.
        if (count > 0 && LoginUser.isLoginUser(current.user.userId) && current.thankYouButton) {
            thankYouButton.setVisibility(View.VISIBLE);
            thankYouButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are turned off before the request so it can't be sent twice while one
                    // is in flight; failure turns them back on.
                    thankYouButton.setClickable(false);
                    sendThankYouAll();
                }
            });
        } else {
            thankYouButton.setVisibility(View.GONE);
        }
    }

    private void sendThankYouAll() {
        // On success the button is hidden and a toast confirms; an IllegalStateException raised
        // while showing the toast is logged rather than thrown.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).thankYouSendAll(current.coordinateId, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                thankYouButton.setVisibility(View.GONE);
                try {
                    Toast.makeText(activity, activity.getText(R.string.thank_you_all_done), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    GLog.e("Fragment not attached to Activity", "Fragment not attached to Activity", e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The base callback's failure handling runs first, then the button becomes
                // clickable again so the owner can retry.
                super.failure(error);
                thankYouButton.setClickable(true);
            }
        });
    }


}
