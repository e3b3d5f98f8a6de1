/*
 * Click listener that closes its dialog whichever button was pressed.
 */
package jp.lanmezo.coordisnap.view;

import android.content.DialogInterface;

public class DialogDismisser implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
