/*
 * Sectioned list backed by the /list/my-good endpoint. When the list has nothing to show, its
 * empty view is an image button. Tapping the button sends an analytics event and pushes the
 * coordinate tab fragment opened on the popular grid onto the fragment stack, so the user is sent
 * somewhere to find coordinates.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.View;
import android.widget.ImageButton;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.home.CoordiSlidingTabFragment;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.Dimmer;

public class GoodCoordinateFragment extends SectionedListViewFragment {

    @Override
    protected String getUrl() {
        return "/list/my-good";
    }

    @Override
    protected View getEmptyView() {
        ImageButton button = (ImageButton) getActivity().getLayoutInflater().inflate(R
                .layout.backup_image_button, null);
        button.setImageResource(R.drawable.sign_0goodsent);
        // The dimmer wraps the click handler, so the press gets visual feedback before the
        // navigation runs.
        Dimmer.setDimmer(button,
                new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        GAHelper.sendScreenNameAndEvent(GoodCoordinateFragment.this, "Suggest Good");
                        getFragmentStack().push(CoordiSlidingTabFragment.newInstance(CoordiSlidingTabFragment
                                .CurrentGrid.POPULAR));
                    }
                });
        return button;
    }
}
