/*
 * Builds the settings menu as a list of rows, each holding only a string resource id read from a
 * resource array, with some ids dropped for signed-out users or store builds. The adapter uses
 * that id as the row label, to pick the row layout and to disable the version row, and the click
 * listener switches on the same id. A tap opens a sub-setting fragment, a web page, the store
 * listing or a locale picker, or starts the logout flow.
 */
package jp.lanmezo.coordisnap.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.PackageUtil;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

/**
 * 設定画面
 */
public final class SettingsFragment extends SettingBaseFragment {

	/**
	 * Spinner shown only while a logout request is running.
	 */
	LoadingProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, null);
		progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
		// Stays hidden until doLogout shows it; the success callback hides it again.
		progressBar.setVisibility(View.GONE);

		ListView listView = (ListView) view.findViewById(R.id.list_view);
		// The row list is built once, when the view is created; rows dropped by createList stay
		// hidden until the view is created again.
		SettingRowAdapter adapter = new SettingRowAdapter(getActivity(), createList());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MyItemClickListener());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setToolbarTitle(R.string.settings);
	}

	//ログアウトに関する処理
	private void showLogoutDialog() {
		// Logout runs only after the user confirms the dialog.
		OkButtonTap buttonTap = new OkButtonTap() {
			@Override
			public void onTap() {
				doLogout();
			}
		};

		// The branch chooses the dialog text. Only the isRomUser branch passes a checkbox label;
		// the other passes null for it.
		if (LoginUser.isRomUser()) {
			showDialog(getResources().getString(R.string.alert_dialog_message_rom_user),
					getResources().getString(R.string.alert_dialog_checkbox_rom_user),
					buttonTap);
		} else {
			showDialog(getResources().getString(R.string.alert_dialog_message), null, buttonTap);
		}
	}

	/**
	 * Shows the spinner, then asks LoginUser to log out. Only success is handled here, so on other
	 * outcomes the spinner stays visible.
	 */
	private void doLogout() {
		progressBar.setVisibility(View.VISIBLE);
		LoginUser.logout(new LoginUser.Callback() {
			@Override
			public void success() {
				// The callback can arrive after the fragment has left its activity; without this
				// check getActivity() would be null for the toast and the home restart.
				if (getActivity() != null) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), R.string.msg_logout_completed, Toast.LENGTH_SHORT).show();
					// Restarts the home screen with the flag set to true, so the app comes back
					// signed out.
					HomeActivity.startActivity(getActivity(), true);
				}
			}
		});
	}

	/**
	 * Walks the label array in order and keeps each id that no rule filters out, so the menu order
	 * is the array order. For example, a signed-out user on a store build matched by
	 * isBuiltForAmazon loses the notification, logout, share, account and review rows.
	 */
	private List<SettingRow> createList() {
		final boolean is_login = LoginUser.isLoggedIn();

		final TypedArray labels = getResources().obtainTypedArray(R.array.setting_labels);
		final List<SettingRow> list = new ArrayList<>(labels.length());

		for (int i = 0; i < labels.length(); i++) {
			// An entry that is not a resource reference yields -1. That matches no filtered id, so
			// the row is kept.
			final int tagId = labels.getResourceId(i, -1);
			if (!is_login) {
				if (tagId == R.string.setting_notification ||
						tagId == R.string.setting_logout ||
						tagId == R.string.setting_share ||
						tagId == R.string.setting_account) {
					continue;
				}
			}

			// This check runs after the login check, so the notification row is dropped when
			// either rule applies.
			if (Application.isBuiltForAmazon()) {
				if (tagId == R.string.setting_review || tagId == R.string.setting_notification) {
					continue;
				}
			}

			list.add(new SettingRow(tagId));
		}
		// The TypedArray is released only after the loop has read every id.
		labels.recycle();
		return list;
	}

	private class SettingRow {
		final int titleRes;

		SettingRow(int t) {
			this.titleRes = t;
		}
	}

	private class SettingRowAdapter extends ArrayAdapter<SettingRow> {

		SettingRowAdapter(Context context, List<SettingRow> objects) {
			// Resource 0 is passed because getView inflates its own layouts and never uses an
			// ArrayAdapter text view.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingRow item = getItem(position);

			View rowView = getConvertView(item.titleRes);

			TextView title = (TextView) rowView.findViewById(R.id.title);
			title.setText(item.titleRes);

			// Only the version row layout has a value field, and it is filled with the installed
			// version name.
			if (item.titleRes == R.string.setting_version) {
				TextView value = (TextView) rowView.findViewById(R.id.value);
				value.setText(PackageUtil.getVersionName());
			}

			return rowView;
		}

		/**
		 * Chooses the layout by title id. The version row needs the layout with the extra value
		 * field, and every other id uses the plain row layout.
		 */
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
		public boolean isEnabled(int position) {
			// Returning false for the version row makes the list ignore taps on it, which matches
			// the empty version case in the click switch.
			SettingRow item = getItem(position);
			if (item.titleRes == R.string.setting_version) {
				// Set version can not be touched
				return false;
			} else {
				return super.isEnabled(position);
			}
		}
	}

	private class MyItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setItemClick(parent, position);
		}

		private void setItemClick(AdapterView<?> adapter, int position) {
			// The item is the SettingRow that createList built, and the switch below dispatches on
			// its title id.
			SettingRow listItem = (SettingRow) adapter.getItemAtPosition(position);

			switch (listItem.titleRes) {
				case R.string.setting_account:
					addFragment(new AccountSettingsFragment());
					break;
				case R.string.setting_share:
					addFragment(new ShareSettingsFragment());
					break;
				case R.string.setting_notification:
					addFragment(new NotificationFragment());
					break;
				case R.string.setting_logout:
					showLogoutDialog();
					break;
				case R.string.setting_faq:
					WebViewActivity.startActivity(getActivity(), Constants.PAGE_URL_FAQ, getString(R.string.setting_faq));
					break;
				case R.string.setting_privacy:
					WebViewActivity.startActivity(getActivity(), Constants.PAGE_URL_PRIVACY, getString(R.string.setting_privacy));
					break;
				case R.string.setting_user_policy:
					WebViewActivity.startActivity(getActivity(), Constants.PAGE_URL_AGREEMENT, getString(R.string.setting_user_policy));
					break;
				case R.string.setting_review:
					// Opens the app's listing through a market: URI built from the package name,
					// so only an app that handles this scheme can take the intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
					startActivity(intent);
					break;
				case R.string.switch_contents:
					// When a new locale is chosen, the home screen is restarted so the content is
					// reloaded; the null check covers a fragment that has already left its
					// activity.
					CustomLocale.showPickerDialog(getActivity(), null, new CustomLocale.OnLocaleDialogListener() {
						@Override
						public void onLocaleChange() {
							Activity activity = getActivity();
							if (activity != null) {
								HomeActivity.startActivity(activity);
							}
						}
					});
					break;
				case R.string.setting_version:
					break;
				// Contact and any id not listed above open the contact page.
				case R.string.setting_contact:
				default:
					// Set other menu url
					WebViewActivity.startActivity(getActivity(), Constants.PAGE_URL_CONTACT, getString(R.string.setting_contact));
					break;
			}
		}
	}
}
