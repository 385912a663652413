/*
 * Part of the stand-in for the OmniID web service (see OmniIdServer): a minimal JSON reader and
 * writer, because the plain JVM that runs the server has no org.json. Objects are read as
 * LinkedHashMap, arrays as ArrayList, whole numbers as Long and other numbers as Double.
 */
package omniid.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.space();
		if (json.mPos != text.length()) {
			throw json.error("end of text expected");
		}
		return value;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private Object value() {
		space();
		if (mPos >= mText.length()) {
			throw error("value expected");
		}
		char c = mText.charAt(mPos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			mPos++;
			space();
			if (!skip('}')) {
				do {
					space();
					String key = string();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (skip(','));
				expect('}');
			}
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			mPos++;
			space();
			if (!skip(']')) {
				do {
					list.add(value());
					space();
				} while (skip(','));
				expect(']');
			}
			return list;
		}
		if (c == '"') {
			return string();
		}
		if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		}
		if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		}
		if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
			mPos++;
		}
		String number = mText.substring(start, mPos);
		if (number.length() == 0) {
			throw error("value expected");
		}
		if (number.matches("-?\\d+")) {
			return Long.valueOf(number);
		}
		return Double.valueOf(number);
	}

	private String string() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) {
				throw error("unterminated string");
			}
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return out.toString();
			}
			if (c != '\\') {
				out.append(c);
				continue;
			}
			char e = mText.charAt(mPos++);
			switch (e) {
			case 'n': out.append('\n'); break;
			case 't': out.append('\t'); break;
			case 'r': out.append('\r'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'u':
				out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: out.append(e);
			}
		}
	}

	private void space() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private boolean skip(char c) {
		if (mPos < mText.length() && mText.charAt(mPos) == c) {
			mPos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + mPos);
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				quote(out, String.valueOf(entry.getKey()));
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(out, item);
			}
			out.append(']');
		} else if (value instanceof String) {
			quote(out, (String) value);
		} else {
			// Numbers, booleans and null
			out.append(value);
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}
}
