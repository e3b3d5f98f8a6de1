/*
 * Search-result grid that asks the API for age-based results and, when the list is empty, guides
 * the user to sign up or set a birthday. Signup is watched through a local broadcast receiver that
 * is registered when the button is pressed. Both a finished signup and a saved birthday lead to
 * restartActivity, which reopens the host activity only once the user is logged in and has a
 * birthday. Any old receiver is unregistered before each new registration, after a successful
 * broadcast, and on every resume.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;

public class SearchAgeCoordinateGridFragment extends SearchCoordinateGridFragment {

    /**
     * Request code passed when the signup screen is started.
     */
    public static final int REQUEST_SIGN_UP = 802;
    /**
     * Holds only the last registered receiver; unregistering does not clear the field.
     */
    private BroadcastReceiver mMessageReceiver;

    public static Fragment newInstance(SearchOption searchOption) {
        final SearchAgeCoordinateGridFragment fragment = new SearchAgeCoordinateGridFragment();
        final Bundle args = getBundle(searchOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    protected Integer getAgeSearch() {
        // Sends 1 as the age search value on every request.
        return 1;
    }

    @Override
    @Nullable
    protected String getOrder() {
        return null;
    }



    private boolean needAttentionView() {
        // True while the user is logged out or has no birthday on record.
        return !LoginUser.isLoggedIn() || !LoginUser.hasBirthday();
    }

    @Override
    @Nullable
    protected Integer getChannelId() {
        return null;
    }

    @Override
    protected void onShowEmptyView() {
        // Null user info is treated as logged out. An empty birthday string gets the birthday
        // prompt. Otherwise no empty view is set here.
        UserInfo me = LoginUser.getUserInfo();
        if (me == null) {
            showEmptyView(R.string.can_be_see_your_age_group, R.string.check_your_age_group, R.string.login_or_signup_free, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops any receiver from an earlier tap so that two are not registered
                    // together.
                    removeLocalBroadcastReceiver();
                    mMessageReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // A broadcast whose flag extra is false or missing is ignored, and the
                            // receiver stays registered.
                            if(intent.getBooleanExtra("signup_finish_value", false)){
                                restartActivity();
                                removeLocalBroadcastReceiver();
                            }
                        }
                    };
                    //BroadCastReceiverの登録
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("signup_finish_broadcast"));
                    SignupActivity.startSignupActivity(getActivity(), REQUEST_SIGN_UP);
                }
            });
        } else if (me.user.birthday.length() == 0) {
            showEmptyView(R.string.shown_your_age_outfit_automatically, R.string.setup_your_age, R.string.set_user_birth_day, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayDialog();
                }
            });
        }
    }

    public void showBirthdayDialog() {
        BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(getString(R.string.shown_your_age_outfit_automatically), null, new BirthDayFragmentDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthdayUpdate(year, monthOfYear, dayOfMonth);
            }
        });
        dialog.show(getActivity().getFragmentManager(), "1");
    }

    public void birthdayUpdate(int year, int monthOfYear, int dayOfMonth) {

        // The month index from the picker is zero-based, so 1 is added: index 2 is sent as month
        // 3.
        LoginUser.birthDayUpdate(DateUtils.getSendAPIDateString(year, monthOfYear + 1, dayOfMonth),
                new LoginUser.OnProfileUpdateCompleteListener() {
                    @Override
                    public void onComplete(Throwable error, UserInfo user) {
                        // A failed update does nothing. On success the birthday dialog preference
                        // is turned off, and the restart happens only if the fragment is still
                        // attached.
                        if (error == null) {
                            PreferencesUtils.putBirthDayDialogEnable(false);
                            if (getActivity() != null) {
                                restartActivity();
                            }
                        }
                    }
                });
    }

    public void restartActivity() {
        // Does nothing unless the user is logged in and has a birthday, so an event that leaves
        // either missing keeps the current screen.
        if (!needAttentionView()) {
            // Reuses the activity's own intent so the new screen gets the same extras; finishing
            // and restarting without animation replaces it in place.
            final Intent intent = getActivity().getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish();
            getActivity().startActivity(intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Any receiver still registered is removed each time the fragment resumes.
        removeLocalBroadcastReceiver();
    }

    public void removeLocalBroadcastReceiver() {
        // An attached activity is needed to reach the LocalBroadcastManager; while detached, the
        // receiver is left registered.
        if (getActivity() != null && mMessageReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }
}
