/*
 * Shows the app's dialogs (alerts, confirmations, checklists, pickers for cameras, favorites,
 * outputs, doors, dates, times, durations and icons, text prompts, HTML pages and a saving
 * indicator) and reports the user's choice back to the caller. Callback-style methods create a
 * jdeferred DeferredObject, hand it to small listener objects attached to the dialog's buttons and
 * cancel or dismiss hooks, and return it as a Promise. Suspend methods use the same structure
 * inside suspendCoroutine, passing the continuation to the listeners instead. The private
 * getString turns any Any? label into text, so callers may pass a string resource id or a plain
 * value. Several checklist methods first copy manager data into a key-sorted map and then share
 * showChecklist.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.annotation.StringRes
import androidx.gridlayout.widget.GridLayout
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.dialogs.CardDialog
import com.ralrevio.virtualkeypad.dialogs.DependentMultiSelectDialog
import com.ralrevio.virtualkeypad.dialogs.MultiSelectDialog
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.ControlSystemOutput
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.Thermostat
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.stripe.android.model.Token
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.verticalMargin
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.Minutes
import org.joda.time.Seconds
import java.util.Calendar
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no fields; each call works only with the dialog, deferred or continuation it creates and
 * the arguments it receives.
 */
object DialogHelper {
    /**
     * Null gives an empty string. An Int is looked up as a string resource, and any other Number
     * is first converted with toInt, so 5L also reads resource 5. Any other value is shown through
     * toString. With a null context a numeric message becomes an empty string.
     */
    private fun getString(c: Context?, message: Any?): String {
        if (message == null) return ""
        return when (message) {
            is Int -> c?.getString(message) ?: ""
            is Number -> c?.getString(message.toInt()) ?: ""
            else -> message.toString()
        }
    }

    /**
     * Shows the message as small, selectable text in a titleless dialog so it can be copied. With
     * no context the deferred is resolved false at once, as it is when show() throws; otherwise
     * settling is left to the positive and cancel listeners it is handed to.
     */
    fun alertText(c: Context?, message: Any?): Promise<Boolean, String, Int> {
        val deferred = DeferredObject<Boolean, String, Int>()
        if (c == null) {
            deferred.resolve(false)
        } else {
            val textView = TextView(c)
            textView.textSize = 12f
            val dialogWrapper: View = textView
            // dip(5) converts 5 density-independent pixels to pixels for this view's display, so
            // the padding scales with screen density.
            val margin = dialogWrapper.dip(5)
            dialogWrapper.setPadding(margin, margin, margin, margin)
            val text = getString(c, message)
            textView.text = text
            textView.setTextIsSelectable(true)

            val dialog = AlertDialog.Builder(c)
                .setView(dialogWrapper)
                .setPositiveButton(android.R.string.ok, AlertTextPositiveListener(deferred))
                .setOnCancelListener(AlertTextCancelListener(deferred))
                .create()

            // Window features must be requested before the dialog's content is installed, which
            // happens when it is shown, so this has to precede show().
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Here an outside touch does not cancel, so the dialog closes only through OK or the
            // back key, which reaches the cancel listener.
            dialog.setCanceledOnTouchOutside(false)
            // show() can throw, for instance a BadTokenException when the activity's window is
            // gone; that becomes a false result instead of a crash.
            try {
                dialog.show()
            } catch (err: Exception) {
                deferred.resolve(false)
            }
        }
        return deferred
    }

    /**
     * Message-only alert with a single OK button and no title bar. Because
     * setCanceledOnTouchOutside is true, an outside touch cancels and reaches AlertCancelListener.
     */
    fun alert(c: Context?, message: Any?): Promise<Boolean, String, Int> {
        val deferred = DeferredObject<Boolean, String, Int>()
        if (c == null) {
            deferred.resolve(false)
        } else {
            val dialog = AlertDialog.Builder(c)
                .setMessage(getString(c, message))
                .setPositiveButton(android.R.string.ok, AlertPositiveListener(deferred))
                .setOnCancelListener(AlertCancelListener(deferred))
                .create()

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(true)
            try {
                dialog.show()
            } catch (err: Exception) {
                deferred.resolve(false)
            }
        }
        return deferred
    }

    /**
     * Titled variant bound to an Activity, so a finishing activity is refused up front with false
     * rather than failing inside show().
     */
    fun alert(activity: Activity?, title: Any?, message: Any?): Promise<Boolean, String, Int> {
        val deferred = DeferredObject<Boolean, String, Int>()
        if (activity == null || activity.isFinishing) {
            deferred.resolve(false)
            return deferred.promise()
        }

        // builder.show() creates and shows the dialog in one step; no window feature is requested,
        // so the title row stays.
        val builder = AlertDialog.Builder(activity)
            .setTitle(getString(activity, title))
            .setMessage(getString(activity, message))
            .setPositiveButton(android.R.string.ok, AlertBuilderPositiveListener(deferred))
            .setOnCancelListener(AlertBuilderCancelListener(deferred))

        try {
            builder.show()
        } catch (e: Exception) {
            deferred.resolve(false)
        }
        return deferred
    }

