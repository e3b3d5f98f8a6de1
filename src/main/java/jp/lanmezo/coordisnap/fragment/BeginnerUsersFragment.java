/*
 * Lists beginner users from the beginner-list path, swapping the base row layout for one that
 * shows profile details, the first outfit image and a watch button. getView reuses recycled rows
 * through a ViewHolder stored as the row's tag, then fills every field from the item at that
 * position.
 */
package jp.lanmezo.coordisnap.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.WatchButton;

import org.apache.commons.lang3.StringUtils;

public final class BeginnerUsersFragment
		extends AbstractPickupUsersListFragment {

	@Override
	protected ArrayAdapter<UserViewCountAndCoordinates> getAdapter() {
		return new BeginnersListAdapter(getActivity(), userlist);
	}

	@Override
	protected String getUrl() {
		return "/user/beginner-list";
	}

	private class BeginnersListAdapter extends
			ArrayAdapter<UserViewCountAndCoordinates> {

		/**
		 * Caches a row's subviews so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView name;
			TextView gender;
			TextView height;
			TextView prefecture;
			TextView introduction;

			ImageView thumbnail;
			ImageView coordi;

			WatchButton watch;
		}

		public BeginnersListAdapter(Context context, ArrayList<UserViewCountAndCoordinates> usersList) {
			// The resource id 0 is unused because getView inflates its own layout.
			super(context, 0, usersList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View v;

			if (convertView == null) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.beginner_user_row, null);
				holder = createHolder(v);
			} else {
				v = convertView;
				// A recycled row already carries the holder set in createHolder.
				holder = (ViewHolder) v.getTag();
			}

			setDynamicData(position, holder);

			return v;
		}

		private ViewHolder createHolder(View v) {

			ViewHolder holder = new ViewHolder();

			holder.name = (TextView) v.findViewById(R.id.name);
			holder.introduction = (TextView) v.findViewById(R.id.introduction);

			holder.thumbnail = (ImageView) v.findViewById(R.id.icon);
			holder.coordi = (ImageView) v.findViewById(R.id.image);

			holder.gender = (TextView) v.findViewById(R.id.gender);
			holder.height = (TextView) v.findViewById(R.id.height);
			holder.prefecture = (TextView) v.findViewById(R.id.prefecture);

			holder.watch = (WatchButton) v.findViewById(R.id.watch);

			v.setTag(holder);

			return holder;
		}

		private void setDynamicData(int position, ViewHolder holder) {

			UserViewCountAndCoordinates users = getItem(position);

			holder.name.setText(users.user.userName);
			// Strips every line break, whether CRLF, LFCR, LF or CR, so a line, a CRLF and a
			// second line become the two lines joined together.
			holder.introduction.setText(
					users.user.introduction.replaceAll("\\r\\n|\\n\\r|\\n|\\r", ""));

			holder.gender.setText(users.user.getGender());
			// Gender, height and prefecture are hidden when empty so no blank label takes space;
			// each recycled row sets its visibility again.
			holder.gender.setVisibility(StringUtils.isNotEmpty(users.user.getGender()) ? View.VISIBLE
					: View.GONE);

			holder.height.setText(users.user.getHeight());
			holder.height.setVisibility(StringUtils.isNotEmpty(users.user.getHeight()) ? View.VISIBLE
					: View.GONE);

			holder.prefecture.setText(users.user.prefecture);
			holder.prefecture.setVisibility(StringUtils
					.isNotEmpty(users.user.prefecture) ? View.VISIBLE
					: View.GONE);

			// Uses the middle-size thumbnail of the first coordinate, or the placeholder image
			// when the user has none.
			if (users.coordinates.size() >= 1) {
				ImageLoader.loadImage(getContext(),
						holder.coordi,
						users.coordinates.get(0).thumbnail.middle.url);
			} else {
				holder.coordi.setImageResource(R.drawable.nophoto);
			}

			ImageLoader.loadImage(getContext(),
					holder.thumbnail,
					users.user.thumbnail);

			// Logged-out viewers see no watch button; otherwise the button is bound to this row's
			// user.
			if (!LoginUser.isLoggedIn()) {
				holder.watch.setVisibility(View.GONE);
			} else {
				holder.watch.setUser(users);
			}

		}
	}
}
