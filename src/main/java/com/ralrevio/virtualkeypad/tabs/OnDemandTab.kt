/*
 * Lets the user buy and schedule on-demand monitoring days for the connected panel. It shows the
 * dealer's daily rate, the cost and day count of a chosen start/end range, any credited days, the
 * default payment card and a list of active scheduled events. onCreateView must run first, because
 * it fills the lateinit view fields that every other method reads. Date clicks change startDate
 * and endDate, and updateForm checks them through validDate before redrawing the cost. The suspend
 * methods addDays and makeSchedule send the purchase and the event to OnDemandManager, whose
 * loaded info is the state shared across the tab.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.PaymentManagementActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.APIHelper
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.OnDemandManager
import com.ralrevio.virtualkeypad.managers.PaymentManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.OnDemandPurchase
import com.ralrevio.virtualkeypad.models.PanelDemandInfo
import com.ralrevio.virtualkeypad.models.ScheduledEvent
import com.loopj.android.image.SmartImageView

import java.math.BigDecimal

import org.apache.commons.lang3.text.StrBuilder
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class OnDemandTab : Tab() {

    /**
     * Elvis binds tighter than &&, so this reads as connected && (canPod or false): with no info
     * loaded, the tab is unavailable.
     */
    override fun available(): Boolean {
        return ControlSystemsManager.connected && OnDemandManager.info?.canPod ?: false
    }

    /**
     * The payment row appears only when at least one card is stored. If getDefault returns null,
     * the row is shown but keeps whatever logo and text it already had.
     */
    fun updatePaymentOption() {
        if (!PaymentManager.cards.isEmpty()) {
            root.findViewById<View>(R.id.payment_options_layout).visibility = View.VISIBLE
            val logo = root.findViewById<SmartImageView>(R.id.logo)
            val text = root.findViewById<TextView>(R.id.payment_text)

            PaymentManager.getDefault()?.apply {
                // Inside apply, the bare name logo resolves to the local image view, so this.logo
                // is needed to reach the card's own logo.
                logo.setImageUrl(this.logo)
                text.text = last4
            }
        } else {
            root.findViewById<View>(R.id.payment_options_layout).visibility = View.GONE
        }
    }

    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_monitoring)!!
    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.monitoring)!!

    /**
     * Holds the R.id.background view inside the inflated layout, not the top view itself. Most
     * later lookups and the spinner go through it.
     */
    internal lateinit var root: View
    // The panel's info as last loaded (each reload replaces it); throws while none is loaded.
    val info: PanelDemandInfo get() = OnDemandManager.info!!

    internal lateinit var daysView: TextView
    internal lateinit var balanceView: TextView
    internal lateinit var scheduleButton: Button
    internal lateinit var errorView: TextView
    internal lateinit var creditedDays: TextView

    internal lateinit var fmt: DateTimeFormatter

    /**
     * Defaults to the moment the tab object is created. endDate is only set in onCreateView, and
     * reading it before then throws.
     */
    internal var startDate: DateTime = DateTime()
    internal lateinit var endDate: DateTime

    /**
     * The longest range that can be scheduled, counted in whole days by Days.daysBetween inside
     * validDate.
     */
    internal val MAX_DAYS = 30

    internal lateinit var adapter: PaymentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val top = inflater.inflate(R.layout.tab_monitoring, container, false)
        setDefaultViews(top, true)
        root = top.findViewById(R.id.background)
        val endPoint = top.findViewById<TextView>(R.id.end_point)
        val startPoint = top.findViewById<TextView>(R.id.start_point)
        val rate = top.findViewById<TextView>(R.id.monitoring_rate)
        balanceView = top.findViewById<TextView>(R.id.charge)
        daysView = top.findViewById<TextView>(R.id.days)
        scheduleButton = top.findViewById<Button>(R.id.schedule_button)
        errorView = top.findViewById<TextView>(R.id.error_field)
        adapter = PaymentAdapter()
        val eventsView = top.findViewById<ListView>(R.id.events_list)
        val emptyView = top.findViewById<View>(R.id.no_events)
        creditedDays = top.findViewById<TextView>(R.id.credited_days)

        // The default range is exactly 24 hours, e.g. Mon 09:15 to Tue 09:15, so the form first
        // shows one day scheduled.
        endDate = startDate.plusDays(1)
        // Full weekday name, month/day and 12-hour time with an AM/PM marker, used for the start
        // and end labels.
        fmt = DateTimeFormat.forPattern("EEEE MM/dd h:mm a")

        run {
            var base = context?.getString(R.string.monitoring_rate)
            val params = mutableMapOf<String, String>()
            // The rate is rounded half-up to two decimals before it fills the ${rate} placeholder,
            // e.g. a rate of 1.5 shows as 1.50.
            params["rate"] = BigDecimal(info.dealerCharge.rate).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
            val sub = StrSubstitutor(params)
            rate.text = sub.replace(base)
        }

        updateCredit()

        // The tab opens on the add form. The toggle listeners below switch between the form and
        // the event list.
        setFrame(Mode.Add)

        root.findViewById<View>(R.id.list_switch).setOnClickListener { setFrame(Mode.List) }
        root.findViewById<View>(R.id.add_switch).setOnClickListener { setFrame(Mode.Add) }

        updateForm()

        eventsView.emptyView = emptyView
        eventsView.adapter = adapter

        scheduleButton.setOnClickListener(SubmitClick(this))
        startPoint.text = startDate.toString(fmt)
        startPoint.setOnClickListener(StartDateClick(this, startPoint, endPoint))
        endPoint.text = endDate.toString(fmt)
        endPoint.setOnClickListener(EndDateClick(this, endPoint))

        top.findViewById<View>(R.id.payment_options_layout).setOnClickListener {
            val startIntent = Intent(context, PaymentManagementActivity::class.java)
            startActivity(startIntent)
        }
        return top
    }

    override fun onResume() {
        super.onResume()
        val background = root.findViewById<View>(R.id.background)
        SpinnerManager.spin(background)
        // The background is covered by the spinner while ResumeLoader loads. The second block
        // hides the spinner and redraws the payment row.
        uiTryTo({ ResumeLoader().load() }, {
            SpinnerManager.unspin(background)
            updatePaymentOption()
        })
    }

    fun updateForm(): Unit {
        // When validation fails, validDate has already shown the errors and disabled the button,
        // so nothing here is redrawn.
        if (!validDate()) return

        errorView.visibility = View.GONE
        balanceView.visibility = View.VISIBLE
        daysView.visibility = View.VISIBLE
        scheduleButton.isEnabled = true
        scheduleButton.setBackgroundResource(R.drawable.blue_button)

        val days = OnDemandManager.daysToBuy(startDate, endDate)
        // The charge uses OnDemandManager.daysToBuy, e.g. 3 days at a rate of 2.5 shows 7.50. The
        // day label below instead counts the whole days between the two dates, so the two figures
        // come from different sources.
        val val1 = days * info.dealerCharge.rate
        val val2 = BigDecimal(val1).setScale(2, BigDecimal.ROUND_HALF_UP)
        val base = context?.getString(R.string.balance_charge)
        val params = mutableMapOf<String, String>()
        params["amount"] = val2.toString()
        val sub = StrSubstitutor(params)
        balanceView.text = sub.replace(base)

        val amount = Days.daysBetween(startDate, endDate).days
        val text2 = context?.getString(R.string.days_scheduled)
        val params2 = mutableMapOf<String, String>()
        params2["amount"] = amount.toString()
        val sub2 = StrSubstitutor(params2)
        daysView.text = sub2.replace(text2)
    }

    /**
     * Returns null without a purchase when daysToBuy gives zero or less. The spinner started here
     * is not stopped in this method.
     */
    suspend fun addDays(doSpin: Boolean): PanelDemandInfo? {
        if (doSpin) SpinnerManager.spin(root)

        val days = OnDemandManager.daysToBuy(startDate, endDate)
        if (days <= 0) return null

        val purchase = OnDemandPurchase()

        purchase.confirmed = true
        purchase.panelOdId = info.id
        purchase.rate = info.dealerCharge.rate
        purchase.description = OnDemandManager.makeDescription(startDate, endDate, DealerInfoManager.getInfo().name)
        // Each call creates a new order ID, so every call is a separate order.
        purchase.orderId = APIHelper.makeUUID()
        purchase.daysAdd = days

        val piResult = OnDemandManager.purchaseDays(purchase)

        // The error is compared to the literal text "null". Any other text is shown in an alert,
        // and the result is returned either way.
        if (piResult.payServerResponse.error != "null") {
            DialogHelper.alert(context, piResult.payServerResponse.error)
        }

        return piResult
    }

    suspend fun makeSchedule(doSpin: Boolean): ScheduledEvent {
        if (doSpin) root.spin()
        val now = DateTime()

        val event = ScheduledEvent()
        event.active = true
        // A start already in the past is moved to the current time before the event is built, and
        // the end is then snapped against that new start.
        startDate = if (startDate.isBefore(now)) now else startDate
        // Snaps the end to the start's hour and minute so the span is whole days, e.g. start Tue
        // 14:30 and end Fri 10:00 become Tue 14:30 to Fri 14:30. An end on the start's own day is
        // kept as chosen.
        val snappedEnd = endDate.withHourOfDay(startDate.hourOfDay).withMinuteOfHour(startDate.minuteOfHour)
        endDate = if (endDate.toLocalDate().isAfter(startDate.toLocalDate())) snappedEnd else endDate
        event.endPOD = endDate
        event.startPOD = startDate
        event.panelOdId = info.id
        // The finally block removes the spinner whether makeEvent, the panel reload or the system
        // lookup throws. It runs even when doSpin was false.
        try {
            OnDemandManager.makeEvent(event)

            val system = ControlSystemsManager.currentSystem
            val systemId = system!!.id

            // The panel info must be reloaded before the credit, the form and the list are
            // redrawn, because those three read the refreshed info and its events.
            OnDemandManager.getPanelInfo(systemId)
            updateCredit()
            updateForm()
            adapter.notifyDataSetChanged()

            return event
        } finally {
            root.unspin()
        }
    }

    /**
     * Runs every check and joins each failed message on its own line, so the user sees all the
     * problems at once.
     */
    fun validDate(): Boolean {
        val errors = StrBuilder()
        var valid = true
        // A start up to one hour in the past is still accepted.
        if (startDate.isBefore(DateTime().minusHours(1))) {
            errors.appendln(getString(R.string.start_date_passed))
            valid = false
        }
        if (datesOverlap()) {
            errors.appendln(getString(R.string.date_overlap))
            valid = false
        }
        // The end must be at least an hour after the start, e.g. start 10:00 and end 10:30 fails,
        // because 10:00 is after 09:30.
        if (startDate.isAfter(endDate.minusHours(1))) {
            errors.appendln(getString(R.string.invalid_date))
            valid = false
        }

        // daysBetween counts only whole days, so 30 days and 23 hours counts as 30 and passes,
        // while 31 days fails.
        val amount = Days.daysBetween(startDate, endDate).days

        if (amount > MAX_DAYS) {
            val text2 = context?.getString(R.string.max_days)
            val params2 = mutableMapOf<String, String>()
            params2["amount"] = MAX_DAYS.toString()
            val sub2 = StrSubstitutor(params2)
            errors.appendln(sub2.replace(text2))
            valid = false
        }

        // On failure, the cost and day labels are cleared and hidden, and the button is disabled
        // and greyed.
        if (!valid) {
            scheduleButton.isEnabled = false
            scheduleButton.setBackgroundResource(R.color.disabled_text)

            balanceView.text = ""
            daysView.text = ""
            errorView.visibility = View.VISIBLE
            balanceView.visibility = View.GONE
            daysView.visibility = View.GONE
            errorView.text = errors.build()
            return false
        }

        return true
    }

    fun datesOverlap(): Boolean {
        for (event in info.events) {
            if (!event.active) continue
            // Each active event is padded by one hour on both sides; the chosen start and end are
            // tested against that padded range, and the padded start against the chosen range.
            val startPoint = event.startPOD.minusHours(1)
            val endPoint = event.endPOD.plusHours(1)
            // With an event at 12:00–18:00, padded to 11:00–19:00: a start at 19:00 does not
            // overlap, because the bounds are strict. A chosen 08:00–20:00 has neither end inside
            // the padded range, but the third test catches it, since 11:00 lies inside
            // 08:00–20:00.
            if (isBetween(startDate, startPoint, endPoint) || isBetween(endDate, startPoint, endPoint)
                    || isBetween(startPoint, startDate, endDate)) {
                return true
            }
        }
        return false
    }

    /**
     * Both bounds are exclusive, so a target equal to either point is not between them.
     */
    fun isBetween(targetDate: DateTime, startPoint: DateTime, endPoint: DateTime)
            = targetDate.isBefore(endPoint) && targetDate.isAfter(startPoint)

    enum class Mode {
        Add, List
    }

    /**
     * Shows exactly one of the add and list layouts and styles the two toggle halves to match the
     * mode.
     */
    fun setFrame(mode: Mode) {
        val listSwitchView: TextView = root.findViewById(R.id.list_switch)
        val addSwitchView: TextView = root.findViewById(R.id.add_switch)
        root.findViewById<View>(R.id.add_layout).visibility =
                if (mode == Mode.Add) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.list_layout).visibility =
                if (mode == Mode.List) View.VISIBLE else View.GONE

        addSwitchView.setTextColor(Colors.get(
                if (mode == Mode.Add) R.color.background else R.color.accent_text))
        listSwitchView.setTextColor(Colors.get(
                if (mode == Mode.List) R.color.background else R.color.accent_text))

        addSwitchView.setBackgroundResource(
                if (mode == Mode.Add) R.drawable.left_toggle_on else R.drawable.left_toggle_off)
        // This and the last call replace the text colors set a few lines above, so the selected
        // toggle ends up white.
        addSwitchView.setTextColor(
                if (mode == Mode.Add) Colors.get(R.color.white) else Colors.get(R.color.accent_text))
        listSwitchView.setBackgroundResource(
                if (mode == Mode.List) R.drawable.right_toggle_on else R.drawable.right_toggle_off)
        listSwitchView.setTextColor(
                if (mode == Mode.List) Colors.get(R.color.white) else Colors.get(R.color.accent_text))
    }

    fun updateCredit() {
        val balance = info.balance
        // Hidden when the balance is below one day, but the text is filled in either way.
        creditedDays.visibility = if (balance < 1) View.GONE else View.VISIBLE
        val base = context?.getString(R.string.credited_days)
        val params = mutableMapOf<String, String>()
        params["days"] = balance.toString()
        val sub = StrSubstitutor(params)
        creditedDays.text = sub.replace(base)
    }

    /**
     * Keeps its own copy of the active events from OnDemandManager and builds one row per event,
     * with the event's date range and a delete button. Row positions double as item IDs.
     */
    internal inner class PaymentAdapter : BaseAdapter() {
        val tab: OnDemandTab get() = this@OnDemandTab


        internal var activeEvents = OnDemandManager.getActiveEvents()

        override fun getCount(): Int {
            return activeEvents.size
        }

        override fun getItem(position: Int): ScheduledEvent {
            return activeEvents[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused. The delete listener is set again on each bind, so a reused
            // row always acts on the event it currently shows.
            val view = convertView ?: LayoutInflater.from(context).inflate(
                    R.layout.partial_scheduled_event, parent, false)
            val dateRange = view.findViewById<TextView>(R.id.date_range)
            val event = getItem(position)
            val text2 = getString(R.string.date_range)
            val params2 = mutableMapOf<String, String>()
            // Same as the tab's date format but without the weekday, to keep list rows short.
            val fmt = DateTimeFormat.forPattern("MM/dd h:mm a")

            params2["start"] = event.startPOD.toString(fmt)
            params2["end"] = event.endPOD.toString(fmt)
            val sub2 = StrSubstitutor(params2)
            dateRange.text = sub2.replace(text2)

            view.findViewById<View>(R.id.delete_button).setOnClickListener(
                    PaymentClickListener(this, event))
            return view
        }

        // Reload the active events from the manager before redrawing.
        override fun notifyDataSetChanged() {
            activeEvents = OnDemandManager.getActiveEvents()
            super.notifyDataSetChanged()
        }
    }
    companion object {
        fun key() = "OnDemand"
    }
}
