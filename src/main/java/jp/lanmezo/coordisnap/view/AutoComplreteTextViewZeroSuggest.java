/*
 * An AutoCompleteTextView that opens its suggestion dropdown on touch, before any text is typed,
 * when the adapter holds more than one entry.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class AutoComplreteTextViewZeroSuggest extends AutoCompleteTextView {

  public AutoComplreteTextViewZeroSuggest(Context context) {
    super(context);
  }

  public AutoComplreteTextViewZeroSuggest(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoComplreteTextViewZeroSuggest(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // With zero or one entries the dropdown is not forced open. The touch still passes to the
    // superclass in every case.
    if (getAdapter().getCount() > 1) {
      this.showDropDown();
    }

    return super.onTouchEvent(event);
  }
}
