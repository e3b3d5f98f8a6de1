package jp.obralia.opencameraandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The photo editor keeps its state (save path, request type, the last stamp catalogue JSON, the
 * last camera capture) in one private preferences file of its own.
 */
public final class PreferenceUtils {

    static final String PREFERENCES_NAME = "jp.obralia.opencameraandroid.preferences";

    /**
     * An edit applied to an editor that is committed right after it returns.
     */
    public interface PreferencesEditAction {
        void editAutoCommitExecute(SharedPreferences.Editor commitOnEditor);
    }

    private PreferenceUtils() {
    }

    public static SharedPreferences getSharedPreference(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs the action on a new editor and commits synchronously, so a read right after sees the
     * values. Returns the result of commit().
     */
    public static boolean editPreferences(SharedPreferences preferences, PreferencesEditAction action) {
        SharedPreferences.Editor editor = preferences.edit();
        if (action != null) {
            action.editAutoCommitExecute(editor);
        }
        return editor.commit();
    }
}
