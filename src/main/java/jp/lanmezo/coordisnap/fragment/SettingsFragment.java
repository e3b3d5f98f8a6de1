/*
 * Builds the settings menu from a resource array of label ids, dropping rows that don't apply to
 * the current login state or to store-specific builds. Each row's label id also decides its layout
 * and what a tap does: push a sub-screen, open a web page, pick a content locale, open the store
 * listing or start logout. Logout goes through a confirmation dialog whose Yes button is rewired
 * after showing, so the dialog can stay open until a required checkbox is ticked. The version row
 * shows the app's version name and cannot be selected.
 */
package jp.lanmezo.coordisnap.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.SignupActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.util.PackageUtil;
import jp.lanmezo.coordisnap.util.RateThisApp;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public final class SettingsFragment extends BaseFragment {

    /**
     * Kept so removeListenersAndAdapters can detach the adapter and the item click listener from
     * this list.
     */
    private ListView listView;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        listView = (ListView) inflater.inflate(R.layout.settings, null);

        // The rows are filtered once here, so they reflect login state only as of this view's
        // creation; logging out elsewhere does not rebuild them.
        SettingRowAdapter adapter = new SettingRowAdapter(getActivity(), createList());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new MyItemClickListener());

        return listView;
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
        if (listView != null) {
            ListenerRemover.removeOnClickListenersAndAdapters(listView, null, null);
            listView.setOnItemClickListener(null);
        }
    }

    private void showLogoutDialog() {

        // The checkbox view is inflated for every user but placed in the dialog only for ROM
        // users, the only case whose click handling reads it.
        final View view = View.inflate(getActivity(), R.layout.logout_checkbox, null);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.alert_dialog_title);
        if (LoginUser.isRomUser()) {
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setMessage(R.string.alert_dialog_message_rom_user);
        } else {
            alertDialogBuilder.setMessage(R.string.alert_dialog_message);
        }
        // A null listener still gives the dialog a Yes button; its click handling is replaced
        // below once the dialog exists.
        alertDialogBuilder.setPositiveButton(R.string.yes, null);
        alertDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create();
        final AlertDialog dialog = alertDialogBuilder.show();
        // getButton returns the button only after show(). Setting a listener directly on it
        // replaces the dialog's own handler, so clicking Yes no longer closes the dialog by
        // itself, and each branch below must call dismiss.
        Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (LoginUser.isRomUser()) {
                    // ROMユーザーのときはチェックが入っているか判断する。
                    if (checkbox.isChecked()) {
                        // 入っている場合はログアウトする。
                        LoginUser.logout();
                        // Logout runs first, then the action bar switches to the activity list,
                        // the dialog closes and the toast shows; the signup screen starts only
                        // while the fragment is still attached to an activity.
                        ActionBarViewHelper.showActivityList(SettingsFragment.this);
                        dialog.dismiss();
                        Toast.makeText(getActivity(), R.string.msg_logout_completed, Toast.LENGTH_SHORT).show();
                        if (getActivity() != null) {
                            SignupActivity.startSignupActivity(SettingsFragment.this, 1);
                        }
                    } else {
                        // 入っていない場合はログアウトとダイアログを閉じない。
                    }
                } else {
                    // ROMユーザー以外はこちらの処理
                    LoginUser.logout();
                    ActionBarViewHelper.showActivityList(SettingsFragment.this);
                    dialog.dismiss();
                    Toast.makeText(getActivity(), R.string.msg_logout_completed, Toast.LENGTH_SHORT).show();

                    if (getActivity() != null) {
                        SignupActivity.startSignupActivity(SettingsFragment.this, 1);
                    }
                }
            }
        });

    }

    private List<SettingRow> createList() {
        // Login state is read once, so every row is filtered against the same value.
        boolean isLoggedIn = LoginUser.isLoggedIn();

        TypedArray labels = getResources().obtainTypedArray(R.array.setting_labels);

        List<SettingRow> list = new ArrayList<SettingRow>(labels.length());

        for (int i = 0; i < labels.length(); i++) {
            // An entry that is not a resource gets -1 and matches none of the filters below.
            // Example: for a logged-out user the account, notification, logout and share rows are
            // all skipped, whatever the build.
            int tagId = labels.getResourceId(i, -1);

            // ログインしていなければアカウント設定なし
            if (tagId == R.string.setting_account &&
                    !(isLoggedIn && UserExtraInfo.instance != null))
                continue;

            // ログインしていなければ以下の表記なし
            if (!isLoggedIn && (tagId == R.string.setting_notification
                    || tagId == R.string.setting_logout
                    || tagId == R.string.setting_share))
                continue;

            // Amazonの場合は以下の表記なし
            if (Application.isBuiltForAmazon() && (tagId == R.string.setting_review
                    || tagId == R.string.setting_notification))
                continue;

            // Rakutenの場合は以下の表記なし
            if (Application.isBuiltForRakuten() && (tagId == R.string.setting_review))
                continue;

            // Kept rows stay in label-array order.
            list.add(new SettingRow(tagId));
        }
        // The typed array is recycled once all ids have been copied out, as TypedArray requires.
        labels.recycle();

        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.setTitle(this, R.string.settings);
    }

    private class SettingRowAdapter extends ArrayAdapter<SettingRow> {

        SettingRowAdapter(final Context context, final List<SettingRow> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            SettingRow item = getItem(position);
            // convertView is ignored, so a view of the wrong layout is never reused; each call
            // inflates a fresh row from the layout chosen by the label id.
            View rowView = getConvertView(item.titleRes);

            final TextView title = (TextView) rowView.findViewById(R.id.title);
            title.setText(item.titleRes);
            // Only the version row's layout has a value field, so it is looked up and filled only
            // for that row.
            if (item.titleRes == R.string.setting_version) {
                final TextView value = (TextView) rowView.findViewById(R.id.value);
                value.setText(PackageUtil.getVersionName());
            }

            return rowView;
        }

        private View getConvertView(int titleRes) {
            View view;
            switch (titleRes) {
                case R.string.setting_version:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.settings_version_row, null);
                    break;
                default:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.settings_row, null);
                    break;
            }
            return view;
        }

        @Override
        public boolean isEnabled(final int position) {
            SettingRow item = getItem(position);
            return item.titleRes != R.string.setting_version;
        }
    }

    private class SettingRow {
        final int titleRes;

        SettingRow(final int titleRes) {
            this.titleRes = titleRes;
        }
    }

    private class MyItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            setItemClick(adapterView, position);
        }

        private void setItemClick(final AdapterView<?> adapter, final int position) {

            // The clicked row's label id selects the action, and the list holds only the rows
            // createList kept.
            SettingRow item = (SettingRow) adapter.getItemAtPosition(position);

            switch (item.titleRes) {

                case R.string.setting_account:
                    getFragmentStack().push(new AccountSettingsFragment());
                    break;

                case R.string.setting_share:
                    getFragmentStack().push(new ShareSettingsFragment());
                    break;

                case R.string.switch_contents:

                    // After a new locale is picked, the current activity is finished and restarted
                    // from its own intent, with transitions and animation suppressed, so its
                    // screens are built again after the change.
                    CustomLocale.showPickerDialog(getActivity(), null, new CustomLocale.OnLocaleDialogListener() {
                                @Override
                                public void onLocaleChange() {
                                    Activity activity = getActivity();
                                    final Intent resetIntent = activity.getIntent();
                                    SettingsFragment.this.getActivity().overridePendingTransition(0, 0);
                                    resetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    activity.finish();
                                    activity.overridePendingTransition(0, 0);
                                    activity.startActivity(resetIntent);
                                }
                            }
                    );
                    break;

                case R.string.setting_review:
                    // Opens whatever app handles the market URI that RateThisApp builds for this
                    // activity.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, RateThisApp.getMarketUri(getActivity()));
                    startActivity(marketIntent);
                    break;

                case R.string.setting_user_policy:
                    // Policy, privacy and FAQ rows each push a web view of a fixed page, titled
                    // with the row's own label.
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_AGREEMENT, getString(R.string.setting_user_policy)));
                    break;

                case R.string.setting_privacy:
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_PRIVACY, getString(R.string.setting_privacy)));
                    break;

                case R.string.setting_faq:
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_FAQ, getString(R.string.setting_faq)));
                    break;

                case R.string.setting_logout:
                    showLogoutDialog();
                    break;

                case R.string.setting_version:
                    break;

                case R.string.setting_notification:
                    getFragmentStack().push(new NotificationFragment());
                    break;

                default:
                    // Any label without its own case, including the contact row, opens the contact
                    // page titled with the contact label.
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_CONTACT, getString(R.string.setting_contact)));
            }
        }
    }
}
