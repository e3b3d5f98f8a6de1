/*
 * Static text helpers: number formatting with digit grouping, switching strike-through on a
 * TextView's paint, and removing line breaks.
 */
package jp.lanmezo.coordisnap.util;

import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

	public static String getFormat3SeparatorComma(int num) {
		// Grouping follows the default locale, and the minimum width is 3, so 1234567 gives
		// "1,234,567" and 5 gives "  5".
		return String.format("%1$,3d", num);
	}

	public static void setStrike(TextView text) {
		TextPaint paint = text.getPaint();
		paint.setFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		paint.setAntiAlias(true);
	}

	public static void removeStrike(TextView text) {
		TextPaint paint = text.getPaint();
		// Clears only the strike bit and keeps the other paint flags.
		paint.setFlags(text.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		paint.setAntiAlias(true);
	}

	public static String removeNewLine(String originStr) {
		return StringUtils.isEmpty(originStr) ? "" : originStr.replaceAll("\\r\\n|\\n\\r|\\n|\\r", "");
	}
}
