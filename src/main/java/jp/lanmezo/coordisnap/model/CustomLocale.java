package jp.lanmezo.coordisnap.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Language;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;

public class CustomLocale {
    private static final String KEY = "CustomLanguageSetting";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final int DEFAULT_LANGUAGE_INDEX = 0;

    private static String languageCode;

    static {
        // Runs once at class load. A saved choice wins, then the device language, then "en".
        languageCode = PreferencesUtils.getString(KEY);
        if (languageCode.isEmpty()) {
            languageCode = Locale.getDefault().getLanguage();
            if (languageCode == null || languageCode.isEmpty()) {
                languageCode = DEFAULT_LANGUAGE;
            }
            // The device reports plain "zh". It becomes "zh-Hans" on Baidu builds and "zh-Hant"
            // otherwise, so it can match the list codes and isChinese or isTaiwanese.
            if (languageCode.equalsIgnoreCase("zh")) {
                languageCode = Application.isBuiltForBaidu() ? "zh-Hans" : "zh-Hant";
            }
        }
    }

    public static String getLanguage() {
        return languageCode;
    }

    public static String getLanguageName() {
        // The index comes from the code list but is used on the name list. This works only because
        // both are built from the same languages list in the same order.
        int index = getSelectedCountryIndex();
        return getLanguageNames()[index];
    }

    public static String[] getLanguageNames() {
        List<Language> languages = PropertiesInfo.instance.languages;

        String[] result = new String[languages.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = languages.get(i).name;
        }

        return result;
    }

    public static boolean isEnglish() {
        return languageCode.equalsIgnoreCase("en");
    }

    public static boolean isChinese() {
        return languageCode.equalsIgnoreCase("zh-Hans");
    }

    public static boolean isJapanese() {
        return languageCode.equalsIgnoreCase("ja");
    }

    public static boolean isTaiwanese() {
        return languageCode.equalsIgnoreCase("zh-Hant");
    }

    public static boolean isVietnamese() {
        return languageCode.equalsIgnoreCase("vi");
    }

    public static void showPickerDialog(Activity a, TextView updateMe, @Nullable OnLocaleDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);

        builder.setSingleChoiceItems(getLanguageNames(),
                getSelectedCountryIndex(),
                new MyOnClickListener(updateMe, listener))
                .setNegativeButton(R.string.cancel, new DialogDismisser()).show();
    }

    /**
     * Returns 0 when the current code is not in the list, so the picker and the shown name fall
     * back to the first language.
     */
    private static int getSelectedCountryIndex() {
        String[] countryCodes = getLanguageCodes();

        for (int index = 0; index < countryCodes.length; index++) {
            if (languageCode.equalsIgnoreCase(countryCodes[index])) {
                return index;
            }
        }
        return 0;
    }

    private static String[] getLanguageCodes() {
        List<Language> languages = PropertiesInfo.instance.languages;

        String[] result = new String[languages.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = languages.get(i).code;
        }
        return result;
    }

    private static class MyOnClickListener implements DialogInterface.OnClickListener {

        private final TextView updateMe;
        private final OnLocaleDialogListener listener;

        public MyOnClickListener(TextView updateMe, @Nullable OnLocaleDialogListener listener) {
            this.updateMe = updateMe;
            this.listener = listener;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            setAndSaveLanguageCode(dialog, which);
            if (updateMe != null) {
                updateMe.setText(getLanguageName());
            }
        }

        public void setAndSaveLanguageCode(final DialogInterface dialog, int which) {
            // `which` is the dialog row. It indexes the code list because the rows come from
            // getLanguageNames in the same order.
            languageCode = getLanguageCodes()[which];
            saveCountryCode(dialog);
            // The new code is set and saved before the URLs are refreshed and master data is
            // fetched again.
            Constants.refreshUrl();
        }

        public void saveCountryCode(final DialogInterface dialog) {
            PreferencesUtils.putString(KEY, languageCode);
            // With no listener the dialog closes at once. With a listener it stays open until the
            // refetch, and the profile update when logged in, finish. It is then dismissed before
            // onLocaleChange fires.
            if (listener == null) {
                dialog.dismiss();
            }

            // 適切引き続き処理
            // 1.マスタデータの再取得
            PropertiesInfo.fetchAndUpdate(new PropertiesInfo.PropertiesUpdateListener() {
                @Override
                public void onUpdate() {
                    // 2-1. ログイン状態では、languageを更新
                    if (LoginUser.isLoggedIn()) {
                        // The dialog is dismissed and the listener notified even if the profile
                        // update reports an error.
                        LoginUser.profileUpdate(new LoginUser.OnProfileUpdateCompleteListener() {
                            @Override
                            public void onComplete(Throwable e, UserInfo user) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onLocaleChange();
                                }
                            }
                        });
                    } else {
                        // 2-2.未ログイン状態では、APIは既に作成しているから、画面をリフレッシュ以外に実行する情報なし。
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onLocaleChange();
                        }
                    }
                }
            });
        }
    }

    public interface OnLocaleDialogListener {
        void onLocaleChange();
    }
}
