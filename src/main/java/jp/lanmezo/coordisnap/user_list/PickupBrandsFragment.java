/*
 * Gives the shared pickup list fragment the brand-list path and the BrandUserList analytics event.
 */
package jp.lanmezo.coordisnap.user_list;

/**
 * 「ピックアップブランド」.
 */
public final class PickupBrandsFragment extends AbstractPickupUsersListFragment {

  @Override
  protected String getPath() {
    return "brand-list";
  }

  @Override
  protected String getGAEvent() {
    return "BrandUserList";
  }

}
