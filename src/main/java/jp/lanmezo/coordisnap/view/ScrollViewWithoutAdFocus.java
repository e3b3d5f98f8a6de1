/*
 * Filters child focus requests. The superclass, which scrolls to bring the focused child into
 * view, is reached only for non-null focused views that are not WebViews.
 */
package jp.lanmezo.coordisnap.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * WebViewに対してフォーカスしない（＝スクロールしない）ScrollView
 */
public class ScrollViewWithoutAdFocus extends ScrollView {

    public ScrollViewWithoutAdFocus(Context context) {
        super(context);
    }

    public ScrollViewWithoutAdFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithoutAdFocus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ScrollViewWithoutAdFocus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // A null focused view is dropped as well, so the superclass never receives it.
        if (focused != null && !(focused instanceof WebView)) {
            super.requestChildFocus(child, focused);
        }
    }
}
