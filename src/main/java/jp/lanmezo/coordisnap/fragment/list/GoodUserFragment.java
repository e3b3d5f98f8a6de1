/*
 * Lists the users who gave Good to one coordinate. When the logged-in user owns that coordinate,
 * it adds a header row from which thanks can be sent to all of them at once. newInstance keeps the
 * coordinate in a field and as JSON in the arguments, and onCreateContentView restores it from
 * there when the field is empty after re-creation. Clicking the header's button posts a send-all
 * request: success hides the button, refreshes the list and shows a toast, while failure makes the
 * button clickable again.
 */
package jp.lanmezo.coordisnap.fragment.list;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APIClient;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

/**
 * GoodをしてくれたユーザーのリストUI.
 *
 */
@SuppressLint("ValidFragment")
public class GoodUserFragment extends UserCountListFragment {
    public static final String COORDINATE = "COORDINATE";

    private Button thankYouButton;

    /**
     * わたしにGoodをしてくれたユーザーリストへの遷移.
     * @return このフラグメント
     */
    public static Fragment newInstance(Coordinate coordinate) {
        GoodUserFragment fragment = new GoodUserFragment();
        fragment.coordinate = coordinate;

        Bundle args = new Bundle();
        args.putString(COORDINATE, GsonUtil.toJSON(coordinate));

        fragment.setArguments(args);
        return fragment;
    }

    private Coordinate coordinate;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (coordinate == null) {
            coordinate = GsonUtil.fromJSON(getArguments().getString(COORDINATE), Coordinate.class);
        }
        return super.onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrl() {
        // Reads coordinate, which is null until newInstance sets it or onCreateContentView
        // restores it.
        return "/pic/good-users-list/" + coordinate.coordinateId;
    }

    @Override
    protected ListType getListType() {
        return ListType.GOOD_USER_LIST;
    }

    @Override
    protected View getThankYouRow() {
    	View row = null;
    	// 自分のリストだけ「ありがとう」を送れるUIを表示する
    	if (isMyCode() ) {
    		LayoutInflater inflater = LayoutInflater.from(getActivity());
    		// The inflated row is stored in headerView as well as being returned.
    		headerView = (LinearLayout) inflater.inflate(R.layout.thank_you_row, null);
    		// The button only gets its listener and is only made visible when the coordinate's
    		// thankYouButton flag is set.
    		if (isThankYouButtonDisp()) {
    			thankYouButton = (Button) headerView.findViewById(R.id.thankYouAll);
    			thankYouButton.setOnClickListener(new SendAllButtonOnClickListener());
    			thankYouButton.setVisibility(View.VISIBLE);
    			
    		}
    		row = headerView;
    	}
        return row;
    }

	private boolean isThankYouButtonDisp() {
		return coordinate.thankYouButton;
	}

	private boolean isMyCode() {
		if (LoginUser.isLoggedIn()) {
			UserInfo loginUserInfo = LoginUser.getUserInfo();
			if (loginUserInfo != null) {
				// Ownership is decided by comparing the coordinate's user id with the logged-in
				// user's id; not being logged in, or having no user info, counts as not owning it.
				if (coordinate.user.userId == loginUserInfo.user.userId) {
					return true;
				}
			}
		}
		return false;
	}

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.setTitle(this, getString(R.string.user_count_view_good));
    }

	private class SendAllButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			GAHelper.sendScreenNameAndEvent(GoodUserFragment.this, "Thankyou all");
			// Clicks are disabled while the request is in flight so the send is not posted twice;
			// onFailure re-enables them.
			thankYouButton.setClickable(false);
            new ThankYouApi().post("/thank-you/send-all/" + coordinate.coordinateId, new RequestParams());
		}

		class ThankYouApi extends APIClient {
			@Override
			protected void onSuccess(String content) {
				// The button is hidden rather than re-enabled, so thanks cannot be sent again from
				// this row.
				thankYouButton.setVisibility(View.GONE);
	            refresh();
				Toast.makeText(getActivity(), getText(R.string.thank_you_all_done), Toast.LENGTH_SHORT).show();
			}
			@Override
			protected void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				thankYouButton.setClickable(true);
			}
		}

	}
}
