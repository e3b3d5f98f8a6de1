/*
 * Handles a tap on a recommended coordinate's image. It first records an analytics event, then
 * opens the detail screen for that coordinate through the host fragment's activity.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.view.View;

import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.util.GAHelper;

public class CoordinateImageOnClickListener implements View.OnClickListener {

    private final Fragment fragment;
    private final Coordinate coordinate;
    private final int position;
    private final String trackingCode;

    public CoordinateImageOnClickListener(final Fragment fragment, final Coordinate coordinate, final int position, final String trackingCode) {
        this.fragment = fragment;
        this.coordinate = coordinate;
        this.position = position;
        this.trackingCode = trackingCode;
    }

    @Override
    public void onClick(View v) {
        // The list position is appended to the action name, so position 3 sends
        // RECOMMEND_IMAGE_TAP_3 and each slot is counted as its own event, labelled with the
        // tracking code.
        GAHelper.sendEvent("RECOMMEND_IMAGE_TAP_" + String.valueOf(position), trackingCode);
        CoordinateDetailActivity.startActivity(fragment.getActivity(), coordinate.coordinateId);
    }
}
