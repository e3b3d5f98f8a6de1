/*
 * Gives the shared pickup list fragment the popular-list path and the PopularUserList analytics
 * event.
 */
package jp.lanmezo.coordisnap.user_list;

/**
 * 「人気のユーザ」.
 */
public final class PopularUsersFragment extends AbstractPickupUsersListFragment {

  @Override
  protected String getPath() {
    return "popular-list";
  }

  @Override
  protected String getGAEvent() {
    return "PopularUserList";
  }

}
