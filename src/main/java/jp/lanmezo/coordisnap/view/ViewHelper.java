/*
 * Static shortcuts for finding child views by id with a type check, and for setting a click
 * listener or text on the found view.
 */
package jp.lanmezo.coordisnap.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewHelper {
  public static <T extends View> T find(final ViewGroup view,
                                        final int id,
                                        final Class<T> cls) {
    // Class.cast throws ClassCastException for a view of another type and passes null through when
    // the id is not found.
    return cls.cast(view.findViewById(id));
  }

  public static <T extends View> T findAndClick(final View view,
                                                final int id,
                                                final Class<T> cls,
                                                final View.OnClickListener click) {
    // The id must exist, since the listener is set on the result.
    final T v = cls.cast(view.findViewById(id));
    v.setOnClickListener(click);

    return v;
  }

  public static TextView findAndText(final View view, final int id, final String text) {
    final TextView textView = (TextView) view.findViewById(id);
    textView.setText(text);

    return textView;
  }
}
