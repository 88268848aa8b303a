/*
 * Turns Joda dates, times and periods into display strings, using patterns picked once for the
 * device locale in init. It also parses strings into DateTime, groups day numbers into DayType
 * sets, and finds the start of the week. Overloads that take a time zone convert through
 * RailsTimeZoneHelper and then reuse the plain overload, and nullable overloads return an empty
 * string for null.
 */
package com.ralrevio.virtualkeypad.helpers

import android.os.Build
import android.text.format.DateFormat
import com.ralrevio.virtualkeypad.R
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.base.BaseSingleFieldPeriod
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.format.PeriodFormat

object TimeHelper {

  internal var timeFormat: String
  internal var weekTimeFormat: String
  internal var dateFormat: String
  internal var monthDayFormatter: String

  internal var isoFormatter = ISODateTimeFormat.dateTimeNoMillis()

  /**
   * dayOfWeek uses Joda numbering, Monday 1 to Sunday 7; SAME_DAY and NEXT_DAY are relative and
   * carry null.
   */
  enum class EndType(val stringId: Int, val dayOfWeek: Int?) {
    SAME_DAY(R.string.same_day, null),
    NEXT_DAY(R.string.next_day, null),
    MONDAY(R.string.monday, 1),
    TUESDAY(R.string.tuesday, 2),
    WEDNESDAY(R.string.wednesday, 3),
    THURSDAY(R.string.thursday, 4),
    FRIDAY(R.string.friday, 5),
    SATURDAY(R.string.saturday, 6),
    SUNDAY(R.string.sunday, 7)
  }

  /**
   * range holds the Joda day numbers each entry covers, which groupDays matches against.
   */
  enum class DayType(val stringId: Int, val range: Set<Int>, val shortId: Int) {
    EVERYDAY(
      stringId = R.string.everyday,
      range = (1..7).toSet(),
      shortId = R.string.everyday
    ),
    WEEKDAYS(
      stringId = R.string.weekdays,
      range = (1..5).toSet(),
      shortId = R.string.wkdays
    ),
    WEEKENDS(
      stringId = R.string.weekends,
      range = (6..7).toSet(),
      shortId = R.string.wkends
    ),
    MONDAY(
      stringId = R.string.monday,
      range = setOf(1),
      shortId = R.string.mon
    ),
    TUESDAY(
      stringId = R.string.tuesday,
      range = setOf(2),
      shortId = R.string.tues
    ),
    WEDNESDAY(
      stringId = R.string.wednesday,
      range = setOf(3),
      shortId = R.string.wed
    ),
    THURSDAY(
      stringId = R.string.thursday,
      range = setOf(4),
      shortId = R.string.thur
    ),
    FRIDAY(
      stringId = R.string.friday,
      range = setOf(5),
      shortId = R.string.fri
    ),
    SATURDAY(
      stringId = R.string.saturday,
      range = setOf(6),
      shortId = R.string.sat
    ),
    SUNDAY(
      stringId = R.string.sunday,
      range = setOf(7),
      shortId = R.string.sun
    )
  }

  /**
   * Greedily takes the widest DayType whose whole range is still uncovered, and the stable sort
   * keeps single days in Monday-to-Sunday order. For {1,2,3,4,5,6}, EVERYDAY fails, WEEKDAYS takes
   * 1–5, WEEKENDS fails on 7 and SATURDAY takes 6, giving [WEEKDAYS, SATURDAY]. Numbers outside
   * 1..7 are ignored, and empty input gives an empty list.
   */
  fun groupDays(days: Set<Int>): List<DayType> {

    val typeList = ArrayList<DayType>()
    var remainder = days.toMutableSet()

    DayType.values().sortedByDescending { it.range.count() }.forEach {
      if ((it.range - remainder).isEmpty()) {
        remainder.removeAll(it.range)
        typeList.add(it)
      }
    }

    return typeList

  }

  fun parseDateTime(obj: Any?): DateTime? {

    // Accepts any object through toString; null or empty text yields null, and other text goes to
    // DateTime.parse, which throws on malformed input.
    val value = obj?.toString() ?: return null

    if (value == "") return null

    return DateTime.parse(value)

  }

  fun formatTime(t: LocalTime): String { return t.toString(timeFormat) }
  fun formatTime(t: DateTime?): String { return t?.toString(timeFormat) ?: "" }
  fun formatTime(t: DateTime, timeZone: String): String { return formatTime(
    RailsTimeZoneHelper.convertTimeZone(
      t,
      timeZone
    )
  ) }
  fun formatWeekTime(t: DateTime?): String { return t?.toString(weekTimeFormat) ?: "" }

  fun formatDate(t: LocalDate): String { return t.toString(dateFormat) }
  fun formatDate(t: DateTime): String { return t.toString(dateFormat) }
  fun formatDate(t: DateTime, timeZone: String) = formatDate(
    RailsTimeZoneHelper.convertTimeZone(
      t,
      timeZone
    )
  )

  fun formatISOTime(t: DateTime?): String { return t?.toString(isoFormatter) ?: "" }

  fun formatWeekMonthDay(t: DateTime?): String { return t?.toString(monthDayFormatter) ?: "" }

  fun formatStandardPeriod(p: BaseSingleFieldPeriod?): String {
    // normalizedStandard folds overflow into larger fields, so 90 minutes prints as 1 hour and 30
    // minutes.
    return PeriodFormat.getDefault().print(p?.toPeriod()?.normalizedStandard())
  }

  fun startOfWeek(): LocalDate {
    val calendar = Calendar.getInstance()
    // Calendar counts Sunday as 1, Joda counts Monday as 1 and Sunday as 7
    val startDay = calendar.firstDayOfWeek - 1
    // A Calendar Sunday becomes 0 after the shift and maps to Joda's 7, so a locale whose first
    // day is Sunday goes 1 → 0 → 7.
    val findDay = if (startDay == 0) 7 else startDay
    val today = LocalDate(DateTimeZone.UTC)
    val start = today.withDayOfWeek(findDay)
    // withDayOfWeek stays inside Joda's Monday-based week, so a Sunday start lands after a
    // Wednesday today; stepping back one week gives the previous Sunday.
    return if (start.isAfter(today)) start.minusWeeks(1) else start
  }

  init {
    // From API 18, getBestDateTimePattern adapts the skeletons to the locale, and older devices
    // get fixed patterns; both branches must set all four fields because they have no
    // initializers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      timeFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "h:mm aa")
      weekTimeFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE h:mm aa")
      dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MM dd")
      monthDayFormatter = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM d")
    } else {
      timeFormat = "h:mm aa"
      weekTimeFormat = "EEE h:mm aa"
      dateFormat = "MM dd yyyy"
      monthDayFormatter = "E, MMM d"
    }

  }

}
