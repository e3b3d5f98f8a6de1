/*
 * Gives the shared pickup list fragment the pickup-list path and the HomeFeedPickupUserList
 * analytics event for the home feed.
 */
package jp.lanmezo.coordisnap.user_list;

/**
 * ホーム(ホームフィード画面)に表示される「ピックアップユーザ」.
 */
public final class HomeFeedPickupUsersFragment extends AbstractPickupUsersListFragment {

  @Override
  protected String getPath() {
    return "pickup-list";
  }

  @Override
  protected String getGAEvent() {
    return "HomeFeedPickupUserList";
  }

}
