/*
 * Finds the activity's R.id.action_button. It throws RuntimeException when that button is absent.
 * Otherwise it makes the button visible, sets its icon and click listener, and returns it.
 */
package jp.lanmezo.coordisnap.view;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.lanmezo.coordisnap.R;

public final class FloatingActionButtonViewHelper {

    public static FloatingActionButton initialize(final AppCompatActivity activity, final int resouceId, final View.OnClickListener onClickListener) {
        final FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.action_button);

        if (fab == null) {
            throw new RuntimeException("FloatingActionButtonがみつからないよ");
        }

        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(resouceId);
        fab.setOnClickListener(onClickListener);

        return fab;
    }
}
