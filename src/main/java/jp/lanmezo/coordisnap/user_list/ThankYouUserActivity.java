/*
 * Lists the users who sent thanks to the logged-in user, reusing the shared count list screen with
 * its own title, list type and API call, and with no thank-you header row.
 */
package jp.lanmezo.coordisnap.user_list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;

@SuppressLint("ValidFragment")
public class ThankYouUserActivity extends AbstractUserCountListActivity {

  public static void startActivity(Activity activity) {
    Intent intent = new Intent(activity, ThankYouUserActivity.class);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    toolbar.setTitle(getString(R.string.user_view_thankyou));
  }

  @Override
  void fetchApi(int offset, ApiCallback callback) {
    CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    // This needs a logged-in user with user info, since the user id is read without a null check.
    // An offset of 0 is sent as null, so the first page request leaves it out.
    api.thankYouList(0 < offset ? offset : null, LoginUser.getUserInfo().user.userId, callback);
  }

  @Override
  protected AbstractUserCountListActivity.ListType getListType() {
    return ListType.THANK_YOU_USER;
  }

  @Override
  protected View getThankYouRow() {
    return null;
  }

}
