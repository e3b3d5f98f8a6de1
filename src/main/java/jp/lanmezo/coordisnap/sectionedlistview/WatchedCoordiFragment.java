/*
 * Shared base for feeds of followed content: subclasses pick the path, and an empty list shows an
 * image button whose tap sends an analytics event and opens the users list.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.View;
import android.widget.ImageButton;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.UsersListSlidingFragment;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.Dimmer;

public abstract class WatchedCoordiFragment extends SectionedListViewFragment {
	@Override
	protected View getEmptyView() {
		// Needs the fragment attached, since the inflater comes from getActivity.
		final ImageButton button = (ImageButton) getActivity().getLayoutInflater().inflate(R.layout.backup_image_button, null);
		button.setImageResource(R.drawable.sign_0watchsent);
		Dimmer.setDimmer(button, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				GAHelper.sendScreenNameAndEvent(WatchedCoordiFragment.this, "Suggest Watch");
				getFragmentStack().push(UsersListSlidingFragment.newInstance());
			}
		});
		return button;
	}
}
