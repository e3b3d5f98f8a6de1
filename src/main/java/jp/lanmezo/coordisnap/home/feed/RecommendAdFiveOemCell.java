/*
 * Builds a FIVE movie ad inside a feed card and reports each ad event to analytics. getViewHolder
 * inflates the card, and setData creates an OemFiveAdW320H180 sized to the fragment's width,
 * attaches a listener, calls loadAd and then reads the state at once to either hide the row or put
 * the ad view in place of the card's content. The fields five and boundAd are shared between
 * setData and the listener callbacks. On an error or close callback the row is removed from the
 * adapter, but only while the holder still shows the ad that the callback belongs to.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.oemad.OemFiveAdInterface;
import com.elvovia.oemad.OemFiveAdListener;
import com.elvovia.oemad.OemFiveAdW320H180;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.GAHelper;

/**
 * Card holder for a FIVE movie ad. The ad view is built once per bound ad and replaces the card's
 * whole content.
 */
public class RecommendAdFiveOemCell extends RecyclerView.ViewHolder {
    /**
     * The ad view shown in this card. It is null until the first bind with a FIVE movie ad.
     */
    private OemFiveAdW320H180 five;
    /**
     * Compared by reference, not with equals. setData uses it to decide whether to rebuild, and
     * the callbacks use it to ignore events from a view built for an earlier ad.
     */
    private AdDetail boundAd;

    /**
     * Every event in this class uses this category, and all listener events also share GA_ACTION,
     * with the event name as the label.
     */
    private static final String GA_CATEGORY = "FIVE_MOVIE_AD";
    private static final String GA_ACTION = "FiveAdListener";

    public RecommendAdFiveOemCell(View itemView) {
        super(itemView);
    }

    /**
     * Inflates feed_card_movie_ad with attachToRoot false, so the RecyclerView can attach the view
     * itself. The fragment must be attached to an activity.
     */
    public static RecommendAdFiveOemCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        LayoutInflater inflater =  LayoutInflater.from(fragment.getActivity());
        View convertView = inflater.inflate(R.layout.feed_card_movie_ad, viewGroup,false);
        RecommendAdFiveOemCell vholder = new RecommendAdFiveOemCell(convertView);
        return vholder;
    }

    /**
     * Binding a Recommend whose ad is null or not a FIVE movie ad changes nothing, so a recycled
     * holder keeps the view and visibility it had before.
     */
    public void setData(final Fragment fragment, final Recommend recommend, final HomeFeedFragment.MyAdapter adapter,
                        final int position) {
        if (recommend.ad != null && recommend.ad.isFiveOemMovieAd()) {
            final AdDetail ad = recommend.ad;
            // The ad is built when this holder is bound to a different ad. Rebinding the same ad
            // does nothing. The width comes from the
            // fragment's root view, which must exist and is 0 before layout.
            if (five == null || boundAd != ad) {
                boundAd = ad;
                // FIVE広告View構築
                five = new OemFiveAdW320H180(fragment.getActivity(), ad.fiveSlotId, fragment.getView().getWidth());
                // Each listener captures its own final ad, so "boundAd == ad" is true only for
                // callbacks from the most recently built view.
                five.setListener(new OemFiveAdListener() {

                    @Override
                    public void onOemFiveAdLoad(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdLoad");
                    }

                    @Override
                    public void onOemFiveAdError(OemFiveAdInterface fiveAd, ErrorCode errorcode) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdError - " + errorcode.toString());
                        // The position is read at callback time, and only while this holder still
                        // shows this ad.
                        if (boundAd == ad && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // The position is read again on this line, not reused from the check
                            // above.
                            adapter.removeAt(getAdapterPosition());
                        }
                    }

                    @Override
                    public void onOemFiveAdClick(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdClick");
                    }

                    @Override
                    public void onOemFiveAdClose(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdClose");
                        // Closing removes the row the same way an error does.
                        if (boundAd == ad && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            adapter.removeAt(getAdapterPosition());
                        }
                    }

                    @Override
                    public void onOemFiveAdStart(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdStart");
                    }

                    @Override
                    public void onOemFiveAdPause(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdPause");
                    }

                    @Override
                    public void onOemFiveAdResume(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdResume");
                    }

                    @Override
                    public void onOemFiveAdViewThrough(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdViewThrough");
                    }

                    @Override
                    public void onOemFiveAdReplay(OemFiveAdInterface fiveAd) {
                        GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdReplay");
                    }
                });
                // The state is read right after loadAd, so the switch below only sees the state at
                // that moment; later changes arrive through the listener.
                five.loadAd();
                GAHelper.sendEvent(GA_CATEGORY, "getStateAfterLoadAd", five.getState().toString());

                // For example, if the state after loadAd is ERROR, the row is hidden at once and
                // no ad view is added. Any other state shows the row and puts the ad view in it.
                switch (five.getState()) {
                    case ERROR:
                    case CLOSED:
                        // The row is hidden but stays in the adapter.
                        itemView.setVisibility(View.GONE);
                        break;
                    default:
                        // Viewを更新
                        itemView.setVisibility(View.VISIBLE);
                        // A view can have only one parent, and addView throws
                        // IllegalStateException if it still has one, so the ad view is detached
                        // first.
                        ViewGroup parentView = (ViewGroup) five.getParent();
                        if (parentView != null) {
                            parentView.removeView(five);
                        }
                        ((ViewGroup) itemView).removeAllViewsInLayout();
                        ((ViewGroup) itemView).addView(five);
                }
            }
        }
    }

}
