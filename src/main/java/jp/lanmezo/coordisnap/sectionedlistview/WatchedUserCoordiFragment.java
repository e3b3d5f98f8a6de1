/*
 * Points the shared watched feed at the user follower path.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

public class WatchedUserCoordiFragment extends WatchedCoordiFragment {
	@Override
	protected String getUrl() {
		return "/list/follower/user";
	}
}
