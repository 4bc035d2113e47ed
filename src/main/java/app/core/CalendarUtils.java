/*
 * Answers time-of-day, season and holiday-window questions and converts between millisecond times
 * and small int arrays, reading the device clock in the default time zone. Each query formats a
 * Date through one single-field SimpleDateFormat and parses the text back to an int, so hours run
 * 0 to 23 and months 1 to 12. isInEventWindow computes the Easter window lazily through
 * computeEventDates and caches it in eventDates. getSeason also reads the current position from
 * GridMath and a saved hemisphere from AppPrefs.
 */
package app.core;

import app.cards.RatingPair;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class CalendarUtils {
	/**
	 * The first two items are the month and day when the Easter window starts,
	 * the last two are the ones where it ends.
	 */
	private static int[] eventDates;

	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat yearFormat;
	private static SimpleDateFormat monthFormat;
	private static SimpleDateFormat dayFormat;
	private static SimpleDateFormat hourFormat;
	private static SimpleDateFormat minuteFormat;
	private static SimpleDateFormat secondFormat;

	static {
		// The unpadded "y-M-d" pattern serves both for parsing in toMillis and computeEventDates
		// and for the day comparison in isSameDay.
		dateFormat = new SimpleDateFormat("y-M-d", Locale.US);
		yearFormat = new SimpleDateFormat("y", Locale.US);
		monthFormat = new SimpleDateFormat("M", Locale.US);
		dayFormat = new SimpleDateFormat("d", Locale.US);
		hourFormat = new SimpleDateFormat("H", Locale.US);
		minuteFormat = new SimpleDateFormat("m", Locale.US);
		secondFormat = new SimpleDateFormat("s", Locale.US);
	}

	/**
	 * Computes and caches the Easter window (from the day before Easter to two days after).
	 */
	private static void computeEventDates() {
		try {
			// Compute the Easter date of the current year
			final Date today = new Date();
			final int yyyy = Integer.parseInt(yearFormat.format(today));
			// This integer arithmetic yields Easter Sunday's month in mm and day in dd2. When t
			// works out to 9, mm is (9+90)/25 = 3 and dd2 is (9+19+3)%32 = 31, which is March 31.
			final int a = yyyy % 19;
			final int q = yyyy / 100, r = yyyy % 100;
			final int qDiv4 = q / 4, qMod4 = q % 4;
			final int b = (8 * q + 13) / 25;
			final int c = (19 * a + q - qDiv4 - b + 15) % 30;
			final int rDiv4 = r / 4, rMod4 = r % 4;
			final int dd = (a + 11 * c) / 319;
			final int d = (2 * qMod4 + 2 * rDiv4 - rMod4 - c + dd + 32) % 7;
			final int t = c - dd + d;
			final int mm = (t + 90) / 25;
			final int dd2 = (t + 19 + mm) % 32;

			final int[] dates = new int[4];
			final Calendar calendar = Calendar.getInstance();

			// Compute the easter date in the calendar
			calendar.setTime(dateFormat.parse(yyyy + "-" + mm + "-" + dd2));

			// Subtract a day for the events and compute the window start
			calendar.add(Calendar.DAY_OF_MONTH, -1);

			// Month and day are read after the Calendar shift so that month rollover is handled:
			// Easter on March 31 gives a start of March 30.
			Date date = new Date(calendar.getTimeInMillis());
			dates[0] = Integer.parseInt(monthFormat.format(date));
			dates[1] = Integer.parseInt(dayFormat.format(date));

			// Now compute the window end
			calendar.add(Calendar.DAY_OF_MONTH, 3);

			// Adding three days to the start lands two days after Easter, so the March 31 example
			// ends on April 2.
			date = new Date(calendar.getTimeInMillis());
			dates[2] = Integer.parseInt(monthFormat.format(date));
			dates[3] = Integer.parseInt(dayFormat.format(date));

			// The cache is assigned only after all four fields are filled, so a parse failure
			// leaves eventDates null, and the next isInEventWindow call tries again.
			eventDates = dates;
		} catch (final ParseException pe) {
			pe.printStackTrace();
		}
	}

	/**
	 * date holds year, month and day. The result is local midnight of that date plus offset
	 * two-hour blocks, so offset 3 adds 21,600,000 ms. A parse failure is logged, and counting
	 * then starts from 0 millis.
	 */
	public static long toMillis(int[] date, int offset) {
		long result;
		try {
			result = dateFormat.parse(date[0] + "-" + date[1] + "-" + date[2]).getTime();
		} catch (final ParseException pe) {
			pe.printStackTrace();
			result = 0;
		}
		return result + offset * 7200 * 1000;
	}

	public static String getDayPeriod() {
		final Date date = new Date();

		// Daytime starts at 6am
		final int hour = Integer.parseInt(hourFormat.format(date));
		// Hours 6 through 17 count as day; from 18:00 until 6:00 it is night.
		if ((hour >= 6) && (hour < 18)) {
			return "day";
		} else {
			return "night";
		}
	}

	public static int getHourBlock() {
		final int hour = Integer.parseInt(hourFormat.format(new Date()));
		// Splits the day into twelve two-hour blocks numbered 0 to 11; an hour of 13 gives block
		// 6.
		return hour / 2;
	}

	public static String getSeason() {
		// Hemisphere from the current latitude, else from the last saved one
		final RatingPair point = GridMath.currentPoint;
		final BigDecimal latitude = point != null ? point.first : null;
		Boolean north = null;
		if (latitude != null) {
			// A latitude of exactly 0 counts as northern.
			north = latitude.signum() >= 0;
		}
		if (north == null) {
			final String ls = AppPrefs.getLastHemisphere();
			if (ls != null) {
				// Any saved value other than "N" (in any case) means southern.
				north = ls.equalsIgnoreCase("N");
			}
		}
		if (north != null) {
			final Date date = new Date();
			final int day = Integer.parseInt(dayFormat.format(date));
			final int month = Integer.parseInt(monthFormat.format(date));
			// Seasons change on the 21st of March, June, September and December. The southern
			// hemisphere gets the opposite season, so June 21 in the south is "winter".
			switch (month) {
			case 12:
				if (day <= 20) {
					// Fall or spring
					return north ? "autumn" : "spring";
				}

				// Winter or summer
				return north ? "winter" : "summer";

			case 1:
			case 2:
				return north ? "winter" : "summer";

			case 3:
				if (day <= 20) {
					// Winter or summer
					return north ? "winter" : "summer";
				}

				// Spring or Fall
				return north ? "spring" : "autumn";

			case 4:
			case 5:
				return north ? "spring" : "autumn";

			case 6:
				if (day <= 20) {
					// Spring or fall
					return north ? "spring" : "autumn";
				}

				// Summer or winter
				return north ? "summer" : "winter";

			case 7:
			case 8:
				return north ? "summer" : "winter";

			case 9:
				if (day <= 20) {
					// Summer or winter
					return north ? "summer" : "winter";
				}

				// Fall or spring
				return north ? "autumn" : "spring";

			case 10:
			case 11:
				return north ? "autumn" : "spring";
			}
		}
		// When no hemisphere is known, the result falls back to "spring".
		return "spring";
	}

	public static int[] getCurrentFields() {
		return toFields(System.currentTimeMillis());
	}

	public static int[] toFields(long time) {
		// The fields run in this order: year, month 1 to 12, day of month, hour 0 to 23, minute.
		final int[] fields = new int[5];
		final Date date = new Date(time);
		fields[0] = Integer.parseInt(yearFormat.format(date));
		fields[1] = Integer.parseInt(monthFormat.format(date));
		fields[2] = Integer.parseInt(dayFormat.format(date));
		fields[3] = Integer.parseInt(hourFormat.format(date));
		fields[4] = Integer.parseInt(minuteFormat.format(date));
		return fields;
	}

	public static int[] getCurrentDate() {
		return toDateFields(System.currentTimeMillis());
	}

	public static int[] toDateFields(long time) {
		final int[] date = new int[3];
		final Date dateObj = new Date(time);
		date[0] = Integer.parseInt(yearFormat.format(dateObj));
		date[1] = Integer.parseInt(monthFormat.format(dateObj));
		date[2] = Integer.parseInt(dayFormat.format(dateObj));
		return date;
	}

	public static boolean isChristmas() {
		final Date date = new Date();
		final int month = Integer.parseInt(monthFormat.format(date));
		final int day = Integer.parseInt(dayFormat.format(date));

		// True from December 23 through December 26, both days included.
		return (month == 12) && (day >= 23) && (day <= 26);
	}

	public static boolean isFivePm() {
		final int hour = Integer.parseInt(hourFormat.format(new Date()));
		// True for the whole hour from 17:00 to 17:59.
		return hour == 17;
	}

	/**
	 * Is today within the Easter window (start and end inclusive)?
	 */
	public static boolean isInEventWindow() {
		if (eventDates == null) {
			computeEventDates();
		}
		// This second check is needed because computeEventDates leaves eventDates null after a
		// parse failure.
		if (eventDates == null) {
			return false;
		}

		final Date date = new Date();
		final int month = Integer.parseInt(monthFormat.format(date));
		final int day = Integer.parseInt(dayFormat.format(date));

		// The event occurs on a specific date range
		if (eventDates[0] == eventDates[2]) {
			// Start and end in the same month
			return (month == eventDates[0]) && (day >= eventDates[1]) && (day <= eventDates[3]);
		} else {
			// A window that crosses a month end, such as March 30 to April 2, matches days on or
			// after the start in the first month or on or before the end in the second. A four-day
			// span covers at most two months.
			return ((month == eventDates[0]) && (day >= eventDates[1])) ||
				((month == eventDates[2]) && (day <= eventDates[3]));
		}
	}

	public static boolean isHalloweenWindow() {
		final Date date = new Date();
		final int month = Integer.parseInt(monthFormat.format(date));
		final int day = Integer.parseInt(dayFormat.format(date));

		// True from October 28 through November 1.
		return ((month == 10) && (day >= 28)) ||
			((month == 11) && (day == 1));
	}

	public static boolean isInYearRange() {
		final Date date = new Date();
		final int year = Integer.parseInt(yearFormat.format(date));
		final int month = Integer.parseInt(monthFormat.format(date));
		final int day = Integer.parseInt(dayFormat.format(date));
		// Only the year decides the result, checked against a fixed inclusive range.
		return (year >= 2020) && (year <= 2022);
	}

	public static boolean isMidnight() {
		final Date date = new Date();
		final int hour = Integer.parseInt(hourFormat.format(date));
		// The checks fall through in turn, so the result is true only during the first second of
		// the day, 00:00:00.
		if (hour > 0) {
			return false;
		}
		final int minute = Integer.parseInt(minuteFormat.format(date));
		if (minute > 0) {
			return false;
		}
		final int second = Integer.parseInt(secondFormat.format(date));
		return second <= 0;
	}

	public static boolean isNewYearWindow() {
		final Date date = new Date();
		final int month = Integer.parseInt(monthFormat.format(date));
		final int day = Integer.parseInt(dayFormat.format(date));
		// True from December 30 through January 2, across the change of year.
		return ((month == 12) && (day >= 30)) ||
			((month == 1) && (day <= 2));
	}

	public static String formatDuration(long difference) {
		// 3,725,000 ms gives h=1, m=2, s=5 and the text "1h 2m 5s". Zero parts are left out and
		// hours do not wrap at 24. Anything under one second returns an empty string.
		final int s = (int) (difference / 1000) % 60;
		final int m = (int) ((difference / (1000 * 60)) % 60);
		final int h = (int) (difference / (1000 * 60 * 60));
		String diff = "";
		if (h > 0) {
			diff += " " + h + "h";
		}
		if (m > 0) {
			diff += " " + m + "m";
		}
		if (s > 0) {
			diff += " " + s + "s";
		}
		if (!diff.isEmpty()) {
			// Drops the space placed before the first part.
			diff = diff.substring(1);
		}
		return diff;
	}

	public static boolean isSameDay(long x, long y) {
		// Two times count as the same day when their local y-M-d strings match, whatever the hour.
		return dateFormat.format(new Date(x)).equalsIgnoreCase(dateFormat.format(new Date(y)));
	}
}
