/*
 * Decides whether the current control system needs a modem upgrade scheduled, shows a tappable
 * banner when it does, and wraps the scheduling API calls. Schedule status per system id and time
 * slots per date string come through two Polyssory instances built from the private fetch
 * functions. Logout, a control-system change, clear() and a successful makeSchedule all call
 * clear() on both. modemBanner reads status through fetchScheduleRequirement, and makeSchedule
 * posts a schedule and then removes the banner.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ScheduleModemUpgradeActivity
import com.ralrevio.virtualkeypad.api.ModemUpgradeApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.modem_schedules.Schedule
import com.ralrevio.virtualkeypad.models.modem_schedules.ScheduleUpgrade
import com.ralrevio.virtualkeypad.models.modem_schedules.TimeSlot
import org.jetbrains.anko.internals.AnkoInternals
import org.joda.time.DateTime
import org.json.JSONArray

object ModemUpgradeManager {
  const val SCHEDULE_MODEM_BANNER = "com.ralrevio.virtualkeypad:SCHEDULE_MODEM_BANNER"

  /**
   * The hooks are registered when the object is first accessed, so clearing on logout or a system
   * change only happens after some member has been used.
   */
  init {
    LoginManager.onLogout { clear() }
    ControlSystemsManager.onChange { _, _ -> clear() }
  }

  suspend fun fetchScheduleRequirement(id: Int?): ScheduleUpgrade? {
    // With no current system the id is null, so modemBanner publishes nothing.
    if (id == null) return null

    return schedulesPromise.get(id)
  }

  suspend fun modemBanner() {
    val system = ControlSystemsManager.getCurrentSystem()

    fetchScheduleRequirement(system?.id)
      ?.let {
        if (it.isRequired) {
          ApplicationActivity.publishBanner(
            SCHEDULE_MODEM_BANNER,
            object : ApplicationActivity.BannerSubscription {
              override fun drawBanner(parent: ViewGroup?, activity: ApplicationActivity): View {
                val v: View =
                  LayoutInflater
                    .from(activity)
                    .inflate(R.layout.modem_upgrade_banner, parent, false)

                val tv: TextView = v.findViewById(R.id.banner_message)
                val span = SpannableStringBuilder(tv.text)
                val bold = StyleSpan(Typeface.BOLD)
                val component = ForegroundColorSpan(Colors[R.color.white_text])
                // Bold white styling runs from the first "-" in the layout's message to its end.
                // For "Upgrade needed - Schedule now", only "- Schedule now" is styled.
                val idx = tv.text.indexOf("-")

                span.setSpan(bold, idx, tv.text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(component, idx, tv.text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tv.text = span
                // Tapping anywhere on the banner view opens ScheduleModemUpgradeActivity with no
                // extras.
                v.setOnClickListener {
                  AnkoInternals.internalStartActivity(activity, ScheduleModemUpgradeActivity::class.java, emptyArray())
                }

                return v
              }
            }
          )
        }
      }
  }

  fun removeBanner() =
    ApplicationActivity.removeBanner(SCHEDULE_MODEM_BANNER)

  suspend fun makeSchedule(schedule: Schedule) {
    APIParser.parse {
      ModemUpgradeApi.makeSchedule(schedule.jsonify())
    }

    // If APIParser.parse throws, this clearing and the banner removal are skipped and the
    // exception reaches the caller.
    this.schedulesPromise.clear()
    this.timesPromise.clear()

    ApplicationActivity.removeBanner(SCHEDULE_MODEM_BANNER)
  }

  suspend fun getDaysAvailable(): Pair<Set<Int>, Set<String>> {
    val response =
      APIParser.parse {
        ModemUpgradeApi.getAvaileDays()
      }

    // A missing response object or array gives an empty set, and repeated numerals collapse into
    // one entry.
    val days =
      (response.`object`?.optJSONArray("DaysAvailableNumerals") ?: JSONArray())
        .run {
          (0 until length()).map { i ->
            getInt(i)
          }
        }
        .toSet()

    val dates =
      (response.`object`?.optJSONArray("DatesUnavailable") ?: JSONArray())
        .run {
          (0 until length()).map { i ->
            getString(i)
          }
        }
        .toSet()

    // The first set holds the available day numerals, and the second holds the unavailable date
    // strings as the server sent them.
    return days to dates
  }

  suspend fun getTimeSlots(date: DateTime?): List<TimeSlot> =
    if (date != null)
      /**
       * The key is the date formatted as year-month-day with dashes. A null date returns an empty
       * list without any call.
       */
      timesPromise.get(date.toString("yyyy-MM-dd"))
    else
      emptyList()

  // Any failure while fetching or parsing yields null
  private suspend fun fetchScheduled(id: Int) =
    try {
      // The parser fills a fresh ScheduleUpgrade from the awaited response.
      APIParser.plainSingletonParser.parse(
        ModemUpgradeApi.fetchScheduled(id).await(),
        ScheduleUpgrade()
      )
    } catch (e: Exception) {
      null
    }

  private suspend fun fetchTimeSlots(date: String) =
    try {
      // A null object gives an empty list. A missing "TimeSlots" key makes getJSONArray throw,
      // which the catch also turns into an empty list.
      APIParser.parse {
        ModemUpgradeApi.getTimeSlots(date)
      }.`object`
        ?.getJSONArray("TimeSlots")
        ?.run {
          (0 until length()).map { i ->
            TimeSlot().apply { extract(getJSONObject(i)) }
          }
        }
        ?: emptyList()
    } catch (e: Exception) {
      emptyList<TimeSlot>()
    }

  /**
   * Each instance is given the fetch function it uses for its keys.
   */
  private val schedulesPromise = Polyssory<Int, ScheduleUpgrade?> { id -> fetchScheduled(id) }
  private val timesPromise = Polyssory<String, List<TimeSlot>> { date -> fetchTimeSlots(date) }

  /**
   * Clears both Polyssory instances. Logout, a control-system change and external callers reach
   * this.
   */
  fun clear() {
    schedulesPromise.clear()
    timesPromise.clear()
  }
}
