/*
 * Builds and fills a home-feed card that shows a brand user with up to three of that user's
 * coordinate thumbnails. getView either inflates the card layout and makes a holder that caches
 * its child views in the view's tag, or takes the holder back from a recycled view's tag. In both
 * cases it then calls setData to bind one Recommend. Taps on the user block and on the
 * see-coordinate text send a tracking event with the recommend's tracking code and push a profile
 * fragment onto the fragment stack. Image taps go to CoordinateImageOnClickListener.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

/**
 * ブランドコーディネート
 */
public class RecommendBrandCoordiCell{

    /**
     * Number of thumbnail slots in the layout. The constructor looks up exactly this many views
     * and setData loops over exactly this many, so the layout needs ids cell_0 up to
     * cell_(CELL_MAX-1).
     */
    public static final int CELL_MAX = 3;

    View header;
    TextView mainTitle;
    TextView subTitle;
    LinearLayout userLayout;
    ImageView userIcon;
    TextView userName;
    TextView seeCoordinateText;


    /**
     * Thumbnail views in slot order: index i holds the view with id cell_i. The constructor fills
     * it once and its size never changes afterwards.
     */
    List<ImageView> images = new ArrayList<ImageView>();

    /**
     * Caches the card's child views. The user icon and name are searched inside the user_info
     * layout, not across the whole card.
     */
    private RecommendBrandCoordiCell(View convertView, Activity activity) {
        this.header = convertView.findViewById(R.id.header);

        this.mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        this.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        this.userLayout = (LinearLayout)convertView.findViewById(R.id.user_info);
        this.userIcon = (ImageView)userLayout.findViewById(R.id.icon);
        this.userName = (TextView)userLayout.findViewById(R.id.name);
        this.seeCoordinateText = (TextView)convertView.findViewById(R.id.see_coordinate);


        Resources resources = activity.getResources();
        String pkgName = activity.getPackageName();

        // Ids are resolved by name at runtime, so with CELL_MAX 3 this looks up cell_0, cell_1 and
        // cell_2.
        for(int i = 0 ; i <  CELL_MAX ; i++){
            images.add((ImageView) convertView.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName)));
        }
        convertView.setTag(this);
    }

    /**
     * ブランドコーディネートViewを取得する
     */
    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView){
        RecommendBrandCoordiCell cell;

        // A null convertView means there is no view to recycle, so a new layout and holder are
        // made. Otherwise the holder stored in the tag is reused and only the data is bound again.
        if(convertView == null){
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_brand_coordinates, null);
            cell = new RecommendBrandCoordiCell(convertView, fragment.getActivity());
            convertView.setTag(cell);
        } else {
            cell = (RecommendBrandCoordiCell)convertView.getTag();
        }

        cell.setData(fragment, recommend);

        return convertView;
    }

    /**
     * ブランドコーディネートの表示内容をセットする
     */
    private void setData(final BaseFragment fragment, final Recommend recommend){
        // Returns without touching the views when any required part is missing, so a recycled view
        // then keeps whatever it showed last.
        if(recommend == null || recommend.user == null || recommend.coordinates == null) return;

        // recommend.user is a UserInfo wrapper whose user field supplies the name and thumbnail
        // shown here. The wrapper itself is what the profile fragments receive.
        final User brandUser = recommend.user.user;

        mainTitle.setText(recommend.title);
        // A null subtitle clears the text, so a reused view does not keep its earlier subtitle.
        if(recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        userName.setText(brandUser.userName);
        ImageLoader.loadImage(fragment.getActivity(), userIcon, brandUser.large_thumbnail);

        // Listeners are replaced on every bind so that they capture this recommend, not the one a
        // recycled view showed before.
        userLayout.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                GAHelper.sendEvent(fragment.getActivity(), "RECOMMEND_BRAND_INFO_TAP", recommend.trackingCode);
                fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(recommend.user));
            }
        });

        seeCoordinateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                GAHelper.sendEvent(fragment.getActivity(), "RECOMMEND_BRAND_COORDI_MORE_TAP", recommend.trackingCode);
                // Opens the same profile as the user block, but on the COORDINATE grid.
                fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.COORDINATE, recommend.user));
            }
        });

        // Slots beyond the list size are hidden. With two coordinates, cell_0 and cell_1 are shown
        // and cell_2 is set to GONE; with more than three, only the first three appear.
        for(int i = 0 ; i < CELL_MAX ; i++){
            ImageView image = images.get(i);
            if(i < recommend.coordinates.size()){
                Coordinate coordinate = recommend.coordinates.get(i);
                // Writes the brand user into each shown coordinate, which changes the objects
                // inside recommend.coordinates, so whatever the image listener opens carries that
                // user.
                coordinate.user = brandUser;
                image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(fragment.getActivity(), image, coordinate.thumbnail.middle.url);

                // The listener receives the slot index and the tracking code along with the
                // coordinate.
                Dimmer.setDimmer(image,
                        new CoordinateImageOnClickListener(fragment, coordinate, i, recommend.trackingCode)
                );
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }
}
