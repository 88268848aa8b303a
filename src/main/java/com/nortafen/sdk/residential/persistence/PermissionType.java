/*
 * Holds the string values used for permission types and acceptance status, maps type strings to
 * Key.Type, and builds readable permission labels. All members are static and share no state.
 * toUserString is the entry point for labels: scheduled permissions go through describeSchedule,
 * which uses isAllDay and formatClockTime, and guest permissions go through getSecondsRemaining,
 * which uses parseUtcDate.
 */
package com.nortafen.sdk.residential.persistence;

import android.text.TextUtils;

import com.nortafen.sdk.residential.key.Key;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class PermissionType {

	/**
	 * toKeyType matches the constant values, not their names, so Anytime is matched by "Guest" and
	 * Guest by "Free".
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Types {}
	/**
	 * User has owner-level permissions
	 */
	public static final String Owner = "Owner";
	/**
	 * User has admin-level permissions
	 */
	public static final String Admin = "Admin";
	/**
	 * User has guest-level permissions
	 */
	public static final String Anytime = "Guest";
	/**
	 * User has timed permissions
	 */
	public static final String Scheduled = "TimeLimited";
	/**
	 * User has permissions that will expire.
	 */
	public static final String Guest = "Free";

	// ACCEPTANCE STATUS
	@Retention(RetentionPolicy.SOURCE)
	public @interface PermissionStatus {}
	/**
	 * The permission hasn't been accepted.  Limited functionality.
	 */
	public static final String Pending = "Pending";
	/**
	 * The permission has been accepted
	 */
	public static final String Accepted = "Accepted";
	/**
	 * The permission has been rejected
	 */
	public static final String Rejected = "Rejected";

	/**
	 * Returns a readable description of a schedule.
	 * @param time The start expression: space separated fields, minutes first, then hours; the fifth field
	 *             lists the days ('|' separated, 0 = Sunday) or '*' for every day.
	 * @param bits The end expression: space separated fields, minutes first, then hours.
	 */
	private static String describeSchedule(String time, String bits) {
		// Stays empty if either expression is null, so toUserString would then show only the type
		// name and a trailing space.
		String description = "";
		if (time != null && bits != null) {
			String startHours = "";
			String startMinutes = "";
			String endHours = "";
			String endMinutes = "";
			StringBuilder dayList = new StringBuilder();
			int dayIndex;
			int dayCount = 0;

			// Only fields 0 (minutes), 1 (hours) and 4 (days) are read. A "*" leaves that value
			// empty, which later makes the schedule count as all day.
			StringTokenizer tokenizer = new StringTokenizer(time, " ");
			int timeFieldIndex = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				switch (timeFieldIndex++) {
					case 0:
						if (!token.equals("*")) {
							startMinutes = token;
						}
						break;

					case 1:
						if (!token.equals("*")) {
							startHours = token;
						}

						break;

					case 4:
						if (!token.equals("*")) {
							StringTokenizer t = new StringTokenizer(token, "|");
							dayCount = t.countTokens();
							dayIndex = 1;
							while (t.hasMoreTokens()) {
								// A non-numeric day makes parseInt throw NumberFormatException. A
								// number outside 0–6 appends no name but still gets a separator.
								int dayToken = Integer.parseInt(t.nextToken());
								switch (dayToken) {
									case 0:
										dayList.append("Sundays");
										break;
									case 1:
										dayList.append("Mondays");
										break;
									case 2:
										dayList.append("Tuesdays");
										break;
									case 3:
										dayList.append("Wednesdays");
										break;
									case 4:
										dayList.append("Thursdays");
										break;
									case 5:
										dayList.append("Fridays");
										break;
									case 6:
										dayList.append("Saturdays");
										break;
								}

								// For "1|3|5" this builds "Mondays, Wednesdays, and Fridays". For
								// "0|6" it builds "Sundays and Saturdays".
								if (dayCount == 2 && (dayIndex == 1)) {
									dayList.append(" and ");
								} else if (dayCount > 2 && (dayIndex + 1 == dayCount)) {
									dayList.append(", and ");
								} else if (dayCount != 1 && dayIndex != dayCount) {
									dayList.append(", ");
								}
								dayIndex++;
							}
						} else {
							dayCount = 0;
						}
						// A "*" field, or seven or more day tokens, becomes "every day". If the
						// expression has fewer than five fields this code is never reached, and
						// the list stays empty.
						if (dayCount == 0 || dayCount > 6) {
							dayList = new StringBuilder("every day");
						}
						break;

					default:
						break;
				}
			}

			// Only minutes and hours are taken from the end expression. Any day field in it is
			// ignored.
			tokenizer = new StringTokenizer(bits, " ");
			timeFieldIndex = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				switch (timeFieldIndex++) {
					case 0:
						if (!token.equals("*")) {
							endMinutes = token;
						}
						break;

					case 1:
						if (!token.equals("*")) {
							endHours = token;
						}

						break;

					default:
						break;
				}
			}

			boolean listIsEveryDay = dayList.toString().contains("every day");
			// isAllDay is true whenever any time part is empty, so formatClockTime only ever
			// receives non-empty strings.
			if (!isAllDay(startHours, startMinutes, endHours, endMinutes)) {
				StringBuilder sb = new StringBuilder();
				if (listIsEveryDay) {
					sb.append(dayList).append(" ");
				}
				// For start "30 8 * * 1|3|5" and end "0 17 * * *" this gives "from 8:30 AM to 5:00
				// PM on Mondays, Wednesdays, and Fridays".
				sb.append("from ").append(formatClockTime(startHours, startMinutes)).append(" to ").append(formatClockTime(endHours, endMinutes));
				if (!listIsEveryDay) {
					sb.append(" on ").append(dayList);
				}
				description = sb.toString();
			} else {
				StringBuilder sb = new StringBuilder();
				// Gives "all day every day" or, for example, "all day on Sundays".
				sb.append("all day ");
				if (listIsEveryDay) {
					sb.append(dayList);
				} else {
					sb.append("on ").append(dayList);
				}
				description = sb.toString();
			}
		}
		return description;
	}


	private static boolean isAllDay(String startHours, String startMinutes, String endHours, String endMinutes) {
		// The comparison is on exact strings, so "00" hours or minutes do not count as midnight
		// here.
		return ("0".equals(startHours) && "0".equals(startMinutes) && "23".equals(endHours) && "59".equals(endMinutes)) ||
			(TextUtils.isEmpty(startHours) || TextUtils.isEmpty(startMinutes) || TextUtils.isEmpty(endHours) || TextUtils.isEmpty(endMinutes));
	}

	private static String formatClockTime(String hours, String minutes) {
		boolean am = true;
		int minutesInt = Integer.parseInt(minutes);
		int hoursInt;

		hoursInt = Integer.parseInt(hours);

		// 17 becomes 5 PM, 12 stays 12 PM, and 0 becomes 12 AM. Hours up to 11 keep AM.
		if (hoursInt > 12) {
			hoursInt = hoursInt % 12;
			am = false;
		} else if (hoursInt == 12) {
			am = false;
		} else if (hoursInt == 0) {
			hoursInt = 12;
		}

		// Minutes under 10 get a leading zero, so 9 and 5 give "9:05 AM". Hours are not padded.
		return hoursInt + ":" + (minutesInt < 10 ? "0" + minutesInt : minutesInt) + (am ? " AM" : " PM");
	}


	/**
	 * Converts an expiration date to seconds remaining to/from now
	 *
	 * @param expiration The expiration date in UTC format
	 * @return The number of seconds remaining
	 */
	public static long getSecondsRemaining(String expiration) {
		long result = 0L;
		Date expirationDate = parseUtcDate(expiration);
		if (expirationDate != null) {
			long currentTimeInMs = new Date().getTime();
			// Negative once the expiration has passed, and truncated toward zero. A null or
			// unparseable date yields 0, the same as expiring now.
			result = (expirationDate.getTime() - currentTimeInMs) / 1000L;
		}
		return result;
	}


	private static Date parseUtcDate(String dateUtc) {
		try {
			// The input needs milliseconds, as in "2020-01-01T10:00:00.000", and is read as UTC. A
			// new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between threads.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (dateUtc != null) {
				return formatter.parse(dateUtc);
			}
		} catch (ParseException e) {
			// The failure is logged and null is returned, which getSecondsRemaining turns into 0.
			Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "Failed to parse a string to a date! ");
		}
		return null;
	}

	public static Key.Type toKeyType(String s) {
		// Matching ignores case. A null or unrecognised string falls through to Key.Type.Unknown.
		if (Owner.equalsIgnoreCase(s)) {
			return Key.Type.Owner;
		} else if (Admin.equalsIgnoreCase(s)) {
			return Key.Type.Admin;
		} else if (Anytime.equalsIgnoreCase(s)) {
			return Key.Type.Anytime;
		} else if (Scheduled.equalsIgnoreCase(s)) {
			return Key.Type.Scheduled;
		} else if (Guest.equalsIgnoreCase(s)) {
			return Key.Type.Guest;
		} else {
			return Key.Type.Unknown;
		}
	}

	public static String toUserString(Key.Type type, String time, String bits, String expiration, boolean pending) {
		String result = type.toString();
		if (type.equals(Key.Type.Scheduled)) {
			// time and bits go to describeSchedule as the start and end expressions.
			result = Key.Type.Scheduled.toString() + " " + describeSchedule(time, bits);
		} else if (type.equals(Key.Type.Guest) && expiration != null) {
			long ttl = getSecondsRemaining(expiration);
			// Past expirations are clamped so they show "0 minutes remaining" rather than a
			// negative count.
			if (ttl < 0) {
				ttl = 0;
			}
			long ttlHours = ttl / 3600;
			result = Key.Type.Guest.toString() + " - ";
			// 7200 seconds gives "2 hours" and 5400 gives "1 hour". Below an hour it uses whole
			// minutes, so 90 gives "1 minute" and 30 gives "0 minutes".
			if (ttlHours >= 1) {
				result += ttlHours + " hour";
				if (ttlHours != 1) {
					result += "s";
				}
			} else {
				long ttlMinutes = ttl / 60;
				result += ttlMinutes + " minute";
				if (ttlMinutes != 1) {
					result += "s";
				}
			}
			result += " remaining";
		}
		// The pending suffix is added after every branch, including plain type names.
		if (pending) {
			result = result + " (Pending)";
		}
		return result;
	}
}
