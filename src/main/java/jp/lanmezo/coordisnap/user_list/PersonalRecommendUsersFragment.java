/*
 * Gives the shared pickup list fragment the recommend-users-from-recent-follow path and the
 * RecommendUserList analytics event.
 */
package jp.lanmezo.coordisnap.user_list;

/**
 * 最近のフォローに基づく「おすすめユーザ」.
 */
public final class PersonalRecommendUsersFragment extends AbstractPickupUsersListFragment {

  @Override
  protected String getPath() {
    return "recommend-users-from-recent-follow";
  }

  @Override
  protected String getGAEvent() {
    return "RecommendUserList";
  }

}
