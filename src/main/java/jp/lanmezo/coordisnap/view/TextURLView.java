/*
 * Text view that turns http and https URLs in its text into links routed through a per-user URL
 * built from id.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.util.Linkify;
import android.util.AttributeSet;

import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;

/**
 * URLのリンクをつける
 */
public class TextURLView extends AppCompatTextView {

    public TextURLView(Context context ) {
        super( context, null, 0 );
    }

    public TextURLView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public TextURLView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextWithId(String text, long id) {
        setText(text);

        Pattern pattern = Pattern.compile("https?://[\\w/:%#\\$&\\?\\(\\)~\\.=\\+\\-]+");

        String scheme = String.format(Constants.PAGE_URL_USER_URL_WITH_REDIRECT_FOR_TEXTVIEW, id);

        // Linkify puts scheme in front of a match unless the match already starts with it.
        Linkify.addLinks(this, pattern, scheme);

        setLinkTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
    }
}
