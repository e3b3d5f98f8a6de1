/*
 * Pager adapter for a fixed set of introduction pages. Each page is inflated from one layout and
 * filled with an image, a title and a body taken from three parallel arrays at the page's
 * position. The page count comes from IMAGE, so TITLE and BODY must have at least as many entries.
 * Views are added to and removed from the pager container here, and each page object is the view
 * itself.
 */
package jp.lanmezo.coordisnap.tutorial;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;

public class IntroductionPageAdapter extends PagerAdapter {

    /**
     * IMAGE, TITLE and BODY are parallel arrays: index n gives the image, title and body of page
     * n.
     */
    private static final Integer[] IMAGE = {
        R.drawable.introduction_1,
        R.drawable.introduction_2,
        R.drawable.introduction_3,
        R.drawable.introduction_4,
    };

    private static final Integer[] TITLE = {
        R.string.introduction_title1,
        R.string.introduction_title2,
        R.string.introduction_title3,
        R.string.introduction_title4,
    };

    private static final Integer[] BODY = {
        R.string.introduction_body1,
        R.string.introduction_body2,
        R.string.introduction_body3,
        R.string.introduction_body4,
    };

    private LayoutInflater mInflater = null;
    private Context mContext;

    public IntroductionPageAdapter(final Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // Inflated without a parent; the pager's PagerAdapter contract requires instantiateItem to
        // add the view to the container itself, done below.
        FrameLayout view = (FrameLayout) mInflater.inflate(R.layout.introduction_page, null);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageResource(IMAGE[position]);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mContext.getString(TITLE[position]));

        TextView body = (TextView) view.findViewById(R.id.body);
        body.setText(mContext.getString(BODY[position]));

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Undoes the addView from instantiateItem, so the pager keeps only the pages it currently
        // holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGE.length;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the page view as its key, so an identity comparison is enough.
        return view == object;
    }

}
