/*
 * Shows one switch per notification category and keeps the server's notification settings in step
 * with them. Rows come from a resource array of label ids, and each label id selects both the
 * stored preference shown on its switch and the request field it is sent as. Flipping any switch
 * posts the state of every known category at once. A successful reply is written back to the
 * stored preferences, while a failure redraws the list so the switches fall back to the stored
 * values. The row list and the switches bound to it are shared by the adapter, the upload and
 * listener removal; the list exists from content creation until removal, which drops it.
 */
package jp.lanmezo.coordisnap.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.PushServiceHelper;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.NoticeSettings;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

public final class NotificationFragment extends BaseFragment {
    /**
     * Row models in label-array order, also handed to the adapter; getView, doUpload and
     * removeListenersAndAdapters all walk it, and it is set to null at removal.
     */
    private List<SettingRow> list;
    private ListView listView;
    private SettingRowAdapter adapter;
    /**
     * Wire values for on and off: sent in each category field of the upload and compared against
     * the reply's fields in getBoolean.
     */
    private static final String NOTIFICATION = "1";
    private static final String NON_NOTIFICATION = "0";

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = createList();

        listView = (ListView) inflater.inflate(R.layout.settings, null);

        adapter = new SettingRowAdapter(getActivity(), list);
        listView.setAdapter(adapter);

