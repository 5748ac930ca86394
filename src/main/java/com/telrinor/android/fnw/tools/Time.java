/*
 * Static helpers that turn durations and dates into display strings. Each delta formatter splits a
 * value into days, hours, minutes and seconds by integer division and modulo. It then builds a
 * positional format pattern holding only the fields that apply. The word form uses localized
 * labels from app resources, and ISO yyyy-MM-dd dates are reformatted to the device's default date
 * style.
 */
package com.telrinor.android.fnw.tools;

import android.content.res.Resources;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collection of time related utilities
 */
@SuppressWarnings("deprecation")
public class Time {

	/**
	 * Label caches used only by formatDateWithWords; the int locals of the same names in the delta
	 * formatters hide them.
	 */
	public static String minutes = null;
	public static String seconds = null;

	/**
	 * Format difference
	 * 
	 * @param delta
	 *            difference in milliseconds
	 */
	public static String formatDeltaInMS(long delta) {
		// Zero and negative deltas both get "-".
		String sign = delta>0?"+":"-";
		delta = Math.abs(delta);
		int millis = (int) Math.floor(delta % 1000);
		int seconds = (int) Math.floor((delta / 1000) % 60);
		int minutes = (int) Math.floor((delta / (1000 * 60)) % 60);
		int hours = (int) Math.floor((delta / (1000 * 60 * 60)) % 24);
		int days = (int) Math.floor((delta / (1000 * 60 * 60 * 24)));
		// The hours field uses %.2s on an Integer, so it has no zero padding. For example,
		// 90061001 ms gives "+1 1:01:01.001".
		return String.format("%6$s%5$d %4$.2s:%3$02d:%2$02d.%1$03d", millis,
				seconds, minutes, hours, days,sign).trim();
	}

	/**
	 * Leading fields are left out until a nonzero one appears, and every field after it is forced.
	 * For example, 3725 gives "1:02:05", and 45 without a sign gives "45".
	 */
	public static String formatDeltaInS(long delta, boolean displayPlus) {
		String sign = delta>0?"+":"-";
		delta = Math.abs(delta);
		String pattern = "";
		if(displayPlus || "-".equals(sign))
			pattern += "%6$s";
		int days = (int) Math.floor((delta / (60 * 60 * 24)));
		boolean force = false;
		if (days > 0) {
			pattern += "%5$s ";
			force = true;
		}
		int hours = (int) Math.floor((delta / (60 * 60)) % 24);
		if (hours > 0 || force) {
			pattern += "%4$.2s";
			force = true;
		}
		int minutes = (int) Math.floor((delta / (60)) % 60);
		if (minutes > 0 || force) {
			// Adds the separator only when a field or sign already precedes.
			pattern = !"".equals(pattern) ? pattern += ":" : pattern;
			pattern += "%3$02d";
			force = true;
		}
		int seconds = (int) Math.floor(delta % 60);
		if (seconds > 0 || force) {
			if (!"".equals(pattern))
				pattern += ":%2$02d";
			else
				pattern += "%2$01d";
		}
		// Arguments are positional to match the pattern indexes; index 1 is an unused 0
		// placeholder.
		return String.format(pattern, 0, seconds, minutes, hours, days,sign).trim();
	}

	/**
	 * From one day upward, this returns only the day count with its plural label, and the sign is
	 * dropped. Below one day it behaves like formatDeltaInS without the days field.
	 */
	public static String formatDeltaInSLarge(long delta, boolean displayPlus,
			Resources res) {
		String sign = delta>0?"+":"-";
		delta = Math.abs(delta);
		String pattern = "";
		if(displayPlus || "-".equals(sign))
			pattern += "%6$s";
		int days = (int) Math.floor((delta / (60 * 60 * 24)));
		if (days > 0)
			return String.format("%s %s", days, res.getQuantityString(
					R.plurals.day, days));
		boolean force = false;
		int hours = (int) Math.floor((delta / (60 * 60)) % 24);
		if (hours > 0 || force) {
			pattern += "%4$.2s";
			force = true;
		}
		int minutes = (int) Math.floor((delta / (60)) % 60);
		if (minutes > 0 || force) {
			pattern = !"".equals(pattern) ? pattern += ":" : pattern;
			pattern += "%3$02d";
			force = true;
		}
		int seconds = (int) Math.floor(delta % 60);
		if (seconds > 0 || force) {
			if (!"".equals(pattern))
				pattern += ":%2$02d";
			else
				pattern += "%2$01d";
		}
		return String.format(pattern, 0, seconds, minutes, hours, days,sign).trim();
	}

	/**
	 * Format a number of seconds as words (minutes and seconds)
	 * 
	 * @param nbOfSec
	 *            number of seconds
	 */
	public static String formatDateWithWords(int nbOfSec) {

		// Labels are resolved once from resources and reused on later calls.
		if (minutes == null)
			minutes = TelriNorApp.app.getString(R.string.minutes);

		if (seconds == null)
			seconds = TelriNorApp.app.getString(R.string.seconds);

		String res = "";

		// For example, 125 gives "2 <minutes> 5 <seconds>", and 0 gives an empty string.
		if (nbOfSec >= 60) {
			res += Integer.toString(nbOfSec / 60) + " " + minutes;
		}
		if ((nbOfSec % 60) != 0) {
			if (!"".equals(res))
				res += " ";
			res += Integer.toString(nbOfSec % 60) + " " + seconds;
		}

		return res;
	}
	
	/**
	 * One lazily created instance is shared by all callers.
	 */
	private static SimpleDateFormat ISOFormat = null;
	
	public static SimpleDateFormat getISOFormat(){
		if(ISOFormat == null)
			ISOFormat = new SimpleDateFormat("yyyy-MM-dd");
		return ISOFormat;
	}
	
	/**
	 * Convert ISO formatted date to local one
	 * 
	 * @param originDate
	 *            date to convert 
	 * 
	 * @return localized version of input date
	 */
	public static String formatIsoDateToLocale(final String originDate) {

		String res = "";
		Date d;
		// An input that cannot be parsed yields an empty string.
		try {
			d = getISOFormat().parse(originDate);
			res = SimpleDateFormat.getDateInstance().format(d);
		} catch (ParseException e) {
		}
		return res;
	}
}
