package com.pelrero.omniid.omnitel;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public class Utils {
	private static final Locale LITHUANIAN = new Locale("lt");

	private static final String LITHUANIAN_LETTERS = "ąčęėįšųūž";
	private static final String LATIN_LETTERS = "aceeisuuz";

	/**
	 * Index of the column to read, or -1 when there is no value: no cursor, no current row, no
	 * such column or a null value.
	 */
	private static int getValueIndex(Cursor cursor, String column) {
		if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			return -1;
		}
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) {
			return -1;
		}
		return index;
	}

	public static String getCursorString(Cursor cursor, String column) {
		int index = getValueIndex(cursor, column);
		return index < 0 ? "" : cursor.getString(index);
	}

	public static int getCursorInt(Cursor cursor, String column) {
		int index = getValueIndex(cursor, column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	public static long getCursorLong(Cursor cursor, String column) {
		int index = getValueIndex(cursor, column);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	public static double getCursorDouble(Cursor cursor, String column) {
		int index = getValueIndex(cursor, column);
		return index < 0 ? 0 : cursor.getDouble(index);
	}

	/**
	 * "350 m" below a kilometre, "1,2 km" from there on. A point at the user's own place can come
	 * back from DistanceUtils.convertToMeters as NaN (acos of a value just above 1); it shows as
	 * "0 m".
	 */
	public static String getDistance(double meters) {
		if (meters < 1000 || Double.isNaN(meters)) {
			return Math.round(meters) + " m";
		}
		return String.format(LITHUANIAN, "%.1f km", meters / 1000);
	}

	/**
	 * Ending of the stem "pasiūlym-" for a count: nominative "as", "ai", "ų" (1 pasiūlymas,
	 * 2 pasiūlymai, 10 pasiūlymų), or with nominative false the accusative "ą", "us", "ų".
	 */
	public static String getSuffix(int count, boolean nominative) {
		int form = getPluralForm(count);
		if (form == 0) {
			return nominative ? "as" : "ą";
		} else if (form == 1) {
			return nominative ? "ai" : "us";
		}
		return "ų";
	}

	/**
	 * A number of days in words, e.g. "1 diena", "5 dienos", "11 dienų".
	 */
	public static String getTimeLength(int days) {
		String[] words = { "diena", "dienos", "dienų" };
		return days + " " + words[getPluralForm(days)];
	}

	/**
	 * Lithuanian plural form for a count: 0 for 1, 21, 31..., 1 for 2–9, 22–29..., 2 for 0,
	 * 10–20, 30...
	 */
	private static int getPluralForm(int count) {
		int n = Math.abs(count);
		if (n % 10 == 1 && n % 100 != 11) {
			return 0;
		} else if (n % 10 >= 2 && (n % 100 < 11 || n % 100 > 19)) {
			return 1;
		}
		return 2;
	}

	/**
	 * Text that DB's "query" filter matches word prefixes against: lower case, anything but
	 * letters and digits turned into single spaces. The query typed into the screens reaches the
	 * filter as it was typed, so the words are kept with their Lithuanian letters and, when they
	 * have any, once more with them folded to Latin ones ("žuvis zuvis"): "žuv" and "zuv" both
	 * find it.
	 */
	public static String getIndexString(String text) {
		String index = text.toLowerCase(LITHUANIAN).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();

		StringBuilder folded = new StringBuilder(index);
		for (int i = 0; i < folded.length(); i++) {
			int letter = LITHUANIAN_LETTERS.indexOf(folded.charAt(i));
			if (letter >= 0) {
				folded.setCharAt(i, LATIN_LETTERS.charAt(letter));
			}
		}

		return index.contentEquals(folded) ? index : index + " " + folded;
	}

	public static String implode(String glue, List<Integer> ids) {
		return TextUtils.join(glue, ids);
	}

	public static String implode(String glue, String[] parts) {
		return TextUtils.join(glue, parts);
	}
}
