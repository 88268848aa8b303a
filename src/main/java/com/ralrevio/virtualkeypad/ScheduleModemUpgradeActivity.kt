/*
 * Lets the user pick a day and hour for a modem upgrade of the current control system, then
 * submits it. A ViewFlipper holds the pages. The schedule button and each calendar date selection
 * move forward one page, and back moves one page back until the first page, then leaves.
 * scheduleDate is shared state: a date selection sets it to the chosen day, and a tap on a time
 * slot gives it that slot's hour before it is sent in a Schedule. Success removes the banner and
 * closes the activity. Failure clears ModemUpgradeManager and recreates the activity.
 */
package com.ralrevio.virtualkeypad

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.ModemUpgradeManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.modem_schedules.Schedule
import com.ralrevio.virtualkeypad.models.modem_schedules.TimeSlot
import com.ralrevio.virtualkeypad.views.ScrollCalendarView

import java.util.HashMap

import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime

class ScheduleModemUpgradeActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.schedule_modem_layout
    var flipper: ViewFlipper? = null
    var timesSlotsView : ViewGroup? = null
    /**
     * Holds the calendar day. Each slot tap overwrites it with that slot's hour, even if the
     * confirmation is then cancelled.
     */
    var scheduleDate : DateTime? = null

    override fun init() {
        flipper = findViewById(R.id.flipper)
        timesSlotsView = findViewById(R.id.time_slots_view)

        bannerLayout?.visibility = View.GONE
        // Spinner covers loading the logo and the upgrade requirement. The trailing block given to
        // uiTryTo dismisses it.
        var dialog = SpinnerManager.spinDialog(this)

        uiTryTo({
            // Dark theme shows the regular logo, light theme the dark one
            val bitmap = if (ViewHelper.usingDarkMode()) {
                DealerInfoManager.getLogo()
            } else {
                DealerInfoManager.getDarkLogo()
            }

            findViewById<ImageView>(R.id.dealer_image).setImageBitmap(bitmap)


            val system = ControlSystemsManager.getCurrentSystem()
            // system?.id is passed as is, so it is null when there is no current system.
            val upgrade = ModemUpgradeManager.fetchScheduleRequirement(system?.id)

            findViewById<TextView>(R.id.upgrade_message).text = upgrade?.message
        }) {
            dialog.dismiss()
        }

        findViewById<View>(R.id.back_button_1).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.back_button_2).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.back_button_3).setOnClickListener { onBackPressed() }

        findViewById<View>(R.id.schedule_button).setOnClickListener {
            flipper?.setInAnimation(this, R.anim.slide_in_right)
            flipper?.setOutAnimation(this, R.anim.slide_out_left)
            flipper?.showNext()
        }

        // Every selection advances the flipper one page, so this relies on being shown from the
        // calendar page.
        findViewById<ScrollCalendarView>(R.id.calendar_view).setOnDateSelectedListener {
            uiTryTo {
                findViewById<TextView>(R.id.date_title_view)?.text = it?.toString("MM/dd/YYYY") ?: ""
                val slots = ModemUpgradeManager.getTimeSlots(it)

                flipper?.setInAnimation(this, R.anim.slide_in_right)
                flipper?.setOutAnimation(this, R.anim.slide_out_left)
                flipper?.showNext()

                // Set only after getTimeSlots returns. If that call throws, neither the page nor
                // the stored date changes.
                scheduleDate = it

                updateSlots(slots)
            }
        }


    }

    override fun onBackPressed() {
        // A null flipper counts as the first page, so the default back handling runs.
        if ((flipper?.displayedChild ?: 0) > 0) {
            flipper?.setInAnimation(this, R.anim.slide_in_left)
            flipper?.setOutAnimation(this, R.anim.slide_out_right)
            flipper?.showPrevious()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds the slot list on every call. removeAllViews keeps slots from an earlier date from
     * piling up.
     */
    fun updateSlots(slots: List<TimeSlot>) {
        timesSlotsView?.let { view ->
            view.removeAllViews()
            val inflater = LayoutInflater.from(this)

            slots.forEach {
                // The parent is passed with attachToRoot false so layout params come from it, and
                // the view is added explicitly below.
                val slotView = inflater.inflate(R.layout.time_slot, timesSlotsView, false) as TextView

                if (it.available) {
                    slotView.setBackgroundResource(R.drawable.rounded_accent_button)
                } else {
                    slotView.setBackgroundResource(R.drawable.rounded_disabled_background)
                }

                slotView.text = it.time
                // A disabled view gets no clicks, so only available slots reach the listener.
                slotView.isEnabled = it.available

                // Keeps the chosen day and replaces the time. For example, a slot with hour 14
                // gives 14:00:00 on that day.
                slotView.setOnClickListener { selectedView ->
                    scheduleDate = scheduleDate?.withHourOfDay(it.hour)?.withMinuteOfHour(0)?.withSecondOfMinute(0)

                    val template = getString(R.string.schedule_update_confirm_template)
                    val dateFormat = "MMMM dd, yyyy 'at' hh:mm a"
                    val substitutionMap = HashMap<String, String>()
                    // An empty string is used when no date has been chosen.
                    substitutionMap["date_string"] = scheduleDate?.toString(dateFormat) ?: ""

                    val sub = StrSubstitutor(substitutionMap)
                    val confirmMessage = sub.replace(template)

                    var dialog : Dialog? = null

                    uiTryTo({

                        // Cancelling returns before any spinner is shown or a request is made.
                        val result = DialogHelper.confirm(this, confirmMessage, null, R.string.confirm, R.string.cancel)

                        if (!result) { return@uiTryTo }

                        try {
                            dialog = SpinnerManager.spinDialog(this, R.string.scheduling)

                            val schedule = Schedule()
                            val system = ControlSystemsManager.getCurrentSystem()

                            // With no current system this returns early. The spinner is already
                            // stored in dialog, so the trailing block of uiTryTo can dismiss it.
                            schedule.panelId = system?.id ?: return@uiTryTo

                            schedule.scheduleDate = scheduleDate

                            ModemUpgradeManager.makeSchedule(schedule)

                            // Spinner is dismissed before the success alert appears.
                            dialog?.dismiss()

                            DialogHelper.alert(this, R.string.scheduled_for_upgrade).always { _, _, _ ->
                                ModemUpgradeManager.removeBanner()
                                finish()
                            }
                        } catch (e: Exception) {
                            // On failure the manager state is cleared and the activity recreated,
                            // which restarts it at the first page.
                            DialogHelper.alert(this, R.string.modem_schedule_failed).always {_, _, _ ->
                                ModemUpgradeManager.clear()
                                recreate()
                            }
                            dialog?.dismiss()
                        }


                    }) {
                        dialog?.dismiss()
                    }

                }

                view.addView(slotView)
            }
        }
    }
}
