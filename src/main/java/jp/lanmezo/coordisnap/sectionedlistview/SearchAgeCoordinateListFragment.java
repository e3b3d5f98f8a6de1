/*
 * Shows a sectioned list loaded from an API URL passed in at creation. If the user is logged out
 * or has no birthday, it covers the list with a prompt instead. setupSectionedListView decides
 * whether the prompt is needed. The login button waits for a local "signup_finish_broadcast", and
 * the birthday button opens a date dialog that saves the birthday. Both success paths end in
 * resetView, which removes the prompt, reloads the list and adds the prompt back only if it is
 * still needed. The prompt view, parentView and the signup receiver are fields shared by these
 * steps.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

public class SearchAgeCoordinateListFragment extends SectionedListViewFragment {

    /**
     * Argument key under which newInstance stores the URL and onCreateContentView reads it back.
     */
    public static final String AGE_SEARCH_API_URL = "AGE_SEARCH_API_URL";
    private String apiUrl;
    /**
     * Request code handed to SignupActivity.startSignupActivity when the login button is tapped.
     */
    public static final int REQUEST_SIGN_UP = 802;

    //VIewの切り替え用
    private RelativeLayout attentionView;
    /**
     * Root of the list layout, captured in setupSectionedListView; the prompt is added to it and
     * the list and progress icon are looked up in it.
     */
    private FrameLayout parentView;

    /**
     * Stores the URL in the fragment's arguments Bundle rather than a field, so the framework
     * restores it if the fragment is recreated.
     */
    public static Fragment newInstance(String apiUrl) {
        Fragment f = new SearchAgeCoordinateListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AGE_SEARCH_API_URL, apiUrl);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before delegating to super, so getUrl returns the stored URL from this point on.
        apiUrl = getArguments().getString(AGE_SEARCH_API_URL);
        return super.onCreateContentView(inflater, container,savedInstanceState);
    }

    @Override
    protected String getUrl() {
        return apiUrl;
    }

    @Override
    protected View getEmptyView() {
        return null;
    }

    @Override
    protected void setupSectionedListView(View v) {
        super.setupSectionedListView(v);

        // The view passed in must be a FrameLayout that contains R.id.list and
        // R.id.custom_progress_icon, because mainContentsSetVisibility looks both up in it.
        parentView = (FrameLayout)v;
        if(needAttentionView()){
            createAttentionLoginOrBirthdayView();
        }
    }

    //Attention Viewの切り替え用(ログインしていて生年月日が設定済みの場合は必要なし)
    private boolean needAttentionView(){
        // True when logged out, or logged in without a birthday; false only when both are set.
        return !LoginUser.isLoggedIn() || !LoginUser.hasBirthday();
    }

    //Attentionのviewを生成して一覧の上に被せる
    private void createAttentionLoginOrBirthdayView(){
        // Inflated once and reused, so repeated resetView calls re-add the same view instead of
        // building new ones.
        if(attentionView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            attentionView = (RelativeLayout) inflater.inflate(R.layout.search_cooordi_age_attention_view, null);
        }
        mainContentsSetVisibility(false);
        TextView mainText = (TextView)attentionView.findViewById(R.id.main_text);
        TextView subText = (TextView)attentionView.findViewById(R.id.sub_text);
        Button submitButton = (Button)attentionView.findViewById(R.id.submit_button);

        // A null user info gets the login/signup prompt; an empty birthday string gets the
        // birthday prompt.
        final UserInfo me = LoginUser.getUserInfo();
        if(me == null) {
            mainText.setText(R.string.can_be_see_your_age_group);
            subText.setText(R.string.check_your_age_group);
            submitButton.setText(R.string.login_or_signup_free);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //registerLocalBroadcastReceiver
                    removeLocalBroadcastReceiver();
                    mMessageReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Only a broadcast whose "signup_finish_value" extra is true resets
                            // the view; false or a missing extra is ignored.
                            if(intent.getBooleanExtra("signup_finish_value", false)) {
                                resetView();
                                removeLocalBroadcastReceiver();
                            }
                        }
                    };
                    // Registered before the signup screen starts, so a broadcast sent while it is
                    // open reaches this fragment.
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("signup_finish_broadcast"));
                    SignupActivity.startSignupActivity(SearchAgeCoordinateListFragment.this, REQUEST_SIGN_UP);
                }
            });
        }else if(me.user.birthday.length() == 0){
            mainText.setText(R.string.shown_your_age_outfit_automatically);
            subText.setText(R.string.setup_your_age);
            submitButton.setText(R.string.set_user_birth_day);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayDialog();
                }
            });
        }



        // A View can have only one parent, and addView throws if it already has one, so the reused
        // prompt is detached first.
        ViewParent oldParent = attentionView.getParent();
        if(oldParent != null) {
            ((ViewGroup) oldParent).removeView(attentionView);
        }
        parentView.addView(attentionView);

    }
    //メインのコンテンツのvisibilityの制御
    private void mainContentsSetVisibility(boolean isVisible){
        // INVISIBLE rather than GONE keeps the list's layout space while the prompt covers it.
        int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
        parentView.findViewById(R.id.list).setVisibility(visibility);
        parentView.findViewById(R.id.custom_progress_icon).setVisibility(visibility);
    }

    public void showBirthdayDialog() {
        // The dialog only forwards the picked date; saving and refreshing happen in
        // birthdayUpdate.
        BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(getString(R.string.shown_your_age_outfit_automatically), null, new BirthDayFragmentDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthdayUpdate(year, monthOfYear, dayOfMonth);
            }
        });
        dialog.show(getActivity().getFragmentManager(), "1");
    }

    public void birthdayUpdate(int year, int month, int day){
        // DatePicker months start at 0, so 1 is added; picking March gives 2, which is sent as 3.
        String birthdayString = DateUtils.getSendAPIDateString(year, month + 1, day);
        LoginUser.birthDayUpdate(birthdayString, new LoginUser.OnProfileUpdateCompleteListener() {
            @Override
            public void onComplete(Throwable error, UserInfo user) {
                // The prompt is cleared only when the update succeeds; on error it stays and the
                // user can try again.
                if(error == null){
                    // Turns off the stored birthday-dialog flag, since the birthday is now set.
                    PreferencesUtils.putBirthDayDialogEnable(false);
                    resetView();
                }
            }
        });
    }

    //ログイン・生年月日設定が完了したらAttention Viewを削除
    public void removeAttentionView(){
        if(attentionView != null){
            ViewParent vp = attentionView.getParent();
            // Removes the prompt only if it is still attached to this fragment's parentView.
            if(vp != null && vp.equals(parentView)) {
                parentView.removeView(attentionView);
            }
        }
    }

    /**
     * Order matters: the prompt is removed and the list shown before clearAndRefresh, then the
     * prompt is rebuilt only if login or birthday is still missing.
     */
    public void resetView(){
        //ログイン・生年月日の入力が完了してたらAttention Viewを削除
        removeAttentionView();
        mainContentsSetVisibility(true);
        clearAndRefresh();
        if(needAttentionView()){
            createAttentionLoginOrBirthdayView();
        }
    }


    private BroadcastReceiver mMessageReceiver;
    @Override
    public void onResume() {
        super.onResume();
        // Every resume unregisters the current signup receiver, including when the user comes back
        // from the signup screen.
        removeLocalBroadcastReceiver();
    }

    public void removeLocalBroadcastReceiver(){
        // Skips the call when the fragment is detached or no receiver was ever created.
        if(getActivity() != null && mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }


}
