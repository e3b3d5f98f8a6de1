/*
 * Lists the users who gave a good to one coordinate and, when that coordinate belongs to the
 * logged-in user, adds a header row whose button thanks them all in one request. The coordinate
 * travels as JSON in the launching intent and is decoded in onCreate before the base class runs,
 * because fetchApi, getThankYouRow and the click handler all read it. The button is unclickable
 * while the request is in flight. Success hides it and reloads the list, and failure makes it
 * clickable again.
 */
package jp.lanmezo.coordisnap.user_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoodUserActivity extends AbstractUserCountListActivity {

  public static final String COORDINATE = "COORDINATE";

  /**
   * Serializes the coordinate with GsonUtil under the COORDINATE key, and onCreate reverses this,
   * so both sides must use the same key and type.
   */
  public static void startActivity(Activity activity, Coordinate coordinate) {
    Bundle bundle = new Bundle();
    bundle.putString(COORDINATE, GsonUtil.toJSON(coordinate));
    Intent intent = new Intent(activity, GoodUserActivity.class);
    intent.putExtras(bundle);
    activity.startActivity(intent);
  }

  private Coordinate coordinate;
  private Button thankYouButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (coordinate == null) {
      coordinate = GsonUtil.fromJSON(getIntent().getStringExtra(COORDINATE), Coordinate.class);
    }
    super.onCreate(savedInstanceState);
    toolbar.setTitle(getString(R.string.user_count_view_good));
  }

  @Override
  void fetchApi(int offset, ApiCallback callback) {
    CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
    // An offset of 0 is sent as null, so the first page request leaves it out, while an offset of
    // 20 is sent as 20.
    api.picGoodUsersList(0 < offset ? Integer.valueOf(offset) : null, coordinate.coordinateId, callback);
  }

  @Override
  protected AbstractUserCountListActivity.ListType getListType() {
    return ListType.GOOD_USER_LIST;
  }

  @Override
  protected View getThankYouRow() {
    if (isMyCode()) {
      // Stores the row in the inherited headerView field as well as returning it.
      headerView = LayoutInflater.from(this).inflate(R.layout.thank_you_row, null);
      thankYouButton = (Button) headerView.findViewById(R.id.thankYouAll);
      thankYouButton.setOnClickListener(new SendAllButtonOnClickListener());
      // The coordinate's own thankYouButton flag decides whether the button starts enabled.
      thankYouButton.setEnabled(coordinate.thankYouButton);
      return headerView;
    }

    // Any viewer other than the owner gets no header row.
    return null;
  }

  /**
   * True only when someone is logged in, their user info is present, and their user id equals the
   * id of the coordinate's owner.
   */
  private boolean isMyCode() {
    if (LoginUser.isLoggedIn()) {
      UserInfo userInfo = LoginUser.getUserInfo();
      if (userInfo != null) {
        if (coordinate.user.userId == userInfo.user.userId) {
          return true;
        }
      }
    }
    return false;
  }

  private class SendAllButtonOnClickListener implements android.view.View.OnClickListener {

    @Override
    public void onClick(View v) {
      GAHelper.sendScreenNameAndEvent(GoodUserActivity.this, "Thankyou all");

      // Making the button unclickable before sending stops repeated taps from sending a second
      // thank-you request.
      thankYouButton.setClickable(false);
      CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
      api.thankYouSendAll(coordinate.coordinateId, new ApiCallback<JustMessage>() {
        @Override
        public void success(JustMessage success, Response response) {
          thankYouButton.setVisibility(View.GONE);
          refresh();
          Toast.makeText(Application.getContext(), GoodUserActivity.this.getText(R.string.thank_you_all_done),
                  Toast.LENGTH_SHORT).show();
        }

        @Override
        public void failure(RetrofitError error) {
          thankYouButton.setClickable(true);
        }
      });
    }
  }

}
