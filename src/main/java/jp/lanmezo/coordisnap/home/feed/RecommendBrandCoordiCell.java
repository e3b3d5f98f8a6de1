/*
 * Binds a recommended brand to a feed card: the title and subtitle, the brand user's name and
 * icon, and up to three coordinate thumbnails. getViewHolder inflates the card layout and builds
 * the holder, which looks up its views once. setData then fills those views from a Recommend and
 * wires taps that send a GA event and open the brand's user screen. The thumbnail slots are found
 * by composed resource names, so the layout must define one slot for each index below CELL_MAX.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendBrandCoordiCell extends RecyclerView.ViewHolder {
    /**
     * Number of thumbnail slots. setData shows a slot only when a coordinate exists at that index,
     * so with 2 coordinates slots 0 and 1 are shown and slot 2 is hidden.
     */
    public static final int CELL_MAX = 3;
    final List<ImageView> images = new ArrayList<>();
    final View header;
    final TextView mainTitle;
    final TextView subTitle;
    final LinearLayout userLayout;
    final ImageView userIcon;
    final TextView userName;
    final Button seeCoordinateButton;

    private RecommendBrandCoordiCell(View rootView, final Activity activity) {
        super(rootView);
        header = rootView.findViewById(R.id.header);
        mainTitle = (TextView) rootView.findViewById(R.id.main_title);
        subTitle = (TextView) rootView.findViewById(R.id.sub_title);
        userLayout = (LinearLayout) rootView.findViewById(R.id.user_info);
        userIcon = (ImageView) userLayout.findViewById(R.id.icon);
        userName = (TextView) userLayout.findViewById(R.id.name);
        seeCoordinateButton = (Button) rootView.findViewById(R.id.see_coordinate);

        final Resources resources = activity.getResources();
        final String pkgName = activity.getPackageName();
        // Ids are resolved by name at runtime, cell_0 through cell_2, so images holds the slots in
        // index order, matching the coordinate indices used in setData.
        for (int i = 0; i < CELL_MAX; i++) {
            images.add(
                    (ImageView) rootView.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName))
            );
        }
        // Stores the holder on its root view so code that holds only the view can get the holder
        // back.
        rootView.setTag(this);
    }

    public static RecommendBrandCoordiCell getViewHolder(Fragment fragment, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.feed_card_brand_coordinates, parent, false);
        return new RecommendBrandCoordiCell(view, activity);
    }

    public void setData(final Fragment fragment, final Recommend recommend) {
        // Binding is skipped entirely when the recommend, its user wrapper or its coordinate list
        // is null, so a recycled holder keeps whatever it showed before.
        if (recommend == null) return;
        if (recommend.user == null) return;
        if (recommend.coordinates == null) return;
        // recommend.user is a wrapper: its inner User supplies the name and thumbnail, while the
        // wrapper itself is what the tap handlers pass to UserActivity.
        final User brandUser = recommend.user.user;
        mainTitle.setText(recommend.title);
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            // A null subtitle clears the text so a recycled card does not keep an earlier
            // subtitle.
            subTitle.setText("");
        }
        userName.setText(brandUser.userName);
        ImageLoader.loadImage(fragment.getActivity(), userIcon, brandUser.large_thumbnail);
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("RECOMMEND_BRAND_INFO_TAP", recommend.trackingCode);
                UserActivity.startActivity(fragment.getActivity(), recommend.user);
            }
        });
        seeCoordinateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("RECOMMEND_BRAND_COORDI_MORE_TAP", recommend.trackingCode);
                UserActivity.startActivity(fragment.getActivity(), recommend.user);
            }
        });

        for (int i = 0; i < CELL_MAX; i++) {
            ImageView image = images.get(i);
            if (i < recommend.coordinates.size()) {
                final Coordinate coordinate = recommend.coordinates.get(i);
                // Each shown coordinate gets its user field set to the brand user, which changes
                // the recommend's own Coordinate objects.
                coordinate.user = brandUser;
                image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(fragment.getActivity(), image, coordinate.thumbnail.middle.url);
                // Dimmer attaches the tap handling; the listener receives the coordinate, its slot
                // index and the recommend's tracking code.
                Dimmer.setDimmer(image, new CoordinateImageOnClickListener(fragment, coordinate, i, recommend.trackingCode));
            } else {
                // Slots past the end of the coordinate list are hidden, so a recycled holder does
                // not show images from an earlier card.
                image.setVisibility(View.GONE);
            }
        }
    }
}
