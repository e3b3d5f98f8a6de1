/*
 * Shows one switch per notification type and uploads the whole set to the server whenever any
 * switch is toggled. createList fixes the rows (collection only for Japanese and Taiwanese
 * locales). SettingRowAdapter seeds each switch from stored preferences and records the bound
 * switch in its row. doUpload reads every row's switch, or the stored value when a row has no
 * view, and sends "1"/"0" flags with the push token. On success the server's reply is written back
 * to preferences; on failure the list is redrawn from the unchanged preferences, so switches
 * return to their stored state.
 */
package jp.lanmezo.coordisnap.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.lanmezo.coordisnap.PushServiceHelper;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.NoticeSettings;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 設定画面:通知基本設定
 */
public final class NotificationFragment extends SettingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The row list must exist before the adapter is built over it.
        list = createList();

        ListView listView = (ListView) inflater.inflate(R.layout.notification_settings, null);
        adapter = new SettingRowAdapter(getActivity(),list);
        listView.setAdapter(adapter);

        return listView;
    }

    /**
     * Wire values sent to and read from the server for on and off.
     */
    private static final String NOTIFICATION = "1";
    private static final String NON_NOTIFICATION = "0";

    private SettingRowAdapter adapter;
    private List<SettingRow> list;

    /**
     * Maps a row's title resource to its preference key. The cast unboxes the map value, so each
     * key used here must be present in the stored settings. Unknown resources give false.
     */
    private boolean getPreferenceSetting(int resId){
        if(R.string.follow == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingWatchKey");
        }else if(R.string.comment == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingCommentKey");
        }else if(R.string.good == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingGoodKey");
        }else if(R.string.community_title == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingBbsThreadKey");
        }else if(R.string.unread == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingUnreadKey");
        }else if(R.string.information == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingInformationKey");
        }else if(R.string.update_notification == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingUpdateKey");
        }else if(R.string.thank_you == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingThankyouKey");
        }else if(R.string.brand == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingBrandKey");
        }else if(R.string.collection == resId){
            return (boolean) PreferencesUtils.getNotifiSetting().get("notifySettingCollectionKey");
        }
        return false;
    }

    /**
     * The order here is the display order and also the order doUpload walks.
     */
    private List<SettingRow> createList() {
        List<SettingRow> list = new ArrayList<>();
        list.add(new SettingRow(R.string.follow));
        list.add(new SettingRow(R.string.comment));
        list.add(new SettingRow(R.string.good));
        list.add(new SettingRow(R.string.community_title));
        list.add(new SettingRow(R.string.unread));
        list.add(new SettingRow(R.string.information));
        list.add(new SettingRow(R.string.update_notification));
        list.add(new SettingRow(R.string.thank_you));

        //現在コレクションは日本語版と台湾のみに設定
        if(CustomLocale.isJapanese() || CustomLocale.isTaiwanese()) {
            list.add(new SettingRow(R.string.collection));
        }

        return list;
    }

    /**
     * A row that is not bound to a view sends its stored value.
     */
    private boolean isRowChecked(SettingRow sr) {
        return sr.notice_switch != null ? sr.notice_switch.isChecked() : getPreferenceSetting(sr.titleRes);
    }

    /**
     * Sends every row's state each time, not just the changed one. A row missing from the list,
     * such as collection outside the two locales, sends no key at all.
     */
    private void doUpload() {

        HashMap<String, String> params = new HashMap<>();
        params.put("push_token", PushServiceHelper.getRegIdString());
        for(SettingRow sr : list){
            switch (sr.titleRes){
                case R.string.follow:
                    params.put("watch_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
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
                case R.string.brand:
                    params.put("brand_information_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
                case R.string.collection:
                    params.put("collection_notice", isRowChecked(sr) ? NOTIFICATION : NON_NOTIFICATION);
                    break;
            }
        }

        // Runs asynchronously; the outcome arrives in NotificationApi.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).notificationAndroidSettings(params, new NotificationApi());
    }

    @Override
    public void onResume() {
        super.onResume();

        setToolbarTitle(R.string.setting_notification);
    }

    private class SettingRowAdapter extends ArrayAdapter<SettingRow> {

        SettingRowAdapter(Context context, List<SettingRow> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads from the fragment's list field, the same list given to the superclass.
            SettingRow sr = list.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_switch_row, null);
            }

            final TextView title = (TextView) convertView.findViewById(R.id.title);
            final Switch notice_switch = (Switch) convertView.findViewById(R.id.toggle_switch);

            // A row that was bound to this recycled view before no longer owns its switch.
            for (SettingRow other : list) {
                // Compares by identity, so only the row that held this exact recycled switch is
                // unlinked.
                if (other.notice_switch == notice_switch) {
                    other.notice_switch = null;
                }
            }

            title.setText(sr.titleRes);
            // The stored state is set while no listener is attached, so binding does not upload.
            notice_switch.setOnCheckedChangeListener(null);
            notice_switch.setChecked(getPreferenceSetting(sr.titleRes));
            notice_switch.setOnCheckedChangeListener(new MyOnCheckedChangeListener());

            // The row keeps the switch it was last bound to; doUpload reads that switch.
            sr.notice_switch = notice_switch;

            return convertView;
        }
    }

    /**
     * notice_switch is null until the row is first bound and is cleared again when another row
     * reuses its view.
     */
    private class SettingRow {
        final int titleRes;

        Switch notice_switch;

        SettingRow(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * The new state is ignored here because doUpload reads every row's switch directly.
         */
        @Override public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            doUpload();
        }
    }

    private class NotificationApi extends ApiCallback<NoticeSettings> {
        @Override
        public void success(NoticeSettings noticeSettings, Response response) {

            // A null body leaves the stored preferences unchanged.
            if(noticeSettings != null) {
                // Eleven values are stored in a fixed order, including brand and message settings
                // that have no row in this list.
                PreferencesUtils.putNotifiSetting(
                        isOnSetting(noticeSettings.notice_settings.watch_notice),
                        isOnSetting(noticeSettings.notice_settings.comment_notice),
                        isOnSetting(noticeSettings.notice_settings.good_notice),
                        isOnSetting(noticeSettings.notice_settings.bbs_notice),
                        isOnSetting(noticeSettings.notice_settings.unread_notice),
                        isOnSetting(noticeSettings.notice_settings.information_notice),
                        isOnSetting(noticeSettings.notice_settings.update_notice),
                        isOnSetting(noticeSettings.notice_settings.thankyou_notice),
                        isOnSetting(noticeSettings.notice_settings.brand_information_notice),

                        isOnSetting(noticeSettings.notice_settings.collection_notice),

                        isOnSetting(noticeSettings.notice_settings.message_notice)
                );
            }
        }

        @Override
        public void failure(RetrofitError error) {
            //TODO 失敗した場合はどうする?
            adapter.notifyDataSetChanged();
        }

        /**
         * 送られてきた通知設定がONの設定かOFFかの判断
         * @param notificationType "1" のときだけON
         * @return ONならtrue
         */
        private boolean isOnSetting(String notificationType) {
            // Only the exact string "1" is on; null or any other value, such as "0", gives false.
            return NOTIFICATION.equals(notificationType);
        }
    }

}
