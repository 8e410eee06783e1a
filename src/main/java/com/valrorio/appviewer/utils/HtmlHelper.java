/*
 * Converts HTML snippets into styled text for display, parses color strings with a fallback, and
 * fills an HTML asset template with text and the current theme color. fromHtml picks the
 * Html.fromHtml overload that matches the API level. It passes ListTagHandler so list markup
 * becomes bulleted lines, then trims trailing whitespace from the result.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.InputStream;

import org.xml.sax.XMLReader;

@SuppressWarnings("deprecation")
public class HtmlHelper {

	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("Html");

	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String htmlString) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return trimTrailingWhitespace(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler()));
		}
		else {
			return trimTrailingWhitespace(Html.fromHtml(htmlString, null, new ListTagHandler()));
		}
	}

	/**
	 * Accepts anything Color.parseColor accepts, plus the three-digit "#rgb" shorthand, which is
	 * expanded by doubling each digit: "#1af" becomes "#11aaff". An unparseable value logs a
	 * warning and returns the fixed fallback color. A null argument throws before the try is
	 * reached.
	 */
	public static int parseColor(String color) {
		if (color.length() == 4 && color.charAt(0) == '#') {
			color = "#" + color.charAt(1) + color.charAt(1) +
					color.charAt(2) + color.charAt(2) +
					color.charAt(3) + color.charAt(3);
		}
		try {
			return Color.parseColor(color);
		}
		catch (IllegalArgumentException iae) {
			logger.warn("Invalid color found (%s), using default purple.", color);
			return Color.parseColor("#88689e");
		}
	}

	/**
	 * Null returns an empty string. For "ab \n" (length 4) the loop steps i to 3 and 2, both
	 * whitespace, and stops at 1, returning subSequence(0, 2) = "ab". All-whitespace input leaves
	 * i at -1 and yields an empty sequence.
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence source) {

		if(source == null)
			return "";

		int i = source.length();

		// loop back to the first non-whitespace character
		while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
		}

		return source.subSequence(0, i+1);
	}

	/**
	 * Each opening li emits a newline, a tab and a bullet before the item text. Each closing ul
	 * adds a newline so text after the list starts on its own line. Other tags are ignored.
	 */
	private static class ListTagHandler implements Html.TagHandler {
		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			// ul, the end of a list
			if (tag.equals("ul") && !opening) {
				output.append("\n");
			}
			// li, a list item
			if (tag.equals("li") && opening) {
				output.append("\n\t\u2022");
			}
		}
	}

	/**
	 * Reads the whole asset in a single read sized by available() and decodes it with the platform
	 * default charset. $color is replaced before $text, so a "$color" inside the supplied text
	 * stays literal. Any failure, including a missing current app or theme, returns null.
	 */
	public static String loadTemplate(Context context, String text) {
		try {
			InputStream is = context.getAssets().open("text_template.html");
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			return new String(buffer)
					.replace("$color", MeridianApplication.getCurrentApp().getTheme().getPrimaryColor())
					.replace("$text", text);

		} catch (Throwable e) {
			logger.warn("Error trying to open asset", e);
			return null;
		}
	}

}
