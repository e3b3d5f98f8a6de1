/*
 * Progress dialog with its own layout, showing a spinning icon and an optional message. The
 * message stays hidden until non-empty text is given. show() and hide() start and stop the icon's
 * animation together with the dialog.
 */
package jp.lanmezo.coordisnap.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;

import org.apache.commons.lang3.StringUtils;

public class CustomProgressDialog extends Dialog {

    private final CustomProgressIcon icon;
    private final TextView           text;

    public CustomProgressDialog(final Context context) {
        super(context, R.style.CustomProgressDialog);

        setContentView(R.layout.custom_progress_dialog);

        icon = (CustomProgressIcon) findViewById(R.id.custom_progress_icon);
        text = (TextView) findViewById(R.id.message);
        // Hidden by default, so a dialog without setText shows only the icon.
        text.setVisibility(View.GONE);
    }

    public void setText(final String text) {
        // Null or empty text changes nothing, so an earlier message and its visibility remain.
        if (StringUtils.isNotEmpty(text)) {
            this.text.setText(text);
            this.text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        super.show();
        // The animation starts after the dialog is shown and stops before it is hidden.
        icon.show();
    }

    @Override
    public void hide() {
        icon.hide();
        super.hide();
    }
}
