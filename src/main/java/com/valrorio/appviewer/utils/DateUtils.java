/*
 * Parses ISO-style date strings into Date objects, compares dates by day or month, formats dates,
 * and turns an elapsed time into a localized age text. The parse methods share mutable
 * SimpleDateFormat instances held in static fields and are static synchronized, so they run one at
 * a time under the class lock. On failure they log and return null instead of throwing, while the
 * comparison methods throw on null.
 */
package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;

import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
	private static final MeridianLogger LOG = MeridianLogger.forTag("Dates");

	/**
	 * Z in this pattern reads a numeric offset such as +0100, so this format serves zoned strings
	 * that do not end in the letter Z.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat ISO_FORMAT_ZONE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * With no zone field, text is read in the format's time zone, which is the default zone unless
	 * changed.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat ISO_FORMAT_LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Before API N the pattern letter X is not available, so the local pattern without a zone is
	 * used.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat ISO_FORMAT_SDK = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX"));

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mmaa");

	/**
	 * Returns null for null, empty or unparseable input.
	 */
	@SuppressLint("SimpleDateFormat")
	public static synchronized Date parseDate(String date)
	{
		if (Strings.isNullOrEmpty(date))
			return null;
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			{
				// Before N, a trailing Z picks ISO_FORMAT_SDK, which has no zone field; all other
				// strings go to ISO_FORMAT_ZONE and must carry a numeric offset.
				if (date.endsWith("Z"))
				{
					// On these versions the pattern cannot read the trailing "Z", so GMT is set on
					// the format to read the time as UTC.
					ISO_FORMAT_SDK.setTimeZone(TimeZone.getTimeZone("GMT"));
					return ISO_FORMAT_SDK.parse(date);
				}
				return ISO_FORMAT_ZONE.parse(date);
			}
			else
			{
				// From API N the X pattern reads the zone from the string itself.
				return ISO_FORMAT_SDK.parse(date);
			}
		}
		catch (ParseException e)
		{
			LOG.e("Error parsing date", e);
			return null;
		}
	}

	/**
	 * Parses a date time, with its zone if it ends in "Z", else as local time.
	 */
	public static synchronized Date parseDateTime(String dateTime) {
		// Null or empty input returns null before any format is touched.
		if (Strings.isNullOrEmpty(dateTime))
			return null;
		try
		{
			// The trim applies only to the check; the untrimmed string is what gets parsed.
			if (dateTime.trim().endsWith("Z"))
				return ISO_FORMAT_SDK.parse(dateTime);
			else
				return ISO_FORMAT_LOCAL.parse(dateTime);
		}
		catch (ParseException e)
		{
			LOG.e("Error parsing date", e);
			return null;
		}
	}

	/**
	 * Drops the zone and reads the rest as local time: a trailing "Z" is cut off, otherwise the
	 * last seven characters are. Any failure, including input shorter than seven characters,
	 * returns null.
	 */
	public static synchronized Date parseDateWithoutZone(String date)
	{
		if (Strings.isNullOrEmpty(date))
			return null;

		try
		{
			String newDate;
			if (date.endsWith("Z"))
			{
				newDate = date.substring(0, date.length() - 1);
			}
			else
			{
				newDate = date.substring(0, date.length() - 7);
			}
			// DateFormat.parse(String) may stop before the end of the text, so characters left
			// after the seconds do not cause a failure.
			return ISO_FORMAT_LOCAL.parse(newDate);
		}
		catch (ParseException pe)
		{
			LOG.e("Error parsing date", pe);
			return null;
		}
		catch (Throwable t)
		{
			// Unlike a ParseException, these failures are not logged.
			return null;
		}
	}

	/**
	 * Throws IllegalArgumentException on null. Both dates are compared in the default time zone.
	 */
	public static boolean isSameMonth(final Date date1, final Date date2)
	{
		if (date1 == null || date2 == null)
		{
			throw new IllegalArgumentException("The date must not be null");
		}
		final Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		final Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		// The Date overloads only wrap each date in a Calendar and defer to the Calendar overloads
		// below.
		return isSameMonth(cal1, cal2);
	}

	public static String formatDate(Date date, String format)
	{
		// The format argument is a skeleton; getBestDateTimePattern orders its fields for the
		// default locale.
		String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
		// E.g. the skeleton "MMMd" yields "MMM d" in US English and "d MMM" in British English.
		return DateFormat.format(pattern, date).toString();
	}

	/**
	 * Formats with the pattern as given, e.g. "hh:mmaa" gives "09:00AM".
	 */
	public static String format(Date date, String pattern)
	{
		return DateFormat.format(pattern, date).toString();
	}

	public static boolean isSameDay(final Date date1, final Date date2)
	{
		if (date1 == null || date2 == null)
		{
			throw new IllegalArgumentException("The date must not be null");
		}
		final Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		final Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	public static boolean isSameMonth(final Calendar cal1, final Calendar cal2)
	{
		if (cal1 == null || cal2 == null)
		{
			throw new IllegalArgumentException("The date must not be null");
		}
		// The ERA check keeps BC and AD years with the same number apart.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	public static boolean isSameDay(final Calendar cal1, final Calendar cal2)
	{
		if (cal1 == null || cal2 == null)
		{
			throw new IllegalArgumentException("The date must not be null");
		}
		// Checking DAY_OF_YEAR alone would match the same day in different years, hence YEAR and
		// ERA as well.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Formats an age as days, hours, minutes or seconds.
	 * @param res Resources required for i18n strings.
	 * @param ms Milliseconds ago.
	 * @return A formatted age string.
	 */
	public static String formatAge(Resources res, long ms)
	{
		// A negative age, for example from clock skew, is shown as "now".
		if (ms < 0)
			return res.getString(R.string.fts_last_heard_now);
		else
		{
			// Only the largest non-zero unit chooses the format. Example: 90,061,000 ms is 1 day,
			// 1 h, 1 min, 1 s and uses the days format. The day divisor 86,400,000 still fits in
			// an int.
			long days = ms / (1000 * 60 * 60 * 24);
			// Each unit takes the remainder under the next larger unit, so hours stay within 0 to
			// 23 and minutes within 0 to 59; with the example, 3,661,000 ms remain after whole
			// days, giving 1 hour, and then 61,000 ms, giving 1 minute.
			long hours = (ms % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			long minutes = ((ms % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
			// Seconds use the remainder modulo one minute directly, which equals the nested
			// remainder; 90,061,000 % 60,000 is 1,000, so 1 second.
			long seconds = (ms % (1000 * 60)) / 1000;

			// The days format also shows hours and minutes, the hours format shows minutes, and
			// below one minute the seconds form is used, including 0 for ages under 1000 ms.
			if (days > 0)
				return res.getString(R.string.fts_age_format_days, days, hours, minutes);
			else if (hours > 0)
				return res.getString(R.string.fts_age_format_hours, hours, minutes);
			else if (minutes > 0)
				return res.getString(R.string.fts_age_format_minutes, minutes);
			else
				return res.getString(R.string.fts_age_format_seconds, seconds);
		}
	}

}
