/*
 * Loads a paged user list from a server path each subclass supplies, starting the first load once
 * the list view exists. fetch clears mBusy before requesting, and the inherited MyAPIClient sets
 * it again when the response or the failure arrives.
 */
package jp.lanmezo.coordisnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;

public abstract class AbstractPickupUsersListFragment extends
		AbstractUsersListFragment {

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateContentView(inflater, container,
				savedInstanceState);

		fetch(true);

		return view;
	}

	@Override
	protected void fetch(boolean clearList) {

		if (!mBusy)
			return;

		visibleFooter();
		mBusy = false;

		RequestParams params = null;

		// The first page goes out with no parameters; later pages send the offset the previous
		// response returned.
		if (offset > 0) {
			params = new RequestParams("offset", offset);
		}

		(new MyAPIClient(clearList)).get(getUrl(), params,
				UserAndCoordinatesWithOffset.class);
	}

	protected abstract String getUrl();

	@Override
	protected ListView getListView(LayoutInflater inflater) {

		return (ListView) inflater.inflate(R.layout.users, null);
	}

	@Override
	protected void OnEmpty() {

	}

	@Override
	protected void OnExist() {

	}
}
