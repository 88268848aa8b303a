/*
 * Abstract value type for the weekly time window of a key, holding start and end hour and minute
 * plus one flag per weekday. fromStartEndString parses two space-separated, six-field strings into
 * a builder. The start string supplies the start time and the weekdays, and the end string
 * supplies the end time. builder() presets every weekday flag to false, so only days the parser
 * finds are switched on.
 */
package com.nortafen.sdk.residential.key;

import java.util.Calendar;
import java.util.regex.Pattern;

public abstract class KeySchedule {

  /**
   * A string with any other number of space-separated fields is skipped without error, which
   * leaves its times unset.
   */
  private static final int SCHEDULE_TOKEN_COUNT = 6;
  private static final int MINUTE_INDEX = 0;
  private static final int HOUR_INDEX = 1;
  /**
   * The days field lists weekday numbers separated by '|', using Calendar numbering from 1 for
   * Sunday to 7 for Saturday.
   */
  private static final int DAYS_INDEX = 4;

  public abstract String start();
  public abstract String end();

  public abstract int startHour();
  public abstract int startMinute();
  public abstract int endHour();
  public abstract int endMinute();

  public abstract boolean sunday();
  public abstract boolean monday();
  public abstract boolean tuesday();
  public abstract boolean wednesday();
  public abstract boolean thursday();
  public abstract boolean friday();
  public abstract boolean saturday();

  /**
   * Neither argument may be null, since both are dereferenced at once, and a non-numeric field
   * throws NumberFormatException. Example: start "0 9 * * 2|4 *" becomes "0 9 0 0 2|4 0", which
   * gives minute 0 and hour 9, with days 2 and 4 setting monday and thursday. The raw start and
   * end strings are stored only when the start string has six fields.
   */
  public static KeySchedule fromStartEndString(String start, String end) {

    KeySchedule.Builder builder = KeySchedule.builder();

    // we want to replace all '*' characters with '0' so we can parse the numbers
    String startSanitized = start.replace('*', '0');
    String endSanitized = end.replace('*', '0');

    String[] tokens = startSanitized.split(" ");
    if (tokens.length == SCHEDULE_TOKEN_COUNT) {
      builder.startMinute(Integer.parseInt(tokens[MINUTE_INDEX]));
      builder.startHour(Integer.parseInt(tokens[HOUR_INDEX]));
      builder.start(startSanitized);
      builder.end(endSanitized);
      // Pattern.quote is needed because split takes a regex, and a bare '|' would split on the
      // empty string between characters.
      String[] days = tokens[DAYS_INDEX].split(Pattern.quote("|"));
      for (String dayOfWeekToken : days) {
        int day = Integer.parseInt(dayOfWeekToken);
        // Numbers outside 1 to 7 match no case and are ignored.
        switch (day) {
          case Calendar.SUNDAY:
            builder.sunday(true);
            break;
          case Calendar.MONDAY:
            builder.monday(true);
            break;
          case Calendar.TUESDAY:
            builder.tuesday(true);
            break;
          case Calendar.WEDNESDAY:
            builder.wednesday(true);
            break;
          case Calendar.THURSDAY:
            builder.thursday(true);
            break;
          case Calendar.FRIDAY:
            builder.friday(true);
            break;
          case Calendar.SATURDAY:
            builder.saturday(true);
        }
      }
    }

    tokens = endSanitized.split(" ");
    if (tokens.length == SCHEDULE_TOKEN_COUNT) {
      builder.endMinute(Integer.parseInt(tokens[MINUTE_INDEX]));
      builder.endHour(Integer.parseInt(tokens[HOUR_INDEX]));
    }

    return builder.build();
  }

  /**
   * The weekday flags are primitives and are preset here, so fromStartEndString only ever turns
   * days on.
   */
  public static Builder builder() {
    return new AutoValue_KeySchedule.Builder()
        .sunday(false)
        .monday(false)
        .tuesday(false)
        .wednesday(false)
        .thursday(false)
        .friday(false)
        .saturday(false);
  }

  public static abstract class Builder {
    /**
     * Protected, so only this package and subclasses can set the raw start and end strings.
     */
    protected abstract Builder start(String start);
    protected abstract Builder end(String end);
    public abstract Builder startHour(int startHour);
    public abstract Builder startMinute(int startMinute);
    public abstract Builder endHour(int endHour);
    public abstract Builder endMinute(int endMinute);
    public abstract Builder sunday(boolean sunday);
    public abstract Builder monday(boolean monday);
    public abstract Builder tuesday(boolean tuesday);
    public abstract Builder wednesday(boolean wednesday);
    public abstract Builder thursday(boolean thursday);
    public abstract Builder friday(boolean friday);
    public abstract Builder saturday(boolean saturday);
    public abstract KeySchedule build();
  }
}
