/*
 * Handles a tap on a coordinate image in a feed card by sending a GAHelper event, then pushing a
 * DetailCoordiFragment for that coordinate onto the fragment's stack.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.View;

import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.detail.DetailCoordiFragment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.util.GAHelper;

public class CoordinateImageOnClickListener implements View.OnClickListener {

    private final BaseFragment fragment;
    private Coordinate coordinate;
    private int position;
    private String trackingCode;

    public CoordinateImageOnClickListener(BaseFragment fragment, Coordinate coordinate, int position, String trackingCode) {
        this.fragment = fragment;
        this.coordinate = coordinate;
        this.position = position;
        this.trackingCode = trackingCode;
    }

    /**
     * The row position is built into the event name, so position 3 sends "RECOMMEND_IMAGE_TAP_3"
     * with the tracking code; the coordinate, position and code are fixed when the listener is
     * built.
     */
    @Override
    public void onClick(View v) {
        // GA
        GAHelper.sendEvent(fragment.getActivity(),
                "RECOMMEND_IMAGE_TAP_" + position,
                trackingCode);
        // Detailへ遷移
        fragment.getFragmentStack().push(DetailCoordiFragment.newInstance(coordinate));
    }
}
