/*
 * Formats today's date, in the device's default time zone, as a fixed year-month-day string.
 */
package com.ixsavik.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * Today's date, e.g. "2026-12-17".
	 */
	public static String getDate() {
		// Locale.US keeps the digits in ASCII whatever the device's language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
