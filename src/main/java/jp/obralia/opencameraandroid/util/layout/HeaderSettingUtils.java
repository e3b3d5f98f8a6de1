package jp.obralia.opencameraandroid.util.layout;

import android.view.View;

import jp.obralia.opencameraandroid.R;

/**
 * Wires the buttons of the photo editor's header bar (R.id.header), found by their ids inside the
 * header view. A header without the button, or a null header, is left as it is.
 */
public final class HeaderSettingUtils {

    private HeaderSettingUtils() {
    }

    /** The save button, R.id.headerMenuItemSave. */
    public static View saveButton(View header, View.OnClickListener listener) {
        return setUpButton(header, R.id.headerMenuItemSave, listener);
    }

    /** The undo ("restore") button, R.id.headerMenuItemRestore. */
    public static View restoreButton(View header, View.OnClickListener listener) {
        return setUpButton(header, R.id.headerMenuItemRestore, listener);
    }

    /** The cancel (discard changes) button, R.id.headerMenuItemCancel. */
    public static View cancelButton(View header, View.OnClickListener listener) {
        return setUpButton(header, R.id.headerMenuItemCancel, listener);
    }

    /**
     * Shows the button and sets its click listener. Returns the button, or null when not found.
     */
    private static View setUpButton(View header, int buttonId, View.OnClickListener listener) {
        if (header == null) {
            return null;
        }
        View button = header.findViewById(buttonId);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }
        return button;
    }
}
