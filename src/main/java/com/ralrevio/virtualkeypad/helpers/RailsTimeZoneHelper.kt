/*
 * Translates a fixed set of named time zones into Joda-Time zones. A private table, filled once
 * when the object is first used, maps each display name to a tz database ID. Both public methods
 * look the name up and pass the ID to DateTimeZone.forID. Several names share one ID; for example,
 * Bern and Berlin both give Europe/Berlin. Lookups are exact and case-sensitive, so a caller's
 * name must match a key character for character, including spaces, parentheses and trailing
 * periods.
 */
package com.ralrevio.virtualkeypad.helpers

import java.util.HashMap

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object RailsTimeZoneHelper {
  /**
   * Keyed by display name, valued by tz ID. Only the init block writes to it; after that both
   * methods below only read it.
   */
  private val timeZoneMap = HashMap<String, String>()

  /**
   * Runs once, on first access of the object, so the table is complete before either method can
   * read it. A duplicate key here would silently replace the earlier value, because HashMap.put
   * overwrites.
   */
  init {
    // Entries are listed alphabetically by key for reading only. HashMap keeps no order, so moving
    // or inserting lines has no effect on lookups.
    timeZoneMap.put("Abu Dhabi", "Asia/Muscat")
    timeZoneMap.put("Adelaide", "Australia/Adelaide")
    timeZoneMap.put("Alaska", "America/Juneau")
    timeZoneMap.put("Almaty", "Asia/Almaty")
    timeZoneMap.put("Amsterdam", "Europe/Amsterdam")
    timeZoneMap.put("Arizona", "America/Phoenix")
    timeZoneMap.put("Astana", "Asia/Dhaka")
    timeZoneMap.put("Athens", "Europe/Athens")
    timeZoneMap.put("Atlantic Time (Canada)", "America/Halifax")
    timeZoneMap.put("Auckland", "Pacific/Auckland")
    timeZoneMap.put("Azores", "Atlantic/Azores")
    timeZoneMap.put("Baghdad", "Asia/Baghdad")
    timeZoneMap.put("Baku", "Asia/Baku")
    timeZoneMap.put("Bangkok", "Asia/Bangkok")
    timeZoneMap.put("Beijing", "Asia/Shanghai")
    timeZoneMap.put("Belgrade", "Europe/Belgrade")
    timeZoneMap.put("Berlin", "Europe/Berlin")
    timeZoneMap.put("Bern", "Europe/Berlin")
    timeZoneMap.put("Bogota", "America/Bogota")
    timeZoneMap.put("Brasilia", "America/Sao_Paulo")
    timeZoneMap.put("Bratislava", "Europe/Bratislava")
    timeZoneMap.put("Brisbane", "Australia/Brisbane")
    timeZoneMap.put("Brussels", "Europe/Brussels")
    timeZoneMap.put("Bucharest", "Europe/Bucharest")
    timeZoneMap.put("Budapest", "Europe/Budapest")
    timeZoneMap.put("Buenos Aires", "America/Argentina/Buenos_Aires")
    timeZoneMap.put("Cairo", "Africa/Cairo")
    timeZoneMap.put("Canberra", "Australia/Melbourne")
    // The trailing period belongs to the key. A caller passing "Cape Verde Is" without it finds no
    // entry, and so gets the default zone.
    timeZoneMap.put("Cape Verde Is.", "Atlantic/Cape_Verde")
    timeZoneMap.put("Caracas", "America/Caracas")
    timeZoneMap.put("Casablanca", "Africa/Casablanca")
    timeZoneMap.put("Central America", "America/Guatemala")
    timeZoneMap.put("Central Time (US & Canada)", "America/Chicago")
    timeZoneMap.put("Chennai", "Asia/Kolkata")
    timeZoneMap.put("Chihuahua", "America/Chihuahua")
    timeZoneMap.put("Chongqing", "Asia/Chongqing")
    timeZoneMap.put("Copenhagen", "Europe/Copenhagen")
    timeZoneMap.put("Darwin", "Australia/Darwin")
    timeZoneMap.put("Dhaka", "Asia/Dhaka")
    timeZoneMap.put("Dublin", "Europe/Dublin")
    timeZoneMap.put("Eastern Time (US & Canada)", "America/New_York")
    timeZoneMap.put("Edinburgh", "Europe/London")
    timeZoneMap.put("Ekaterinburg", "Asia/Yekaterinburg")
    timeZoneMap.put("Fiji", "Pacific/Fiji")
    timeZoneMap.put("Georgetown", "America/Guyana")
    timeZoneMap.put("Greenland", "America/Godthab")
    timeZoneMap.put("Guadalajara", "America/Mexico_City")
    timeZoneMap.put("Guam", "Pacific/Guam")
    // Hanoi reuses the Bangkok zone, so both names always produce identical offsets.
    timeZoneMap.put("Hanoi", "Asia/Bangkok")
    timeZoneMap.put("Harare", "Africa/Harare")
    timeZoneMap.put("Hawaii", "Pacific/Honolulu")
    timeZoneMap.put("Helsinki", "Europe/Helsinki")
    timeZoneMap.put("Hobart", "Australia/Hobart")
    timeZoneMap.put("Hong Kong", "Asia/Hong_Kong")
    timeZoneMap.put("Indiana (East)", "America/Indiana/Indianapolis")
    // This name and "Midway Island" both resolve to Pacific/Midway, so either one gives the same
    // offset.
    timeZoneMap.put("International Date Line West", "Pacific/Midway")
    timeZoneMap.put("Irkutsk", "Asia/Irkutsk")
    timeZoneMap.put("Islamabad", "Asia/Karachi")
    timeZoneMap.put("Istanbul", "Europe/Istanbul")
    timeZoneMap.put("Jakarta", "Asia/Jakarta")
    timeZoneMap.put("Jerusalem", "Asia/Jerusalem")
    timeZoneMap.put("Kabul", "Asia/Kabul")
    timeZoneMap.put("Kamchatka", "Asia/Kamchatka")
    timeZoneMap.put("Karachi", "Asia/Karachi")
    timeZoneMap.put("Kathmandu", "Asia/Kathmandu")
    timeZoneMap.put("Kolkata", "Asia/Kolkata")
    timeZoneMap.put("Krasnoyarsk", "Asia/Krasnoyarsk")
    timeZoneMap.put("Kuala Lumpur", "Asia/Kuala_Lumpur")
    timeZoneMap.put("Kuwait", "Asia/Kuwait")
    timeZoneMap.put("Kyiv", "Europe/Kiev")
    timeZoneMap.put("La Paz", "America/La_Paz")
    timeZoneMap.put("Lima", "America/Lima")
    timeZoneMap.put("Lisbon", "Europe/Lisbon")
    timeZoneMap.put("Ljubljana", "Europe/Ljubljana")
    timeZoneMap.put("London", "Europe/London")
    timeZoneMap.put("Madrid", "Europe/Madrid")
    timeZoneMap.put("Magadan", "Asia/Magadan")
    timeZoneMap.put("Marshall Is.", "Pacific/Majuro")
    timeZoneMap.put("Mazatlan", "America/Mazatlan")
    timeZoneMap.put("Melbourne", "Australia/Melbourne")
    timeZoneMap.put("Mexico City", "America/Mexico_City")
    timeZoneMap.put("Mid-Atlantic", "Atlantic/South_Georgia")
    timeZoneMap.put("Midway Island", "Pacific/Midway")
    timeZoneMap.put("Minsk", "Europe/Minsk")
    timeZoneMap.put("Monrovia", "Africa/Monrovia")
    timeZoneMap.put("Monterrey", "America/Monterrey")
    timeZoneMap.put("Moscow", "Europe/Moscow")
    timeZoneMap.put("Mountain Time (US & Canada)", "America/Denver")
    timeZoneMap.put("Mumbai", "Asia/Kolkata")
    timeZoneMap.put("Muscat", "Asia/Muscat")
    timeZoneMap.put("Nairobi", "Africa/Nairobi")
    timeZoneMap.put("New Caledonia", "Pacific/Noumea")
    timeZoneMap.put("New Delhi", "Asia/Kolkata")
    timeZoneMap.put("Newfoundland", "America/St_Johns")
    timeZoneMap.put("Novosibirsk", "Asia/Novosibirsk")
    // The first key stores the apostrophe as the literal text "&apos;". A second key holds the
    // plain apostrophe.
    timeZoneMap.put("Nuku&apos;alofa", "Pacific/Tongatapu")
    timeZoneMap.put("Nuku'alofa", "Pacific/Tongatapu")
    timeZoneMap.put("Osaka", "Asia/Tokyo")
    timeZoneMap.put("Pacific Time (US & Canada)", "America/Los_Angeles")
    timeZoneMap.put("Paris", "Europe/Paris")
    timeZoneMap.put("Perth", "Australia/Perth")
    timeZoneMap.put("Port Moresby", "Pacific/Port_Moresby")
    timeZoneMap.put("Prague", "Europe/Prague")
    timeZoneMap.put("Pretoria", "Africa/Johannesburg")
    timeZoneMap.put("Quito", "America/Lima")
    timeZoneMap.put("Rangoon", "Asia/Rangoon")
    timeZoneMap.put("Riga", "Europe/Riga")
    timeZoneMap.put("Riyadh", "Asia/Riyadh")
    timeZoneMap.put("Rome", "Europe/Rome")
    timeZoneMap.put("Samoa", "Pacific/Pago_Pago")
    timeZoneMap.put("Santiago", "America/Santiago")
    timeZoneMap.put("Sapporo", "Asia/Tokyo")
    timeZoneMap.put("Sarajevo", "Europe/Sarajevo")
    timeZoneMap.put("Saskatchewan", "America/Regina")
    timeZoneMap.put("Seoul", "Asia/Seoul")
    timeZoneMap.put("Singapore", "Asia/Singapore")
    timeZoneMap.put("Skopje", "Europe/Skopje")
    timeZoneMap.put("Sofia", "Europe/Sofia")
    timeZoneMap.put("Solomon Is.", "Asia/Magadan")
    timeZoneMap.put("Sri Jayawardenepura", "Asia/Colombo")
    timeZoneMap.put("St. Petersburg", "Europe/Moscow")
    timeZoneMap.put("Stockholm", "Europe/Stockholm")
    timeZoneMap.put("Sydney", "Australia/Sydney")
    timeZoneMap.put("Taipei", "Asia/Taipei")
    timeZoneMap.put("Tallinn", "Europe/Tallinn")
    timeZoneMap.put("Tashkent", "Asia/Tashkent")
    timeZoneMap.put("Tbilisi", "Asia/Tbilisi")
    timeZoneMap.put("Tehran", "Asia/Tehran")
    timeZoneMap.put("Tijuana", "America/Tijuana")
    timeZoneMap.put("Tokyo", "Asia/Tokyo")
    // Etc/UTC has no daylight saving, so converting to this name always gives a zero offset.
    timeZoneMap.put("UTC", "Etc/UTC")
    timeZoneMap.put("Ulaan Bataar", "Asia/Ulaanbaatar")
    timeZoneMap.put("Urumqi", "Asia/Urumqi")
    timeZoneMap.put("Vienna", "Europe/Vienna")
    timeZoneMap.put("Vilnius", "Europe/Vilnius")
    timeZoneMap.put("Vladivostok", "Asia/Vladivostok")
    timeZoneMap.put("Volgograd", "Europe/Moscow")
    timeZoneMap.put("Warsaw", "Europe/Warsaw")
    timeZoneMap.put("Wellington", "Pacific/Auckland")
    timeZoneMap.put("West Central Africa", "Africa/Algiers")
    timeZoneMap.put("Yakutsk", "Asia/Yakutsk")
    timeZoneMap.put("Yerevan", "Asia/Yerevan")
    timeZoneMap.put("Zagreb", "Europe/Zagreb")
  }

  /**
   * Keeps the same instant and changes only the zone used for field values. For example, 12:00 UTC
   * with "Tokyo" becomes 21:00 at +09:00, with the same millisecond value. A name missing from the
   * table makes the lookup null, and Joda's forID(null) returns the default zone. The result then
   * silently uses the JVM default instead of failing.
   */
  fun convertTimeZone(dateTime: DateTime, timeZone: String): DateTime {
    return dateTime.withZone(DateTimeZone.forID(timeZoneMap[timeZone]))
  }

  /**
   * Same lookup without a date. A null or unknown name finds no entry, so it also yields the
   * default zone rather than throwing.
   */
  fun getTimeZone(timeZone: String?): DateTimeZone {
    return DateTimeZone.forID(timeZoneMap[timeZone])
  }
}
