package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextViewのsuggestをゼロ文字でも表示させるため
 */
public class AutoCompleteTextViewZeroSuggest extends AutoCompleteTextView {
    /**
     * インスタンス生成用コンストラクタ。
     * プログラムからAutoCompleteTextViewを動的に生成する場合に用いる。
     *
     * @param context {@link Context}
     */
    public AutoCompleteTextViewZeroSuggest(Context context) {
        super(context);
    }

    /**
     * インスタンス生成用コンストラクタ。
     * XMLレイアウト定義されたAutoCompleteTextViewを利用する場合に用いる。
     *
     * @param context {@link Context}
     * @param attrs   {@link AttributeSet}
     */
    public AutoCompleteTextViewZeroSuggest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * インスタンス生成用コンストラクタ。
     * XMLレイアウト定義されたAutoCompleteTextViewを利用する場合に用いる。
     * 特定のスタイルを適用する場合は、第3引数でスタイルIDを指定する。
     *
     * @param context      {@link Context}
     * @param attrs        {@link AttributeSet}
     * @param defStyleAttr スタイルID
     */
    public AutoCompleteTextViewZeroSuggest(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opens the suggestion list on every touch, even with no text typed, but only when the adapter
     * has more than one entry. An adapter must be set before the first touch. The event still goes
     * to normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter().getCount() > 1) {
            showDropDown();
        }

        return super.onTouchEvent(event);
    }
}
