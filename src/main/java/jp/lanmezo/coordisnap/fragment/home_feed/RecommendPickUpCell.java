/*
 * Builds and fills the PickUp card, which shows one featured coordinate image with the posting
 * user's icon, name, profile text and counts. getView inflates the layout and keeps a holder in
 * its tag, or reuses the holder from a recycled view, then calls setRecommendPickUpData. Tapping
 * the image opens the coordinate detail. Tapping the user's icon, name, profile text or good count
 * opens that user's profile, and the see-coordinate text opens the profile on its coordinate grid.
 * The image and user taps send a tracking event first.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.detail.DetailCoordiFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

/**
 * PickUp
 */
public class RecommendPickUpCell {


    private TextView subTitle;
    private ImageView pickupImage;
    private ImageView userIcon;
    private TextView userName;
    private TextView userInfoText;
    private TextView coordinateCount;
    private TextView goodCount;
    private TextView seeCoordinate;

    /**
     * The main title is fixed text, set once here because no bind changes it.
     */
    private RecommendPickUpCell(View convertView) {
        ((TextView) convertView.findViewById(R.id.main_title)).setText("PickUp");
        this.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        this.pickupImage = (ImageView) convertView.findViewById(R.id.feed_pickup_image);
        this.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        this.userName = (TextView) convertView.findViewById(R.id.user_name);
        this.userInfoText = (TextView) convertView.findViewById(R.id.user_info);
        this.coordinateCount = (TextView) convertView.findViewById(R.id.coordinate_count);
        this.goodCount = (TextView) convertView.findViewById(R.id.good_count);
        this.seeCoordinate = (TextView) convertView.findViewById(R.id.see_coordinate);
    }

    /**
     * PickUpViewを取得する
     */
    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView){
        RecommendPickUpCell cell;
        if(convertView == null){
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_pickup, null);
            cell = new RecommendPickUpCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendPickUpCell)convertView.getTag();
        }

        cell.setRecommendPickUpData(fragment, recommend);

        return convertView;
    }

    /**
     * fragmentを引数に受け取り、pickUpカードの表示内容をセットする
     */
    private void setRecommendPickUpData(final BaseFragment fragment, final Recommend recommend) {

        // Only a missing coordinate stops the bind, but recommend.user, its user and its count are
        // also read below, so they must be present too.
        if(recommend == null || recommend.coordinate == null) return;

        final Coordinate pickUpCoordi = recommend.coordinate;
        final UserInfo userInfo = recommend.user;

        String subText = recommend.subTitle != null ? recommend.subTitle: "";
        // Only for type 4 does the subtitle get an update-time suffix. createdTs is multiplied by
        // 1000L, which makes the product a long, so 1,500,000,000 becomes 1,500,000,000,000
        // without int overflow before DateUtils.getHour receives it.
        if(recommend.type == 4){
            subTitle.setText(subText + " " + fragment.getString(R.string.update_at_time, DateUtils.getHour(recommend.createdTs * 1000L)));
        } else {
            subTitle.setText(subText);
        }

        ImageLoader.loadImage(fragment.getActivity(), userIcon, userInfo.profile_thumbnail);

        userName.setText(userInfo.user.userName);
        // An empty height-and-gender text hides the line; otherwise the line is shown and set, so
        // a recycled view neither keeps old text nor stays hidden.
        if(userInfo.user.getHeightAndGenderText().isEmpty()) {
            this.userInfoText.setVisibility(View.GONE);
        } else {
            this.userInfoText.setVisibility(View.VISIBLE);
            this.userInfoText.setText(userInfo.user.getHeightAndGenderText());
        }
        // The coordi_number_label format receives the user's coordinate count.
        coordinateCount.setText(String.format(fragment.getString(R.string.coordi_number_label), userInfo.count.coordinate));
        // Formats with digit grouping and a minimum width of three. With a comma-grouping locale,
        // 1234 gives "1,234good" and 5 gives "  5good".
        goodCount.setText(String.format("%1$,3dgood", userInfo.count.good));

        // pickUpCoordiの画像をセット
        ImageLoader.loadImage(fragment.getActivity(), pickupImage, pickUpCoordi.thumbnail.middle.url);
        Dimmer.setDimmer(pickupImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(fragment.getActivity(), "RECOMMEND_PICKUP_IMAGE_TAP", recommend.trackingCode);
                fragment.getFragmentStack().push(DetailCoordiFragment.newInstance(pickUpCoordi));
            }
        });

        // One listener is shared by four views, so every user-related tap sends the same event and
        // opens the same profile.
        View.OnClickListener userInfoOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAHelper.sendEvent(fragment.getActivity(), "RECOMMEND_PICKUP_USER_TAP", recommend.trackingCode);
                fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(userInfo));
            }
        };

        Dimmer.setDimmer(userIcon, userInfoOnclickListener);
        userName.setOnClickListener(userInfoOnclickListener);
        userInfoText.setOnClickListener(userInfoOnclickListener);
        goodCount.setOnClickListener(userInfoOnclickListener);

        // コーディを見る押下
        seeCoordinate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Unlike the other taps here, this one sends no tracking event before pushing the
                // profile on its coordinate grid.
                fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.COORDINATE, userInfo));
            }
        });
    }
}
