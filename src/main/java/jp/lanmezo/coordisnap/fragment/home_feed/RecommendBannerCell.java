/*
 * Shows a recommendation banner image in a feed card. Tapping it reports the tap with the
 * recommendation's tracking code and pushes a web view of the banner's link onto the fragment's
 * stack, titled with the recommendation title.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendBannerCell {

    private ImageView imageView;

    private RecommendBannerCell(View convertView) {
        this.imageView = (ImageView) convertView.findViewById(R.id.feed_banner);
    }

    /**
     * The holder is stored in the view's tag, so a recycled convertView must come from this
     * method.
     */
    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView) {
        RecommendBannerCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_banner, null);
            cell = new RecommendBannerCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendBannerCell) convertView.getTag();
        }

        cell.setData(fragment, recommend);
        return convertView;
    }

    private void setData(final BaseFragment fragment, final Recommend recommend) {
        // recommend and recommend.banner must be non-null here.
        ImageLoader.loadImage(fragment.getActivity(), this.imageView, recommend.banner.image);
        Dimmer.setDimmer(this.imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is reported before the web view is pushed.
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                fragment.getFragmentStack().push(WebViewFragment.newInstance(recommend.banner.url, recommend.title));
            }
        });
    }

}