        return listView;
    }

    private class SettingRowAdapter extends ArrayAdapter<SettingRow> {

        SettingRowAdapter(final Context context, final List<SettingRow> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reads the row list field directly; it is the same list given to the ArrayAdapter, so
            // positions match.
            final SettingRow item = list.get(position);
            if (convertView != null) {
                // Rebinds the recycled view to this row and reloads the stored value, which
                // onFailure relies on to put switches back. The listener is detached meanwhile,
                // so rebinding doesn't upload.
                final TextView title = (TextView) convertView.findViewById(R.id.title);
                Switch notice_switch = (Switch) convertView.findViewById(R.id.toggle_switch);
                // A recycled switch may still be referenced by the row it showed before. Clearing
                // that link keeps each switch owned by at most one row, so isRowChecked for a
                // scrolled-off row falls back to its stored preference instead of reading a switch
                // that now shows another category.
                for (SettingRow sr : list) {
                    if (sr.notice_switch == notice_switch) {
                        sr.notice_switch = null;
                    }
                }
                title.setText(item.titleRes);
                notice_switch.setOnCheckedChangeListener(null);
                notice_switch.setChecked(getPreferenceSetting(item.titleRes));
                notice_switch.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
                item.notice_switch = notice_switch;
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_switch_row, null);

                final TextView title = (TextView) convertView.findViewById(R.id.title);
                Switch notice_switch = (Switch) convertView.findViewById(R.id.toggle_switch);

                title.setText(item.titleRes);
                // On a new row the state is set before any listener is attached, so showing the
                // initial value never triggers an upload.
                notice_switch.setChecked(getPreferenceSetting(item.titleRes));
                notice_switch.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
                item.notice_switch = notice_switch;
            }
            return convertView;
        }
    }

    /**
     * Row model: the label resource id doubles as the category key, and the switch is the view
     * currently showing this row, or null when none is bound.
     */
    private class SettingRow {
        final int titleRes;
        Switch notice_switch;

        SettingRow(final int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Ignores which switch changed: any toggle re-sends the whole settings set built from all
     * rows.
     */
    private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            doUpload();
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {

        ListenerRemover.removeOnClickListenersAndAdapters(contentView);

        if (listView != null) {
            ListenerRemover.removeOnClickListenersAndAdapters(listView, null, null);
            listView.setOnItemClickListener(null);
            // Detaches each row's bound switch; a row whose switch was never bound or was unlinked
            // during recycling passes null here.
            for (SettingRow sr : list) {
                ListenerRemover.removeOnClickListenersAndAdapters(sr.notice_switch);
            }
            // After this the rows are gone, so no getView or upload may run on this fragment's
            // list again.
            list = null;
        }
    }

    /**
     * Maps a label resource id to its stored preference key and unboxes the value; an id with no
     * case returns false. Example: R.string.good reads notifySettingGoodKey.
     */
    private boolean getPreferenceSetting(int id) {
        boolean isChecked = false;
        switch (id) {
            case R.string.comment:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingCommentKey");
                break;
            case R.string.good:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingGoodKey");
                break;
            case R.string.community_title:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingBbsThreadKey");
                break;
            case R.string.unread:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingUnreadKey");
                break;
            case R.string.information:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingInformationKey");
                break;
            case R.string.update_notification:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingUpdateKey");
                break;
            case R.string.thank_you:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingThankyouKey");
                break;
            case R.string.watch:
                isChecked = (Boolean) PreferencesUtils.getNotifiSetting().get("notifySettingWatchKey");
                break;
        }
        return isChecked;
    }

    private List<SettingRow> createList() {
        TypedArray labels = getResources().obtainTypedArray(R.array.notice_setting_labels);

        List<SettingRow> list = new ArrayList<SettingRow>(labels.length());

        for (int i = 0; i < labels.length(); i++) {
            // An entry that is not a resource gets -1, which no case in getPreferenceSetting or
            // doUpload matches.
            int tagId = labels.getResourceId(i, -1);
            list.add(new SettingRow(tagId));
        }
        // The typed array is recycled once all ids have been copied out, as TypedArray requires.
        labels.recycle();

        return list;
    }

    /**
     * Prefers the live switch while this row is bound; otherwise uses the stored preference.
     * Example: a row scrolled off with its switch unlinked and a stored true reports true.
     */
    private boolean isRowChecked(SettingRow sr) {
        return sr.notice_switch != null ? sr.notice_switch.isChecked() : getPreferenceSetting(sr.titleRes);
    }

    private void doUpload() {
        // Every upload carries the device's push token, then one "1" or "0" field per known
        // category; a label id without a case adds no field.
        final RequestParams params = new RequestParams("push_token", PushServiceHelper.getRegIdString());
        for (SettingRow sr : list) {
            switch (sr.titleRes) {
                case R.string.comment:
                    params.put("comment_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.good:
                    params.put("good_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.community_title:
                    params.put("bbs_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.unread:
                    params.put("unread_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.information:
                    params.put("information_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.update_notification:
                    params.put("update_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.thank_you:
                    params.put("thankyou_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.watch:
                    params.put("watch_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
            }
        }
        // The reply is parsed into NoticeSettings and handled by NotificationApi's success and
        // failure callbacks.
        new NotificationApi().post("/notification/android-settings", params, NoticeSettings.class);
    }

    private class NotificationApi extends APITypedClient<NoticeSettings> {
        @Override
        protected void onSuccess(NoticeSettings response) {
            if (response != null) {
                // Stores the settings the server sent back rather than the switch states, so
                // preferences follow what the server returned; a null response leaves them
                // unchanged. Argument order is watch, comment, good, bbs, unread, information,
                // update, thankyou.
                PreferencesUtils.putNotifiSetting(getBoolean(response.notice_settings.watch_notice),
                        getBoolean(response.notice_settings.comment_notice),
                        getBoolean(response.notice_settings.good_notice),
                        getBoolean(response.notice_settings.bbs_notice),
                        getBoolean(response.notice_settings.unread_notice),
                        getBoolean(response.notice_settings.information_notice),
                        getBoolean(response.notice_settings.update_notice),
                        getBoolean(response.notice_settings.thankyou_notice)
                );
            }
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            // Redrawing runs getView on the existing views, which resets each switch from the
            // unchanged preferences with its listener detached, so the failed toggle is undone
            // without another upload.
            adapter.notifyDataSetChanged();
            super.onFailure(error, content);
        }

        private boolean getBoolean(String str) {
            // Only the exact string "1" counts as on; "0", null or any other value map to false.
            return NOTIFICATION.equals(str) ? true : false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.setTitle(this, R.string.setting_notification);
    }

}
