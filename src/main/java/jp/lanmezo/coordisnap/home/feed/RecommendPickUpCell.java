/*
 * Binds the fixed "PickUp" card of the home feed. getViewHolder inflates feed_card_pickup, and the
 * private constructor looks up each child view once, so setData only writes into cached fields.
 * setData reads the Recommend's coordinate and user and fills in the header, user block, counts
 * and thumbnail. It also attaches click listeners: the image and the button open the coordinate
 * detail screen, and the user block opens the user screen. The image tap and the user tap each
 * send a tracking event that carries the recommend's tracking code.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendPickUpCell extends RecyclerView.ViewHolder {

    private final ImageView pickupImage;
    private final ImageView userIcon;
    private final RelativeLayout userInfoLayout;
    private final TextView subTitle;
    private final TextView userName;
    private final TextView userInfoText;
    private final TextView goodCount;
    private final TextView coordinateCount;
    private final TextView description;
    private final Button seeCoordinate;

    private RecommendPickUpCell(View convertView) {
        super(convertView);

        // The main title is a literal set once here and is not kept as a field, because setData
        // never changes it.
        TextView mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        mainTitle.setText("PickUp");
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        pickupImage = (ImageView) convertView.findViewById(R.id.feed_pickup_image);
        userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        userName = (TextView) convertView.findViewById(R.id.user_name);
        userInfoText = (TextView) convertView.findViewById(R.id.user_info);
        coordinateCount = (TextView) convertView.findViewById(R.id.coordinate_count);
        goodCount = (TextView) convertView.findViewById(R.id.good_count);
        description = (TextView) convertView.findViewById(R.id.description);
        userInfoLayout = (RelativeLayout) convertView.findViewById(R.id.user_info_layout);
        seeCoordinate = (Button) convertView.findViewById(R.id.see_coordinate);
    }

    /**
     * Holders are built only through this factory; the view is inflated with attachToRoot false so
     * the RecyclerView can attach it itself.
     */
    public static RecommendPickUpCell getViewHolder(Fragment fragment, ViewGroup parent) {
        View convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_pickup, parent, false);
        return new RecommendPickUpCell(convertView);
    }

    /**
     * Nothing is written when the recommend or its coordinate is null, so a reused holder keeps
     * whatever the previous bind left. The user, its nested user and count, and the coordinate's
     * thumbnail are read without null checks.
     */
    public void setData(final Fragment fragment, final Recommend recommend) {
        if (recommend != null && recommend.coordinate != null) {
            final Coordinate pickUpCoordi = recommend.coordinate;
            final UserInfo userInfo = recommend.user;
            String subText;
            if (recommend.subTitle != null) {
                subText = recommend.subTitle;

            } else {
                subText = "";
            }

            // Only type 4 gets the hour suffix. createdTs is multiplied by 1000L, which widens it
            // to long before the product, so a value such as 3,000,000 becomes 3,000,000,000
            // without overflowing int.
            if (recommend.type == 4) {
                subTitle.setText(subText + " " + fragment.getString(R.string.update_at_time, DateUtils.getHour(recommend.createdTs * 1000L)));
            } else {
                subTitle.setText(subText);
            }

            ImageLoader.loadImage(fragment.getActivity(), userIcon, userInfo.profile_thumbnail);
            userName.setText(userInfo.user.userName);

            // An empty height-and-gender text hides the line with GONE so it takes no space. The
            // visible branch must set VISIBLE again because a reused holder may have been hidden
            // by an earlier bind.
            if (userInfo.user.getHeightAndGenderText().isEmpty()) {
                userInfoText.setVisibility(View.GONE);
            } else {
                userInfoText.setVisibility(View.VISIBLE);
                userInfoText.setText(userInfo.user.getHeightAndGenderText());
            }

            if (description != null) {
                description.setText(TextUtils.removeNewLine(pickUpCoordi.description));
            }
            coordinateCount.setText(String.format(fragment.getString(R.string.coordi_number_label), userInfo.count.coordinate));
            // The pattern prints the count with grouping separators in a field at least three
            // wide, so 1234 shows as "1,234good" and 5 as "  5good".
            goodCount.setText(String.format("%1$,3dgood", userInfo.count.good));
            ImageLoader.loadImage(fragment.getActivity(), pickupImage, pickUpCoordi.thumbnail.middle.url);

            // The listener is replaced on each bind, so the tapped image always opens the
            // coordinate captured by this call.
            Dimmer.setDimmer(pickupImage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendEvent("RECOMMEND_PICKUP_IMAGE_TAP", recommend.trackingCode);
                    CoordinateDetailActivity.startActivityForResult(fragment.getActivity(), pickUpCoordi, pickupImage);
                }
            });

            View.OnClickListener userInfoOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAHelper.sendEvent("RECOMMEND_PICKUP_USER_TAP", recommend.trackingCode);
                    UserActivity.startActivity(fragment.getActivity(), userInfo);
                }
            };
            ViewUtils.addRippleEffectView(userInfoLayout);
            userInfoLayout.setOnClickListener(userInfoOnclickListener);

            seeCoordinate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoordinateDetailActivity.startActivityForResult(fragment.getActivity(), pickUpCoordi, pickupImage);
                }
            });
        }
    }
}