    /**
     * Suspends until the user answers. The continuation goes to the positive, negative and cancel
     * listeners, and a failed show resumes it with false here; a null context returns false
     * without showing anything. Labels default to the framework OK and Cancel strings.
     */
    suspend fun confirm(
        c: Context?, message: Any?, title: Any? = null,
        positive: Any? = android.R.string.ok, negative: Any? = android.R.string.cancel
    ): Boolean {
        if (c == null) return false
        return suspendCoroutine { cont ->
            val dialog = AlertDialog.Builder(c)
                .setMessage(getString(c, message))
                .setTitle(getString(c, title))
                .setPositiveButton(getString(c, positive), ConfirmPositiveListener(cont))
                .setNegativeButton(getString(c, negative), ConfirmNegativeListener(cont))
                .setOnCancelListener(ConfirmCancelListener(cont))
                .create()
            // getString turns a null title into an empty string, so the title row is removed
            // outright when no title was passed.
            if (title == null) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            }
            try {
                dialog.show()
            } catch (e: Exception) {
                cont.resume(false)
            }
        }
    }

    /**
     * Confirmation with a checkbox inflated from R.layout.checkbox_prompt, whose label comes from
     * checkQuestion. A null context or a failed show gives CheckDialogResult.Cancel(false). The OK
     * and negative listeners are given the checkbox and the original label arguments.
     */
    suspend fun confirmCheckbox(
        c: Context?, title: Any? = "", message: Any? = "",
        positive: Any? = android.R.string.ok, negative: Any? = android.R.string.cancel,
        checkQuestion: Any? = ""
    ): CheckDialogResult {
        if (c == null) return CheckDialogResult.Cancel(false)
        return suspendCoroutine { cont ->
            val content = LayoutInflater.from(c).inflate(R.layout.checkbox_prompt, null)
            val checkbox: CheckBox = content.findViewById(R.id.checkbox)
            checkbox.text = getString(c, checkQuestion)
            val dialog = AlertDialog.Builder(c)
                .setView(content)
                .setTitle(getString(c, title))
                .setMessage(getString(c, message))
                .setPositiveButton(
                    getString(c, positive),
                    ConfirmCheckboxOkListener(cont, c, content, title, message, positive, checkbox, negative)
                )
                .setNegativeButton(
                    getString(c, negative),
                    ConfirmCheckboxNegativeListener(cont, c, content, title, message, positive, checkbox, negative)
                )
                .setOnCancelListener(ConfirmCheckboxCancelListener(cont))
                .create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            try {
                dialog.show()
            } catch (e: Exception) {
                cont.resume(CheckDialogResult.Cancel(false))
            }
        }
    }

    @JvmOverloads
    fun showChecklist(
        c: Context,
        parent: Int,
        title: Int,
        active: Collection<Int>,
        values: Map<Int, String?>,
        progressListener: ((Map<Int, Switch>) -> Unit)? = null
    ): Promise<Collection<Int>, Boolean, Map<Int, Switch>> {

        val d = MultiSelectDialog<Int>(c)
        d.setBack(parent)
        // Rows are added in the iteration order of values, which is why the callers below pass a
        // sorted map. Keys in active with no entry in values get no row.
        for (k in values.keys) {
            val v = values[k]
            d.add(k, active.contains(k), ChecklistItemFactory(v))
        }
        if (progressListener != null) {
            d.promise.progress(ProgressListener(progressListener))
        }
        return d.show(getString(c, title))
    }

    fun showAreaDialog(
        c: Context,
        parent: Int,
        active: Collection<Int>
    ): Promise<Collection<Int>, Boolean, Map<Int, Switch>> {
        // ConcurrentSkipListMap keeps keys sorted, so areas are listed by ascending number
        // whatever order AreasManager uses; a repeated number keeps the last name seen.
        val alphaChecklist = ConcurrentSkipListMap<Int, String>()

        for ((number, name) in AreasManager.areas.map { it.number to it.name }) {
            // Row label combines number and name: area 3 named Perimeter shows as "3 - Perimeter".
            alphaChecklist[number] = "$number - $name"
        }
        return showChecklist(c, parent, R.string.areas, active, alphaChecklist)
    }

    fun showFavoritesDialog(
        c: Context,
        parent: Int,
        active: Collection<Int>
    ): Promise<Collection<Int>, Boolean, Map<Int, Switch>> {
        // Keyed and sorted by favorite id; a null name is passed through as the row's value.
        val checklist = ConcurrentSkipListMap<Int, String?>()

        for (favorite in FavoriteManager.favorites.values) {
            checklist[favorite.id] = favorite.name
        }
        return showChecklist(c, parent, R.string.favorites, active, checklist)
    }

    @JvmOverloads
    fun showCameraDialog(
        c: Context?, parent: Int,
        channels: Collection<VideoChannel> = VideoManager.channels.values,
        allowNone: Boolean = true
    ): Promise<VideoChannel, Int, Int>? {
        // Returns null instead of a promise when there is no context, so callers must null-check
        // the result.
        if (c == null) return null
        val d = SelectDialog<VideoChannel>(c)
        for (channel in channels) {
            // The channel object itself is the value paired with its row.
            d.add(CameraItemFactory(channel), channel)
        }
        if (allowNone) d.showNone()
        d.setBack(parent)
        return d.show(getString(c, R.string.select_camera))
    }

    /**
     * Multi-select over TimeHelper.DayType groups rather than single days. The dialog works with
     * sets of day numbers, and a separate deferred carries the result to the caller as a List of
     * DayType.
     */
    fun chooseDaysDialog(
        c: Context, parent: Int = R.string.back, active: Set<Int>
    ): Promise<List<TimeHelper.DayType>, Any, Any> {
        val d = DependentMultiSelectDialog<Set<Int>>(c)
        d.setBack(parent)
        val typeMap =
            TimeHelper.DayType.values().associate { it.range to c.getString(it.stringId) }
        for ((days, name) in typeMap) {
            // A type starts switched on only when all of its days are in active. For range {1,2,3}
            // and active {1,2,3,5} the difference is empty, so it is on; with active {1,2} the
            // leftover {3} leaves it off.
            val difference = days.minus(active)
            d.add(days, difference.isEmpty(), ChooseDaysItemFactory(name))
        }

        // This deferred, not the dialog's own promise, is returned. It is handed to
        // ChooseDaysDoneCallback together with the dialog when d.show completes.
        val promise = DeferredObject<List<TimeHelper.DayType>, Any, Any>()

        d.promise.progress(ChooseDaysProgressCallback(d))

        // parent serves both as the back label and as the dialog title.
        d.show(getString(c, parent)).done(ChooseDaysDoneCallback(d, promise))
        return promise
    }

    fun showProfilesDialog(
        c: Context,
        parent: Int,
        active: Collection<Int>,
        function: ((Map<Int, Switch>) -> Unit)
    ): Promise<Collection<Int>, Boolean, Map<Int, Switch>> {

        // Profiles that have a linkedId are skipped; the rest are keyed and sorted by profile
        // number.
        val profiles = ProfileManager.profiles
        val alphaProfiles = ConcurrentSkipListMap<Int, String>()
        for (p in profiles) {
            if (p.linkedId != null) continue
            alphaProfiles[p.number] = p.name
        }
        return showChecklist(c, parent, R.string.profiles, active, alphaProfiles, function)
    }

    fun showLinkedProfilesDialog(
        c: Context,
        parent: Int,
        active: Collection<Int>,
        function: ((Map<Int, Switch>) -> Unit)
    ): Promise<Collection<Int>, Boolean, Map<Int, Switch>> {

        val profiles = ProfileManager.linkedProfiles
        val alphaProfiles = ConcurrentSkipListMap<Int, String>()
        for (p in profiles) {
            // A missing id maps to key 0 and a missing name to an empty label. Several profiles
            // without ids therefore share key 0, and only the last one remains.
            alphaProfiles[p.id?.toInt() ?: 0] = p.name ?: ""
        }
        return showChecklist(
            c,
            parent,
            R.string.select_groups,
            active,
            alphaProfiles,
            function
        )
    }

    /**
     * Single choice among favorites. Each row is paired with the favorite's id, and the options
     * default to every favorite in FavoriteManager.
     */
    @JvmOverloads
    fun showFavoriteDialog(
        c: Context, parent: Int, options: Collection<Favorite> = FavoriteManager.favorites.values,
        allowNone: Boolean = true
    ): Promise<Int, Int, Int> {
        val d = SelectDialog<Int>(c)
        for (favorite in options) {
            d.add(FavoriteItemFactory(favorite), favorite.id)
        }
        if (allowNone) d.showNone()
        d.setBack(parent)
        return d.show(getString(c, R.string.select_favorite))
    }

    /**
     * Full-screen list of outputs built by hand from layouts rather than through SelectDialog. A
     * tapped row goes to OutputSelectListener with the deferred, that output and the dialog. The
     * back button's listener is given only the dialog.
     */
    fun showOutputDialog(
        c: Context, parent: Int, options: Collection<ControlSystemOutput>
    ): Promise<ControlSystemOutput, Int, Int> {
        val deferred = DeferredObject<ControlSystemOutput, Int, Int>()
        val dialog = Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val inflater = LayoutInflater.from(c)
        val partialWrapper = inflater.inflate(R.layout.dialog_output_select, null)
        val outputList: LinearLayout = partialWrapper.findViewById(R.id.output_list)
        for (output in options) {
            // attachToRoot false gives the row layout params from outputList without adding it
            // yet; it is added once its click listener is set.
            val outputView = inflater.inflate(R.layout.partial_output, outputList, false)
            val name: TextView = outputView.findViewById(R.id.name)
            name.text = output.name

            outputView.setOnClickListener(OutputSelectListener(deferred, output, dialog))
            outputList.addView(outputView)
            // attachToRoot true appends a divider straight after every row, the last one included.
            inflater.inflate(R.layout.partial_divider, outputList, true)
        }
        val backText: TextView = partialWrapper.findViewById(R.id.back_text)
        // parent is a string resource id used as the back label.
        backText.setText(parent)
        val backButton: View = partialWrapper.findViewById(R.id.back_button)
        backButton.setOnClickListener(OutputDialogCancelListener(dialog))
        dialog.setContentView(partialWrapper)
        try {
            dialog.show()
        } catch (e: Exception) {
        }
        return deferred.promise()
    }

    /**
     * Same layout and flow as showOutputDialog, but with the title set to R.string.select_door and
     * doors from DoorManager as the default options.
     */
    fun showDoorsDialog(
        c: Context,
        parent: Int,
        options: Collection<Door> = DoorManager.doors
    ): Promise<Door, Int, Int> {
        val deferred: Deferred<Door, Int, Int> = DeferredObject()
        val dialog = Dialog(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val inflater = LayoutInflater.from(c)
        val partialWrapper = inflater.inflate(R.layout.dialog_output_select, null)
        val outputList: LinearLayout = partialWrapper.findViewById(R.id.output_list)
        val titleText: TextView = partialWrapper.findViewById(R.id.title_view)
        titleText.setText(R.string.select_door)
        for (door in options) {
            val outputView = inflater.inflate(R.layout.partial_output, outputList, false)
            val name: TextView = outputView.findViewById(R.id.name)
            name.text = door.name

            outputView.setOnClickListener(DoorSelectListener(deferred, door, dialog))
            outputList.addView(outputView)
            inflater.inflate(R.layout.partial_divider, outputList, true)
        }
        val backText: TextView = partialWrapper.findViewById(R.id.back_text)
        backText.setText(parent)
        val backButton: View = partialWrapper.findViewById(R.id.back_button)
        backButton.setOnClickListener(DoorDialogCancelListener(dialog))
        dialog.setContentView(partialWrapper)
        try {
            dialog.show()
        } catch (e: Exception) {
        }
        return deferred.promise()
    }

    /**
     * Resolves through DateSetListener with the picked date, starting from defaultDate. Cancelling
     * goes to DateCancelListener.
     */
    fun dateDialog(c: Context, defaultDate: DateTime): Promise<DateTime, Int, Int> {
        val deferred: Deferred<DateTime, Int, Int> = DeferredObject()

        val listener =
            DatePickerListener(
                DateSetListener(
                    defaultDate,
                    deferred
                )
            )
        // Joda months run 1-12 while DatePickerDialog expects 0-11, hence the minus one: March,
        // monthOfYear 3, opens at index 2.
        val picker = DatePickerDialog(
            c, listener,
            defaultDate.year, defaultDate.monthOfYear - 1, defaultDate.dayOfMonth
        )

        picker.setOnCancelListener(DateCancelListener(deferred))

        try {
            picker.show()
        } catch (ss: Exception) {
            // A failed show rejects with null rather than resolving.
            deferred.reject(null)
        }
        return deferred
    }

    /**
     * Picks a time of day for an existing DateTime. TimeSetListener receives the starting DateTime
     * along with the deferred. A null dt0 falls back to today at midnight in the default time
     * zone.
     */
    fun timeDialog(c: Context, dt0: DateTime?): Promise<DateTime, DateTime, LocalTime> {
        val deferred: Deferred<DateTime, DateTime, LocalTime> = DeferredObject()

        var dt = dt0?: DateTime().withTimeAtStartOfDay();

        val listener =
            TimePickerListener(
                TimeSetListener(
                    dt,
                    deferred
                )
            )
        // The last argument is is24HourView; false shows the picker in 12-hour mode with AM and
        // PM.
        val picker = TimePickerDialog(
            c, listener, dt.hourOfDay, dt.minuteOfHour, false
        )
        picker.setOnCancelListener(
            TimeDialogCancelListener(deferred)
        )

        try {
            picker.show()
        } catch (ss: Exception) {
            deferred.reject(null)
        }
        return deferred
    }

    /**
     * Same picker for a bare LocalTime, with a null start becoming midnight. Unlike the DateTime
     * overload, an outside touch cancels here, which reaches TimeDialogSecondCancelListener.
     */
    fun timeDialog(c: Context, dt0: LocalTime?): Promise<LocalTime, Any, Any> {
        val deferred: Deferred<LocalTime, Any, Any> = DeferredObject()

        var dt = dt0 ?: DateTime().withTimeAtStartOfDay().toLocalTime()

        val listener =
            TimePickerListener(
                TimeDialogListener(
                    deferred
                )
            )
        val picker = TimePickerDialog(
            c, listener, dt.hourOfDay, dt.minuteOfHour, false
        )

        picker.setOnCancelListener(
            TimeDialogSecondCancelListener(
                deferred
            )
        )

        picker.setCanceledOnTouchOutside(true)

        try {
            picker.show()
        } catch (ss: Exception) {
            deferred.reject(null)
        }
        return deferred
    }

    /**
     * Combined day and time picker: the NumberPicker chooses among daysRange by index and the
     * TimePicker sets hour and minute. daysRange must be non-empty and hold an entry matching
     * defaultDate, or this method throws before anything is shown.
     */
    fun dateTimeDialog(
        c: Context,
        defaultDate: DateTime,
        daysRange: List<DateTime> = mutableListOf(),
        displayFormat: String = "EEE",
        showNow: Boolean = false,
        nowLabel: Any = R.string.now
    ): Promise<DateTime, Int, Int> {
        val deferred: Deferred<DateTime, Int, Int> = DeferredObject()

        val dialog = Dialog(c)
        dialog.setContentView(
            LayoutInflater.from(c).inflate(R.layout.dialog_day_time_picker, null)
        )

        val dayPicker = dialog.findViewById<NumberPicker>(R.id.day)
        val timePicker = dialog.findViewById<TimePicker>(R.id.time_picker)

        dayPicker.minValue = 0
        // Indices 0 through size-1 mirror daysRange, so picker value i stands for daysRange[i].
        dayPicker.maxValue = daysRange.size - 1
        // displayFormat is a Joda pattern; the default EEE renders short day names such as Mon.
        val days = daysRange.map { it.toString(displayFormat) }
        dayPicker.displayedValues = days.toTypedArray()
        timePicker.currentHour = defaultDate.hourOfDay
        timePicker.currentMinute = defaultDate.minuteOfHour
        // An entry matches when its dayOfYear() property equals defaultDate's. indexOf then gives
        // the starting picker position. With no match the explicit throw uses the same message as
        // Kotlin's first().
        val day = daysRange.find {
            it.dayOfYear() == defaultDate.dayOfYear()
        } ?: throw NoSuchElementException("Collection contains no element matching the predicate.")
        dayPicker.value = daysRange.indexOf(day)

        // The live section and its button both follow showNow, so the extra button stays hidden
        // unless requested, with nowLabel as its text.
        dialog.findViewById<View>(R.id.live_section).visibility = if (showNow) View.VISIBLE else View.GONE
        dialog.findViewById<View>(R.id.live_button).visibility = if (showNow) View.VISIBLE else View.GONE
        dialog.findViewById<TextView>(R.id.live_button).text = getString(c, nowLabel)

        // The live button's listener gets only the deferred and the dialog. The OK listener below
        // also receives daysRange and both pickers.
        dialog.findViewById<View>(R.id.live_button).setOnClickListener(
            DateTimeNowClickListener(
                deferred,
                dialog
            )
        )

        dialog.findViewById<View>(R.id.okay_button).setOnClickListener(
            DateTimeOkClickListener(
                daysRange,
                dayPicker,
                timePicker,
                deferred,
                dialog
            )
        )
        dialog.findViewById<View>(R.id.cancel_button).setOnClickListener(
            DateTimeCancelClickListener(
                dialog
            )
        )

        // An outside touch cancels the dialog, and a cancel also dismisses it, so that exit
        // reaches DateTimeDismissListener too.
        dialog.setOnDismissListener(DateTimeDismissListener(deferred))
        dialog.setCanceledOnTouchOutside(true)
        try {
            dialog.show()
        } catch (ss: Exception) {
        }
        return deferred
    }

    /**
     * Month-and-day picker that returns nothing; changes reach the caller only through
     * onDateChangedListener. A null defaultDate0 becomes today at 00:00 UTC, built from the device
     * Calendar.
     */
    fun monthDayDialog(
        context: Context,
        defaultDate0: DateTime?,
        onDateChangedListener: DatePicker.OnDateChangedListener
    ) {
        val c = Calendar.getInstance()

        val defaultDate = defaultDate0 ?: DateTime(
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DATE),
            0,
            0,
            DateTimeZone.UTC
        )

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null)
        )
        val datePicker = dialog.findViewById<DatePicker>(R.id.date_picker)

        // The year comes from the current Calendar, not from defaultDate, so only month and day
        // carry over; DatePicker takes a 0-based month.
        datePicker.init(
            c.get(Calendar.YEAR),
            defaultDate.monthOfYear - 1,
            defaultDate.dayOfMonth,
            onDateChangedListener
        )
        // Hide the system year spinner so only month and day can be picked
        val yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android");
        // getIdentifier returns 0 when the framework has no such id. findViewById may still return
        // null if this picker style has no such child, hence the null-safe call.
        if (yearSpinnerId != 0)
        {
            val yearSpinner = datePicker.findViewById<View>(yearSpinnerId);
            yearSpinner?.visibility = View.GONE;
        }
        // Unlike most builders here, show() has no try, so a failure propagates to the caller.
        dialog.show()
    }

    /**
     * Hour and minute picker for a Minutes value of up to 15 hours 59 minutes. The starting value
     * is split into whole hours and leftover minutes: 135 minutes opens at 2 hours and 15 minutes.
     */
    fun durationDialog(
        c: Context,
        minutes: Minutes,
        maximum: Minutes? = null
    ): Promise<Minutes, Any, Any> {
        val deferred: Deferred<Minutes, Any, Any> = DeferredObject()

        val dialog = Dialog(c)
        dialog.setContentView(
            LayoutInflater.from(c).inflate(R.layout.duration_picker, null)
        )

        val hourPicker = dialog.findViewById<NumberPicker>(R.id.hour_picker)
        val minutePicker = dialog.findViewById<NumberPicker>(R.id.minutes_picker)

        // Labels 0 through 15 cover the 16 values of the full hour range; minimum values stay at
        // their default of 0.
        hourPicker.maxValue = 15
        minutePicker.maxValue = 59
        val hours = (0 until 16).map { it.toString() }
        hourPicker.displayedValues = hours.toTypedArray()
        // maximum caps hours at one below its whole hour count. A 240-minute maximum gives 4 hours
        // and leaves 0-3, so the largest pick is 3 h 59 min, just under the cap.
        maximum?.let {
            hourPicker.maxValue = it.toStandardHours().hours - 1
        }
        // toStandardHours truncates: 135 minutes gives 2.
        hourPicker.value = minutes.toStandardHours().hours
        val minutesList = (0 until 60).map { it.toString() }
        minutePicker.displayedValues = minutesList.toTypedArray()

        // Remainder after whole hours: 135 % 60 = 15.
        minutePicker.value = minutes.minutes % 60

        dialog.findViewById<View>(R.id.okay_button).setOnClickListener(
            DurationOkClickListener(
                hourPicker,
                minutePicker,
                deferred,
                dialog
            )
        )
        dialog.findViewById<View>(R.id.cancel_button)
            .setOnClickListener(DurationCancelClickListener(dialog))

        // An outside touch cancels and therefore dismisses, reaching DurationDismissListener with
        // the deferred.
        dialog.setOnDismissListener(DurationDismissListener(deferred))
        dialog.setCanceledOnTouchOutside(true)
        try {
            dialog.show()
        } catch (ss: Exception) {
            deferred.reject(null)
        }
        return deferred
    }

    /**
     * Reuses the duration_picker layout for minutes and seconds by hiding the hour column and its
     * label and showing the seconds column. Minutes run 0-16 and seconds 0-59; 125 seconds opens
     * at 2 minutes and 5 seconds.
     */
    fun durationDialogSeconds(
        c: Context,
        seconds: Seconds,
        maximum: Seconds? = null
    ): Promise<Seconds, Any, Any> {
        val deferred: Deferred<Seconds, Any, Any> = DeferredObject()

        val dialog = Dialog(c)
        dialog.setContentView(
            LayoutInflater.from(c).inflate(R.layout.duration_picker, null)
        )

        val minutePicker = dialog.findViewById<NumberPicker>(R.id.minutes_picker)
        val secondPicker = dialog.findViewById<NumberPicker>(R.id.seconds_picker)

        dialog.findViewById<NumberPicker>(R.id.hour_picker).visibility = View.GONE
        dialog.findViewById<TextView>(R.id.hours_label).visibility = View.GONE
        secondPicker.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.seconds_label).visibility = View.VISIBLE

        minutePicker.maxValue = 16
        secondPicker.maxValue = 59
        val minutes = (0 until 17).map { it.toString() }
        minutePicker.displayedValues = minutes.toTypedArray()
        maximum?.let {
            // Caps minutes at one below the maximum's whole minutes: a 300-second maximum leaves
            // 0-4, so 4:59 is the largest pick.
            minutePicker.maxValue = it.toStandardMinutes().minutes - 1
        }
        minutePicker.value = seconds.toStandardMinutes().minutes
        val secondsList = (0 until 60).map { it.toString() }
        secondPicker.displayedValues = secondsList.toTypedArray()

        // Leftover seconds after whole minutes: 125 % 60 = 5.
        secondPicker.value = seconds.seconds % 60

        dialog.findViewById<View>(R.id.okay_button).setOnClickListener(
            DurationDialogSecondsConfirmListener(
                minutePicker,
                secondPicker,
                deferred,
                dialog
            )
        )
        dialog.findViewById<View>(R.id.cancel_button)
            .setOnClickListener(DurationDialogSecondsCancelListener(dialog))

        dialog.setOnDismissListener(DurationDialogSecondsDismissListener(deferred))
        dialog.setCanceledOnTouchOutside(true)
        try {
            dialog.show()
        } catch (ss: Exception) {
            deferred.reject(null)
        }
        return deferred
    }

    /**
     * Full-screen grid of icon glyphs. Each glyph's click listener is given the deferred and that
     * glyph's name from iconList, which matches the String result type.
     */
    fun iconDialog(c: Context): Promise<String, String, Int> {
        val deferred: Deferred<String, String, Int> = DeferredObject()

        // 28 names; each is passed to ViewHelper.setIcon to draw the glyph and to the glyph's
        // listener as its value.
        val iconList = arrayOf(
            "FAVORITE",
            "LIGHT",
            "LOCK",
            "THERMOSTAT",
            "COOL",
            "HEAT",
            "OUTPUTS",
            "ENERGY_SAVING",
            "ARM_ALL",
            "ARM_PERIMETER",
            "HOME",
            "SLEEP",
            "AWAY",
            "ROOMS",
            "KIDS",
            "DINNER",
            "DAYTIME",
            "DUSK",
            "NIGHT",
            "MUSIC",
            "DATE",
            "MOVIE",
            "EXIT",
            "OFFICE",
            "TRAVEL",
            "GAME",
            "EXTERIOR_LIGHT",
            "GARAGE"
        )

        val dialog = Dialog(c, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val partialWrapper = LayoutInflater.from(c).inflate(R.layout.dialog_icon, null)
        val backButton: View = partialWrapper.findViewById(R.id.back_button)
        // The back button is given only the deferred; the dialog itself goes to the always handler
        // registered after show().
        backButton.setOnClickListener(IconDialogCancelListener(deferred))
        val grid = ViewHelper.find(partialWrapper, R.id.grid) as GridLayout

        for (i in 0 until iconList.size) {
            val icon = iconList[i]
            val view = TextView(c)
            ViewHelper.setIcon(view, icon)
            view.setTextAppearance(c, R.style.TextAppearance_dmpicons)
            view.textSize = 30F
            view.setTextColor(Colors.get(R.color.accent_text))
            view.typeface = Fonts.dmpIcons
            view.setOnClickListener(IconDialogSelectListener(deferred, icon))
            val params = GridLayout.LayoutParams()
            params.setGravity(Gravity.FILL)
            // Four equal-weight columns: icon index 5 goes to column 5 % 4 = 1. With no row spec,
            // GridLayout places it in the next free row, so the 28 icons fill 7 rows.
            params.columnSpec = GridLayout.spec(i % 4, GridLayout.CENTER, 1F)
            // Anko's verticalMargin sets top and bottom margins in raw pixels, not dip.
            params.verticalMargin = 50
            view.layoutParams = params
            grid.addView(view)
        }
        dialog.setContentView(partialWrapper)
        try {
            dialog.show()
        } catch (e: Exception) {
            deferred.reject(null)
        }
        // jdeferred runs an always callback at once if the deferred has already settled, so this
        // also covers the rejection from a failed show.
        deferred.always(IconDialogDismissListener(dialog))
        return deferred.promise()
    }

    /**
     * Lists the Mode names in declaration order, so the index from selectDialog maps straight back
     * through values(); a null result stays null.
     */
    suspend fun thermModeDialog(c: Context?): Thermostat.Mode? {
        return selectDialog(c, R.string.choose_mode, Thermostat.Mode.values()
            .map { mode -> mode.name }
            .toTypedArray())?.let {
            Thermostat.Mode.values()[it]
        }
    }

    /**
     * Same index mapping as thermModeDialog, applied to FanMode.
     */
    suspend fun thermFanModeDialog(c: Context?): Thermostat.FanMode? {
        return selectDialog(c, R.string.choose_fan_mode, Thermostat.FanMode.values()
            .map { mode -> mode.name }
            .toTypedArray())?.let {
            Thermostat.FanMode.values()[it]
        }
    }

    /**
     * Suspends until an item is tapped and resumes with its index. A cancel goes through
     * SelectDialogCancelListener, and a failed show gives null.
     */
    suspend fun selectDialog(c: Context?, title: Any?, options: Array<out Any?>): Int? {
        if (c == null) {
            return null
        }
        return suspendCoroutine { cont ->
            val builder = AlertDialog.Builder(c)
                .setItems(options.map { getString(c, it) }.toTypedArray<CharSequence>()) { dialog, item ->
                    cont.resume(item)
                }
                .setTitle(getString(c, title))
                .setOnCancelListener(SelectDialogCancelListener(cont))
                .create()
            builder.setCanceledOnTouchOutside(true)
            // The title row is removed only when title is null; otherwise getString supplies its
            // text.
            if (title == null)builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            try {
                builder.show()
            } catch (e: Exception) {
                cont.resume(null)
            }

        }
    }

    /**
     * Like selectDialog, but resumes with the chosen element of o itself rather than its index, so
     * a resource id passed as an option comes back as that id, not its text. A null context or a
     * failed show gives null.
     */
    suspend fun selectDialogOption(c: Context?, title: Any?, o: Array<Any>): Any? {
        if (c == null) {
            return null
        }
        return suspendCoroutine { cont ->
            val builder =
                AlertDialog.Builder(c)
                    .setItems(o.map { getString(c, it) }.toTypedArray<CharSequence>()) { dialog, item ->
                        cont.resume(o[item])
                    }
                    .setTitle(getString(c, title))
                    .setOnCancelListener(SelectDialogOptionCancelListener(cont))
                    .create()
            builder.setCanceledOnTouchOutside(true)
            if (title == null)builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            try {
                builder.show()
            } catch (e: Exception) {
                cont.resume(null)
            }
        }
    }

    /**
     * Single-line text prompt that resumes with a TextDialogResult. A null context, a cancel or a
     * failed show gives TextDialogResult.Cancel(). OK goes to TextDialogOkayListener and, when
     * showClear is set, a Clear button goes to TextDialogClearListener.
     */
    suspend fun textDialog(
        c: Context?, defaultValue: String = "", title: Any? = "",
        showClear: Boolean = false, filters: List<InputFilter>? = listOf(),
        @StringRes o: Any? = android.R.string.ok, @StringRes cancel: Any? = android.R.string.cancel,
        @StringRes hint: Int? = null,
        textWatcher: TextWatcher? = null,
        inputType: Int? = null,
        @StringRes description: Int? = null
    ): TextDialogResult {
        if (c == null) {
            return TextDialogResult.Cancel()
        }
        return suspendCoroutine { cont ->

            val builder = AlertDialog.Builder(c)
            val input = EditText(c)
            // Plain text by default; a non-null inputType below replaces this value entirely.
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setText(defaultValue)
            input.gravity = Gravity.CENTER

            if (description != null) {
                builder.setMessage(description)
            }
            if (hint != null) {
                input.hintResource = hint
            }
            if (textWatcher != null) {
                input.addTextChangedListener(textWatcher)
            }
            if (inputType != null) {
                input.setInputType(inputType)
            }
            // setFilters replaces any filters already on the EditText. The default empty list
            // leaves none, while null keeps the EditText's own.
            if (filters != null) {
                input.setFilters(filters.toTypedArray())
            }

            builder.setView(input)

            builder.setTitle(getString(c, title))
                .setPositiveButton(
                    getString(c, o),
                    TextDialogOkayListener(cont, builder, c, o, input, cancel, showClear)
                )
                .setNegativeButton(
                    getString(c, cancel), TextDialogCancelListener(cont)
                )
            if (showClear) {
                builder.setNeutralButton(R.string.clear, TextDialogClearListener(cont))
            }

            val dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // The dismiss listener receives no continuation; resuming is left to the button and
            // cancel listeners.
            dialog.setOnDismissListener(
                TextDialogDismissListener(builder, c, o, input, cancel, showClear)
            )
            // The platform calls the cancel listener before dismiss, so a back press resumes with
            // Cancel() here.
            dialog.setOnCancelListener { cont.resume(TextDialogResult.Cancel()) }
            try {
                dialog.show()
            } catch (e: Exception) {
                cont.resume(TextDialogResult.Cancel())
            }
        }
    }

    /**
     * Reads the EULA location from the app meta-data key eula_path, falling back to eula.html when
     * the key is absent or the package lookup throws NameNotFoundException. With showPositive a
     * positive button labelled R.string.agree is added.
     */
    fun showEula(c: Context?, showPositive: Boolean = true): Promise<Boolean, Any, Any> {
        val s = try {
            VirtualKeypadApplication.getMetaData("eula_path") ?: "eula.html"
        } catch (e: PackageManager.NameNotFoundException) {
            "eula.html"
        }
        return if (showPositive) showHtml(c, s, R.string.agree) else showHtml(c, s)
    }

    /**
     * Loads path into a WebView shown inside an AlertDialog. The positive button exists only when
     * positive is given, while the cancel button and cancel hook are always attached. A null
     * context resolves false; a failed show resolves null.
     */
    fun showHtml(c: Context?, path: String, @StringRes positive: Any? = null): Promise<Boolean, Any, Any> {
        val deferred: Deferred<Boolean, Any, Any> = DeferredObject()
        if (c == null) {
            deferred.resolve(false)
            return deferred.promise()
        }
        val urlView = WebView(c)
        urlView.loadUrl(path)

        val builder = AlertDialog.Builder(c)
            .setView(urlView)
        if (positive != null) {
            builder.setPositiveButton(
                getString(c, positive), HtmlConfirmListener(deferred)
            )
        }
        builder.setNegativeButton(
            getString(c, R.string.cancel), HtmlNegativeListener(deferred)
        )
            .setOnCancelListener(HtmlCancelListener(deferred))
        try {
            builder.show()
        } catch (e: Exception) {
            deferred.resolve(null)
        }
        return deferred.promise()

    }

    /**
     * Shows a ProgressDialog titled R.string.saving and returns it even if show() threw. The
     * caller holds the only reference and is responsible for dismissing it.
     */
    fun save(c: Context): ProgressDialog {
        val saving = ProgressDialog(c)
        saving.setTitle(R.string.saving)
        try {
            saving.show()
        } catch (ss: Exception) {

        }
        return saving
    }

    /**
     * A null context yields null instead of a promise; otherwise the new CardDialog's card promise
     * is returned, typed as a Stripe Token or an Exception.
     */
    fun cardForm(context: Context?): Promise<Token, Exception, Any>? {
        return context?.let { CardDialog(it).card }
    }
}
