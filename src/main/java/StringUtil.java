/*
 * Small string helpers with no shared state: split on one separator, pull out double-quoted
 * pieces, replace substrings, and parse integers with hex support and a fallback value;
 * splitQuoted relies on replaceAll to unescape quotes.
 */
import java.util.Vector;

/* StringUtil class for J2ME Applications */
public final class StringUtil {
	
	public static final String[] split(String text, char separator) {

		if (text == null)
			return null;
		else {
			int begin = 0, end = 0;
			Vector v = new Vector();
			// With no separator the whole text comes back untrimmed as a single element.
			if ((end = text.indexOf(separator)) < 0)
				return new String[] {
					text
				}; // just one element exists in string
			while (end >= 0) {
				String piece;
				if ((piece = text.substring(begin, end).trim()).length() > 0)
					v.addElement(piece);
				begin = end + 1;
				end = text.indexOf(separator, begin);
			}
			if (begin <= text.length() - 1) {
				String piece;
				if ((piece = text.substring(begin).trim()).length() > 0)
					v.addElement(piece);
			}
			// If every piece was blank the result stays null rather than an empty array, so
			// split(" , ", ',') returns null.
			String result[] = null;
			if (v.size() > 0) result = new String[v.size()];
			if (result != null) v.copyInto(result);
			return result;
		}
	}

	public static final String[] splitQuoted(String str) {
		Vector v = new Vector();
		boolean inQuotes = false;
		char prevchar = 0;
		String temp = "";
		
		for (int i = 0; i < str.length(); i++) {
			char c;
			// A quote after a backslash counts as text; text outside quotes is dropped at the next
			// opening quote, and an unclosed quote's text is lost.
			if ((c = str.charAt(i)) == '"' && prevchar != '\\') {
				inQuotes = !inQuotes;
				if (!inQuotes) v.addElement(StringUtil.replaceAll(temp,
						"\\\"", "\""));
				temp = "";
			} else {
				temp += c;
			}
			prevchar = c;
		}
		
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	public static final String replaceAll(String str, String removable,
			String containable) {
		int start;
		if ((start = str.indexOf(removable)) >= 0)
			for (; start >= 0; start = str.indexOf(removable, start + containable.length())) {
				str = str.substring(0, start) + containable
						+ str.substring(start + removable.length(), str.length());
			}
		return str;
	}

	public static final int parseIntOrDefault(String text, int defaultVal) {
		try {
			int hexIndex;
			// An 'x' after the first character switches to hex, so "0x1F" parses "1F" as 31; null
			// or unparsable text yields defaultVal.
			if ((hexIndex = text.toLowerCase().indexOf('x')) > 0) {
				return Integer.parseInt(text.substring(hexIndex + 1), 16);
			} else {
				return Integer.parseInt(text);
			}
		} catch (Exception ex) {
			return defaultVal;
		}
	}
	
}
