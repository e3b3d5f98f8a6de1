/*
 * Shows a dialog for entering a height and hands the accepted value to a listener. The OK handler
 * is attached after the dialog is shown, replacing the button's default behaviour. An out-of-range
 * number then keeps the dialog open and shows a validation message instead of closing it.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;

import org.apache.commons.lang3.StringUtils;

public class HeightInputDialogHelper {

    public void show(@NonNull Activity activity, int initHeight, @NonNull final OnDateSetListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.height_input, null);
        final EditText heightEditText = (EditText) view.findViewById(R.id.introInput);
        final TextView validationText = (TextView) view.findViewById(R.id.validation_text);
        // A positive initial height is prefilled with the cursor at its end, so 170 puts the
        // cursor at position 3. Zero leaves the field empty.
        heightEditText.setText(initHeight > 0 ? String.valueOf(initHeight) : "");
        heightEditText.setSelection(initHeight == 0 ? 0 : Integer.toString(initHeight).length());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.height);
        builder.setView(view);
        // No listener is given here so the button can be overridden after show. A listener set
        // through the builder would dismiss the dialog on every click.
        builder.setPositiveButton("OK", null);
        final AlertDialog dialog = builder.show();
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = heightEditText.getText().toString();
                // Empty or non-digit text fails StringUtils.isNumeric, so the listener receives 0
                // and the dialog closes.
                if (!StringUtils.isNumeric(text)) {
                    listener.onDateSet(0);
                    dialog.dismiss();
                    return;
                }
                int num = Integer.parseInt(text);
                // Accepts 50 to 280 inclusive. Entering 45 shows the validation text and leaves
                // the dialog open for correction.
                if (num < 50 || num > 280) {
                    validationText.setVisibility(View.VISIBLE);
                } else {
                    listener.onDateSet(num);
                    dialog.dismiss();
                    validationText.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    public interface OnDateSetListener {
        void onDateSet(int height);
    }
}
