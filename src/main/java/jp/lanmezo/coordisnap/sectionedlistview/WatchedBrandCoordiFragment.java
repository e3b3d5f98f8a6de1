/*
 * Feed of followed brands: it replaces the inherited empty view with one that uses a different
 * image, and a tap on it logs an analytics event and opens the brand pickup screen.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.View;
import android.widget.ImageButton;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.user_list.PickupBrandsFragment;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.Dimmer;

public class WatchedBrandCoordiFragment extends WatchedCoordiFragment {
	@Override
	protected String getUrl() {
		return "/list/follower/brand";
	}

	@Override
	protected View getEmptyView() {
		final ImageButton button = (ImageButton) getActivity().getLayoutInflater().inflate(R.layout.backup_image_button, null);
		button.setImageResource(R.drawable.sign_0watchbrand);
		Dimmer.setDimmer(button, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				GAHelper.sendScreenNameAndEvent(WatchedBrandCoordiFragment.this, "Suggest Brand");
				getFragmentStack().push(new PickupBrandsFragment());
			}
		});
		return button;
	}
}
