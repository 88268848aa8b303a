/*
 * Lets the user edit an existing Profile or create a new one. init reads the profile and a create
 * flag from the launching intent and wires the form. Inside uiTryTo, with a spinner showing, it
 * then builds the option list and renders switches for areas, doors, schedules and options. Every
 * switch writes into the shared profile object as it is toggled. Name, number, delay and group
 * stay in their EditTexts until save checks them and copies them in, then hands the profile to
 * ProfileManager.create or update. The companion's edit and create await load before starting the
 * activity, so manager data read during rendering is fetched first.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.Area
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Profile
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XRUserCode
import org.jetbrains.anko.startActivity

class ProfileEditActivity : ExtendedActivity() {

    override var contentViewId = R.layout.dialog_profile_edit

    internal lateinit var nameView: EditText
    internal lateinit var numberView: EditText
    internal lateinit var delayView: EditText
    internal lateinit var groupView: EditText
    lateinit var areasView: ViewGroup
    lateinit var doorsView: ViewGroup
    lateinit var schedulesView: ViewGroup
    lateinit var optionsView: ViewGroup

    internal lateinit var profile: Profile
    /**
     * True only when the intent carries "create" = true. It decides whether the number field is
     * editable, whether save checks for a duplicate number, and whether save calls create or
     * update.
     */
    internal var create = false
    /**
     * Keyed by the optionMap attribute name and empty until getOptions runs in init. checkOptions
     * reads the "secLang" entry with getValue, so this map must hold it before any checkOptions
     * call.
     */
    private var options: Map<String, Option> = mapOf()

    override fun init() {
        // Falls back to a fresh Profile when the intent has no "profile" extra.
        profile = (intent.extras?.getSerializable("profile") as Profile?) ?: Profile()
        create = intent.extras?.getBoolean("create") == true

        nameView = findViewById(R.id.name) as EditText
        numberView = findViewById(R.id.number) as EditText
        delayView = findViewById(R.id.delay) as EditText
        groupView = findViewById(R.id.group) as EditText
        areasView = findViewById(R.id.areas_list) as ViewGroup
        doorsView = findViewById(R.id.doors_list) as ViewGroup
        schedulesView = findViewById(R.id.schedules_list) as ViewGroup
        optionsView = findViewById(R.id.options_list) as ViewGroup

        (findViewById(R.id.back_button) as View).setOnClickListener {
            finish()
        }

        (findViewById(R.id.save_button) as View).setOnClickListener {
            save()
        }

        // When editing, the number field is made non-focusable and disabled, so save reads back
        // the number that initFields loaded into it.
        if (!create) {
            numberView.isFocusableInTouchMode = false
            numberView.setBackgroundResource(R.drawable.disabled_button)
            numberView.setTextColor(Colors.get(R.color.disabled_text))
            numberView.isFocusable = false
            numberView.isEnabled = false
        }

        // The inactive-days block is shown only when the current system's capabilities report
        // inactiveUser as true; in every other case, including a null system, it is hidden.
        if (ControlSystemsManager.currentSystem?.capabilities?.inactiveUser == true) {
            val editText = findViewById(R.id.audit_days) as EditText
            editText.setText("${profile.inactiveDays}")
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun afterTextChanged(p0: Editable?) {
                    // Empty text counts as 0. A value outside 0..425 shows an alert and leaves
                    // inactiveDays at its last accepted value. Example: typing 4, 2, 6 stores 4,
                    // then 42; 426 alerts and inactiveDays stays 42.
                    val num = if (p0 != null && p0.isNotEmpty()) p0.toString().toInt() else 0
                    if (num in 0..425) {
                        profile.inactiveDays = num
                    } else {
                        DialogHelper.alert(this@ProfileEditActivity, R.string.invalid_days)
                    }
                }

            })
        } else {
            findViewById<View>(R.id.inactive_user_block).visibility = View.GONE
        }

        // The second block passed to uiTryTo dismisses this spinner.
        val dialog = SpinnerManager.spinDialog(this)
        uiTryTo({
            // Only profiles that have a private-door set have non-private doors purged, using
            // untracked doors keyed by door number.
            if (profile.privateDoors != null) {
                val doors = DoorManager.get().associateBy(Door::number)
                val untrackedDoors = DoorManager.untrackedDoors.associateBy(Door::number)
                profile.purgeNonPrivateDoors(untrackedDoors)
            }
            // The current system must be set for the !! to pass. The template's isTempCode
            // decides, in getOptions, whether the tempCode option is offered.
            val template = UserCodesManager.new(ControlSystemsManager.currentSystem!!) as XRUserCode
            // Options must be built before render, because renderOptions ends in checkOptions,
            // which needs the secLang entry and its switch.
            options = getOptions(template)
            initFields()
            render()
        }, {
            dialog.dismiss()
        })
        // A linked profile gets a warning and a translucent foreground over the frame. Its views
        // are disabled through ViewHelper, and the save button is disabled separately.
        if (profile.linkedId != null) {
            DialogHelper.alert(this, R.string.linked_profile_warning)

            // lock the screen
            val frameLayout = findViewById<FrameLayout>(R.id.frame_layout)
            frameLayout.foreground = ColorDrawable(Colors.get(R.color.transparent_black))
            ViewHelper.disableViewGroup(findViewById<FrameLayout>(R.id.frame_layout))
            findViewById<View>(R.id.save_button).isEnabled = false
        }
    }

    private fun initFields() {
        nameView.setText(profile.name)
        // Numeric fields are shown through string templates; save parses them back with toInt.
        numberView.setText("${profile.number}")
        delayView.setText("${profile.rearmDly}")
        groupView.setText("${profile.outGrp}")
    }

    private fun render() {
        renderAreas()
        renderDoors()
        renderSchedules()
        renderOptions()
    }

    private fun renderAreas() {
        // Clearing first keeps repeated renders from duplicating rows. An empty area list hides
        // the whole areas section instead.
        areasView.removeAllViews()
        if (AreasManager.areas.isEmpty()) {
            findViewById<View>(R.id.areas_layout).visibility = View.GONE
        } else {
            val inflater = LayoutInflater.from(this)
            AreasManager.areas.forEach {
                inflateArea(it, inflater, areasView)
            }
        }
    }

    private fun renderDoors() {
        // Only untracked doors whose canPrivate is true are offered. The section is hidden when
        // the profile has no private-door set (null) or when no door qualifies.
        val privateDoors = DoorManager.untrackedDoors.filter { it.canPrivate }.toList()
        if (profile.privateDoors == null || privateDoors.isEmpty()) {
            findViewById<View>(R.id.private_door_layout).visibility = View.GONE
        } else {
            doorsView.removeAllViews()
            val inflater = LayoutInflater.from(this)
            privateDoors.forEach {
                inflateDoor(it, inflater, doorsView)
            }
        }
    }

    private fun renderSchedules() {
        schedulesView.removeAllViews()
        if (ScheduleManager.schedules.isEmpty()) {
            findViewById<View>(R.id.schedules_layout).visibility = View.GONE
        } else {
            val inflater = LayoutInflater.from(this)
            ScheduleManager.schedules.forEach {
                // Each schedule is cast to XRSchedule before inflation.
                inflateSchedule(it as XRSchedule, inflater, schedulesView)
            }
        }
    }

    /**
     * Adds one row with an arm switch and an access switch. Both start from the profile's
     * armableAreas and accessibleAreas and edit those collections directly by area number.
     */
    fun inflateArea(area: Area, inflater: LayoutInflater, parent: ViewGroup) {

        val view = inflater.inflate(R.layout.partial_double_checkable, parent, false)

        val name = view.findViewById(R.id.name) as TextView
        val switch1 = view.findViewById(R.id.switch_1) as Switch
        val switch2 = view.findViewById(R.id.switch_2) as Switch

        name.text = area.name
        switch1.setText(R.string.arm)
        switch2.setText(R.string.access)
        switch1.isChecked = profile.armableAreas.contains(area.number)
        switch2.isChecked = profile.accessibleAreas.contains(area.number)

        switch1.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                profile.armableAreas.add(area.number)
            } else {
                profile.armableAreas.remove(area.number)
            }
        }

        switch2.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                profile.accessibleAreas.add(area.number)
            } else {
                profile.accessibleAreas.remove(area.number)
            }
        }

        parent.addView(view)
    }

    fun inflateDoor(door: Door, inflater: LayoutInflater, parent: ViewGroup) {

        val view = inflater.inflate(R.layout.partial_checkable, parent, false)

        val name = view.findViewById(R.id.name) as TextView
        val switch = view.findViewById(R.id.on_switch) as Switch

        name.text = door.name
        switch.isChecked = profile.privateDoors?.contains(door.number) == true

        switch.setOnCheckedChangeListener { _, checked ->
            if (checked && (profile.privateDoors?.size ?: 0) >= 4) {
                DialogHelper.alert(this, R.string.doors_limit)
                switch.isChecked = false
            } else {
                if (checked) {
                    // The safe calls make these no-ops when privateDoors is null. renderDoors
                    // never inflates door rows in that case anyway.
                    profile.privateDoors?.add(door.number)
                } else {
                    profile.privateDoors?.remove(door.number)
                }
            }
        }

        parent.addView(view)
    }

    fun inflateSchedule(schedule: XRSchedule, inflater: LayoutInflater, parent: ViewGroup) {

        val view = inflater.inflate(R.layout.partial_checkable, parent, false)

        val name = view.findViewById(R.id.name) as TextView
        val switch1 = view.findViewById(R.id.on_switch) as Switch

        name.text = schedule.name
        switch1.isChecked = profile.accessibleSchedules.contains(schedule.number)

        switch1.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                profile.accessibleSchedules.add(schedule.number)
            } else {
                profile.accessibleSchedules.remove(schedule.number)
            }
        }

        parent.addView(view)
    }

    private fun renderOptions() {
        optionsView.removeAllViews()
        val inflater = LayoutInflater.from(this)
        options.values.forEach {
            inflateOption(it, inflater, optionsView)
        }
        checkOptions()
    }

    fun inflateOption(option: Option, inflater: LayoutInflater, parent: ViewGroup) {

        val view = inflater.inflate(R.layout.partial_checkable, parent, false)

        val name = view.findViewById(R.id.name) as TextView
        val switch1 = view.findViewById(R.id.on_switch) as Switch
        // The switch is stored on the Option so checkOptions can later enable, disable or uncheck
        // it.
        option.switch = switch1

        name.text = getString(option.label)
        // A missing optionMap entry shows the switch as off.
        switch1.isChecked = profile.optionMap[option.attr] == true

        switch1.setOnCheckedChangeListener { _, checked ->
            profile.optionMap[option.attr] = checked
            // Re-checks the easyArm/secLang dependency after every option toggle, not only
            // easyArm's.
            checkOptions()
        }

        parent.addView(view)
    }

    fun checkOptions(): Boolean {
        // secLang is usable only while easyArm is on. optionMap must hold an easyArm entry, since
        // getValue throws on a missing key. Turning easyArm off unchecks and disables the secLang
        // switch. Unchecking it fires that switch's listener, which also writes false to
        // optionMap["secLang"].
        return if (profile.optionMap.getValue("easyArm") == true) {
            options.getValue("secLang").switch!!.isEnabled = true
            false
        } else {
            options.getValue("secLang").switch!!.apply {
                isChecked = false
                isEnabled = false
            }
            false
        }
    }

    private fun getOptions(template: XRUserCode): Map<String, Option> {
        // mutableMapOf keeps insertion order, so option rows appear in the order of these puts.
        // easyArm and secLang are always added, which checkOptions depends on.
        return mutableMapOf<String, Option>().apply {
            put("arm", Option(R.string.arm, "arm"))
            put("disarm", Option(R.string.disarm, "disarm"))
            put("alrmSilnc", Option(R.string.alarm_silence, "alrmSilnc"))
            put("snsrReset", Option(R.string.sensor_reset, "snsrReset"))
            put("lckdwn", Option(R.string.lockdown, "lckdwn"))
            ControlSystemsManager.currentSystem?.capabilities?.let {
                // lkdnOvrrd is offered only when the current system reports lockdownOverride. With
                // a null system or capabilities it is left out.
                if (it.lockdownOverride) {
                    put("lkdnOvrrd", Option(R.string.lockdown_override, "lkdnOvrrd"))
                }
            }
            put("dLckUlck", Option(R.string.door_lock_unlock, "dLckUlck"))
            put("doorAccss", Option(R.string.door_access, "doorAccss"))
            put("armAreas", Option(R.string.armed_areas, "armAreas"))
            put("outputsOn", Option(R.string.outputs_on_off, "outputsOn"))
            put("zoneStat", Option(R.string.zone_status, "zoneStat"))
            put("bypass", Option(R.string.bypass_zones, "bypass"))
            put("zoneMonit", Option(R.string.zone_monitor, "zoneMonit"))
            put("systmStat", Option(R.string.system_status, "systmStat"))
            put("systmTest", Option(R.string.system_test, "systmTest"))
            put("profiles", Option(R.string.profiles, "profiles"))
            put("userCodes", Option(R.string.user_codes, "userCodes"))
            put("xtend", Option(R.string.extend, "xtend"))
            put("scheds", Option(R.string.schedules, "scheds"))
            put("setTime", Option(R.string.time, "setTime"))
            put("dispEvent", Option(R.string.display_events, "dispEvent"))
            put("srvcReq", Option(R.string.service_request, "srvcReq"))
            put("fireDrill", Option(R.string.fire_drill, "fireDrill"))
            // tempCode is offered only when the template's isTempCode is null.
            if (template.isTempCode == null) {
                put("tempCode", Option(R.string.temp_code, "tempCode"))
            }
            put("antiPass", Option(R.string.anti_passback, "antiPass"))
            put("easyArm", Option(R.string.easy_arm_disarm, "easyArm"))
            put("secLang", Option(R.string.use_secondary_language, "secLang"))
            put("cardPPin", Option(R.string.card_plus_pin, "cardPPin"))
            if (ProfileManager.supportsWifiSetup) {
                put("wifiSetup", Option(R.string.wifi_setup, "wifiSetup"))
            }
        }
    }

    private fun getBool(name: String): Boolean {
        // A missing or null entry reads as false.
        return profile.optionMap[name] == true
    }

    private fun save() {
        val dialog = ProgressDialog(this)
        uiTryTo({
            // Runs its checks in order: duplicate number (create only), field validation,
            // anti-passback needing areas, and at least one area or option. Any failed check
            // returns early, leaving the profile unsaved and the screen open.
            if (create &&
                    ProfileManager.profiles.any { numberView.text != null && it.number == numberView.text.toString().toInt() }) {
                numberView.error = getString(R.string.profile_exists)
                return@uiTryTo
            }
            // The number must be 1..99, the same range the companion's create picks from. Delay is
            // capped at 720 and group at 20; all four fields must be present.
            val validator = Validator()
            validator
                    .validate(nameView, Validator.present)
                    .validate(numberView, Validator.present, Validator.minValue(1))
                    .validate(numberView, Validator.present, Validator.maxValue(99))
                    .validate(delayView, Validator.present, Validator.maxValue(720))
                    .validate(groupView, Validator.present, Validator.maxValue(20))
            if (!validator.valid()) {
                return@uiTryTo
            }
            // Example: with antiPass on and no access areas, save alerts even if armable areas are
            // set.
            if (getBool("antiPass") && profile.accessibleAreas.isEmpty()) {
                DialogHelper.alert(this, R.string.no_areas_selected_with_antipass)
                return@uiTryTo
            }
            // True as soon as any listed option reads true in optionMap.
            var optionsSelected = false
            for (option in options.values) {
                if (getBool(option.attr)) {
                    optionsSelected = true
                }
            }
            // Example: no arm areas, no access areas and every option switch off gives the
            // no-options error.
            if (profile.accessibleAreas.isEmpty() && profile.armableAreas.isEmpty() && !optionsSelected) {
                DialogHelper.alert(this, R.string.error_no_profile_options)
                return@uiTryTo
            }
            // The text fields are copied into the profile only after every check passes; the
            // switch changes were already written as they happened.
            profile.apply {
                name = nameView.text.toString()
                number = numberView.text.toString().toInt()
                rearmDly = delayView.text.toString().toInt()
                outGrp = groupView.text.toString().toInt()
            }
            // The progress dialog is shown only once the profile is about to be sent, and the
            // second uiTryTo block dismisses it.
            dialog.setTitle(R.string.saving)
            dialog.show()
            if (create) {
                ProfileManager.create(profile)
            } else {
                ProfileManager.update(profile)
            }
            finish()
        }, {
            dialog.dismiss()
        })
    }

    /**
     * Pairs a string-resource label with its optionMap key. switch stays null until inflateOption
     * creates the row.
     */
    class Option(internal var label: Int, internal var attr: String, var switch: Switch? = null)

    companion object {
        /**
         * Passes no "create" extra, so the activity opens in edit mode. The finally block cancels
         * the progress dialog even when load throws.
         */
        suspend fun edit(context: Context, profile: Profile) {
            val dialog = ProgressDialog(context)
            dialog.show()
            try {
                this.load()
                context.startActivity<ProfileEditActivity>("profile" to profile)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun create(activity: Activity) {
            val dialog = ProgressDialog(activity)
            dialog.show()
            try {
                this.load()
                // Starts from ProfileManager.new and assigns the first free number in 1..99.
                // Example: existing numbers 1, 2 and 4 give 3.
                val profile = ProfileManager.new()
                // lowest unused profile number, 0 when all are taken
                profile.number = (1..99).firstOrNull { number ->
                    ProfileManager.profiles.none { it.number == number }
                } ?: 0
                // When all 99 numbers are used, the alert shows and no activity starts; the
                // finally block still cancels the dialog.
                if (profile.number == 0) {
                    DialogHelper.alert(activity, R.string.profile_limit_reached)
                    return
                }
                activity.startActivity<ProfileEditActivity>("profile" to profile, "create" to true)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun load() {
            // Waits on the profile, schedule and area fetches passed to awaitAll before returning.
            awaitAll(
                    { ProfileManager.get() },
                    { ScheduleManager.get() },
                    { AreasManager.get() }
            )
        }

    }
}
