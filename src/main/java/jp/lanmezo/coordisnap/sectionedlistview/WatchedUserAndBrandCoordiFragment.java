/*
 * Points the shared watched feed at the follower list path.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

public class WatchedUserAndBrandCoordiFragment extends WatchedCoordiFragment {
	@Override
	protected String getUrl() {
		return "/list/follower";
	}
}
