/*
 * Renders the poster block of a coordinate detail list: badge, avatar, name, follow button,
 * description and, in some cases, a button that opens a chat with the poster. The constructor
 * looks up the views once and wires the tap on the meta row. populate fills the views from a
 * DescriptionModel and stores it in current, which the click handlers read at tap time, so
 * populate must run before any tap. The message button goes through addUserAndGotoChatScreen,
 * which sends users who are not logged in to signup instead of chat.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.detail.model.DescriptionModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.FirebaseUtil;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.FollowButton;
import jp.lanmezo.coordisnap.view.TextURLView;

public class DescriptionItemViewHolder extends DetailItemViewHolder {
    public static final String USER_CHILD = "users";
    private final ImageView badgeIcon;
    private final TextView badgeText;
    private final ImageView image;
    private final TextView name;
    private final FollowButton watch;
    private final LinearLayout lnMeta;
    private final TextURLView description;
    private LinearLayout gotoMessageLayout;
    private Button gotoMessageButton;
    /**
     * Model last bound by populate, null until then; the listeners read it when tapped, so they
     * follow whatever item this recycled holder shows now.
     */
    private DescriptionModel current;

    public DescriptionItemViewHolder(View itemView, final Activity activity) {
        super(itemView, activity);
        badgeIcon = (ImageView) itemView.findViewById(R.id.badgeIcon);
        badgeText = (TextView) itemView.findViewById(R.id.badgeText);
        image = (ImageView) itemView.findViewById(R.id.image);
        name = (TextView) itemView.findViewById(R.id.name);
        watch = (FollowButton) itemView.findViewById(R.id.watch);
        lnMeta = (LinearLayout) itemView.findViewById(R.id.meta);
        description = (TextURLView) itemView.findViewById(R.id.description);
        ViewUtils.addRippleEffectView(lnMeta);

        gotoMessageLayout = (LinearLayout) itemView.findViewById(R.id.send_message_layout);
        gotoMessageButton = (Button) itemView.findViewById(R.id.send_message_button);

        // Created once but reads current at click time, so the same listener serves every model
        // the holder is rebound to.
        View.OnClickListener userOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.startActivity(activity, current.coordinate.user);
            }
        };

        lnMeta.setOnClickListener(userOnClickListener);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coordinate_detail_description, parent, false);
        return new DescriptionItemViewHolder(itemView, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        current = (DescriptionModel) detailItemModel;
        // Badge icon and text are shown or hidden together; the else branch hides them so a
        // recycled view doesn't keep a badge from a previous user.
        if (current.coordinate.user.isSpecialType()) {
            badgeIcon.setVisibility(View.VISIBLE);
            badgeIcon.setImageResource(current.coordinate.user.getBadgeResourceId());
            badgeText.setVisibility(View.VISIBLE);
            badgeText.setText(current.coordinate.user.getBadgeResourceInfoText(activity));
        } else {
            badgeIcon.setVisibility(View.GONE);
            badgeText.setVisibility(View.GONE);
        }
        ImageLoader.loadImage(itemView.getContext(), image, current.coordinate.user.thumbnail);
        name.setText(current.coordinate.user.userName);
        // A user who isn't logged in and taps follow is sent to signup with request code 1 through
        // the listener below.
        watch.setUser(current.userDetail, "CoordinateDetail");
        watch.setOnNotLogedInListener(new FollowButton.OnNotLogedInListener() {
            @Override
            public void onNotLogedIn() {
                SignupActivity.startSignupActivity(activity, 1);
            }
        });
        description.setTextWithId(current.coordinate.description, current.coordinate.user.userId);
        // The message button shows only when the viewer isn't the poster, the locale is Vietnamese
        // and the poster's isDisplayMessage is set; otherwise the layout is hidden so a recycled
        // view drops a stale button.
        if (!LoginUser.isLoginUser(current.coordinate.user.userId) && CustomLocale.isVietnamese() && current.coordinate.user.isDisplayMessage) {
            if (CustomLocale.isVietnamese() && current.coordinate.user != null && current.coordinate.user.isDisplayMessage) {
                gotoMessageLayout.setVisibility(View.VISIBLE);
                // The string resource is a format pattern that takes the poster's name.
                gotoMessageButton.setText(String.format(activity.getString(R.string.send_message_btn), current.coordinate.user.userName));
                gotoMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The analytics event is sent before navigating; an
                        // ActivityNotFoundException from starting the screen is caught, so the tap
                        // ends quietly instead of crashing.
                        try {
                            GAHelper.sendEvent("Message", "send message from detail");
                            addUserAndGotoChatScreen();
                        } catch (ActivityNotFoundException e) {

                        }

                    }
                });
            }
        } else {
            gotoMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For a logged-in user, FirebaseUtil.checkIfUserExits runs with the poster's id and object
     * before ChatActivity opens for that poster; otherwise signup opens with request code 1.
     */
    private void addUserAndGotoChatScreen() {
        if (LoginUser.isLoggedIn()) {
            FirebaseUtil.checkIfUserExits(current.coordinate.user.userId, current.coordinate.user);
            ChatActivity.startActivityWithBundle(activity, current.coordinate.user, current.coordinate.user.userId, null);
        } else {
            SignupActivity.startSignupActivity(activity, 1);
        }

    }
}
