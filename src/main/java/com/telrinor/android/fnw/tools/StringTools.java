/*
 * String joining helper.
 */
package com.telrinor.android.fnw.tools;

import android.text.TextUtils;

import java.util.Arrays;

public class StringTools {
	/**
	 * Joins at most the first most items, e.g. ("a","b","c"), ", ", 2 gives "a, b".
	 */
	public static String join(String[] items, String separator, int most) {
		// A most larger than the array takes all items; a negative most makes Arrays.copyOf throw.
		return TextUtils.join(separator, Arrays.copyOf(items, Math.min(most, items.length)));
	}
}
