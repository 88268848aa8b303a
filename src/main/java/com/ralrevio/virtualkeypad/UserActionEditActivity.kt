/*
 * Lets the user edit a UserProgrammableAction, taken from the "userAction" intent extra or created
 * fresh. init binds the views and listeners. Each handler changes userAction and then calls
 * updateView, which redraws the whole screen from that object. Device choices go through
 * UserActionListActivity: startListActivity sends the current and candidate devices as JSON, and
 * onActivityResult applies each returned include or exclude. The companion object offers create
 * and edit entry points wrapped in uiTryTo, plus a load routine that passes its data-loading steps
 * to awaitAll.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.UserActionListActivity.ActionOption
import com.ralrevio.virtualkeypad.UserActionListActivity.ActionOption.OPTION_TYPE
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

import java.util.Locale

import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.Minutes
import org.json.JSONArray

class UserActionEditActivity : ApplicationActivity() {

    override var contentViewId = R.layout.dialog_user_action_edit

    /**
     * The single model that every listener changes and updateView reads. It is assigned at the
     * start of init, so nothing may touch it before init runs.
     */
    lateinit var userAction: UserProgrammableAction

    lateinit var nameView: EditText
    lateinit var actionLabel: TextView
    lateinit var zoneNameView: TextView
    lateinit var zoneTriggerView: TextView
    lateinit var repeatView: TextView
    lateinit var startView: TextView
    lateinit var endView: TextView
    lateinit var durationView: TextView
    lateinit var armingView: TextView
    lateinit var favoritesSeclectedView: TextView
    lateinit var lightsSelectedView: TextView
    lateinit var doorsSelectedView: TextView
    lateinit var outputsView: TextView

    lateinit var schedulePrompt: Switch
    lateinit var scheduleView: View

    override fun init() {
        // A new action is used both when the extra is absent and when it reads back as null.
        userAction = when {
            intent.hasExtra("userAction") ->
                (intent.extras?.getSerializable("userAction") as UserProgrammableAction?) ?: UserProgrammableAction()
            else -> UserProgrammableAction()
        }
        nameView = findViewById(R.id.name_view)
        actionLabel = findViewById(R.id.action_label)
        zoneNameView = findViewById(R.id.zone_name)
        zoneTriggerView = findViewById(R.id.state_trigger)
        repeatView = findViewById(R.id.repeat_val)
        startView = findViewById(R.id.start_time)
        endView = findViewById(R.id.end_time)
        durationView = findViewById(R.id.duration_val)
        armingView = findViewById(R.id.arming_val)
        favoritesSeclectedView = findViewById(R.id.favorites_selected)
        lightsSelectedView = findViewById(R.id.lights_selected)
        doorsSelectedView = findViewById(R.id.doors_selected)
        outputsView = findViewById(R.id.outputs_selected)

        scheduleView = findViewById(R.id.schedule_layout)
        // The section visibility and the switch state are set from the model before the listener
        // is attached, so setting isChecked here does not fire the listener.
        scheduleView.visibility = if (userAction.scheduled) View.VISIBLE else View.GONE

        schedulePrompt = findViewById(R.id.schedule_prompt)
        schedulePrompt.isChecked = userAction.scheduled
        // Toggling the switch writes straight into the model and shows or hides the schedule
        // section without a full updateView.
        schedulePrompt.setOnCheckedChangeListener { _, isChecked ->
            userAction.scheduled = isChecked
            scheduleView.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.save_button).setOnClickListener(SaveClickListener(this))

        nameView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // updateView calls nameView.setText, which triggers this watcher again. That only
                // writes back the same name and does not recurse, because the watcher never calls
                // setText.
                userAction.name = s?.toString()
            }
        })

        findViewById<View>(R.id.zone_trigger).setOnClickListener {
            // An existing zone status is kept, otherwise UNSET is used. This keeps
            // zoneStatusTrigger non-null for the non-null assertion in updateView's zone branch.
            // Clearing systemTrigger makes updateView pick that branch.
            userAction.zoneStatusTrigger = userAction.zoneStatusTrigger ?: UserProgrammableAction.ZONE_STATE.UNSET
            userAction.systemTrigger = null
            updateView()
        }

        findViewById<View>(R.id.system_trigger).setOnClickListener {
            userAction.systemTrigger = userAction.systemTrigger ?: UserProgrammableAction.SYSTEM_STATE.UNSET
            // The zone must also be cleared, because updateView shows the zone branch whenever a
            // zone is set, even if a system trigger exists.
            userAction.zoneStatusTrigger = null
            userAction.zone = null
            updateView()
        }

        findViewById<View>(R.id.system_prompt).setOnClickListener(SystemTriggerClickListener(this))
        findViewById<View>(R.id.zone_prompt).setOnClickListener(ZoneClickListener(this))
        findViewById<View>(R.id.state_prompt).setOnClickListener(ZoneStatusClickListener(this))
        findViewById<View>(R.id.arming_prompt).setOnClickListener(ArmStateClickListener(this))
        findViewById<View>(R.id.repeat_prompt).setOnClickListener(ActiveDaysClickListener(this))
        findViewById<View>(R.id.start_prompt).setOnClickListener(StartTimeClickListener(this))
        findViewById<View>(R.id.end_prompt).setOnClickListener(EndTimeClickListener(this))
        // The delay prompt gets a listener only if the action has a hold time when the screen
        // opens. updateView hides the prompt again whenever holdTime is null.
        if (userAction.holdTime != null) {
            findViewById<View>(R.id.delay_prompt).setOnClickListener(HoldTimeClickListener(this))
        } else {
            findViewById<View>(R.id.delay_prompt).visibility = View.GONE
        }
        findViewById<View>(R.id.duration_prompt).setOnClickListener(DurationClickListener(this))
        findViewById<View>(R.id.favorites_prompt).setOnClickListener {
            val options = FavoriteManager.favorites.values.map(::ActionOption)
            startListActivity(options, OPTION_TYPE.FAVORITE)
        }
        findViewById<View>(R.id.lights_prompt).setOnClickListener {
            val options = ZWaveDeviceManager.zWaveDevices
                    .filter { it.nodeType == "LIGHT" || it.nodeType == "APPLIANCE" }
                    .map(::ActionOption)
            // Both LIGHT and APPLIANCE types are passed, so already selected devices of either
            // type also appear in the list.
            startListActivity(options, listOf(OPTION_TYPE.LIGHT, OPTION_TYPE.APPLIANCE))
        }

        findViewById<View>(R.id.doors_prompt).setOnClickListener {
            val devices = ZWaveDeviceManager.zWaveDevices
                    .filter { it.nodeType == "LOCK" || it.nodeType == "BARRIER_OPERATOR" }
                    .map(::ActionOption)
            // Only XR550 panels contribute their own doors
            val xrDoors =
                    ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.let {
                        if (it == ControlSystemPanel.Family.XR550) {
                            DoorManager.doors.map(::ActionOption)
                        } else emptyList()
                    } ?: emptyList()
            // Z-Wave locks and barriers come first, then panel doors. OUTPUT_DOOR stays in the
            // type filter, so doors already selected on the action still show even when the panel
            // is not an XR550.
            val options = devices + xrDoors
            startListActivity(options, listOf(OPTION_TYPE.OUTPUT_DOOR, OPTION_TYPE.ZWAVE_DOOR, OPTION_TYPE.ZWAVE_BARRIER))
        }

        findViewById<View>(R.id.outputs_prompt).setOnClickListener {
            val outputs = ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.values?.map(::ActionOption)
            // With no current system, panel or tracked outputs, tapping does nothing. An empty
            // output map still opens an empty list.
            if (outputs != null) {
                startListActivity(outputs, OPTION_TYPE.OUTPUT)
            }
        }
        updateView()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ACTION_EDIT -> {
                // A cancelled result, or one without an "actions" string, leaves the action
                // unchanged.
                if (resultCode != Activity.RESULT_OK) return
                val actions = data?.extras?.getString("actions") ?: return
                val jsonArray = JSONArray(actions)
                for (i in 0 until jsonArray.length()) {
                    val jsobObject = jsonArray.getJSONObject(i)
                    val option = ActionOption(jsobObject)
                    val device = option.toActionDevice()
                    // Each returned option removes its device first and re-adds it only if
                    // doInclude is set. An included device therefore ends up present once and an
                    // excluded one is dropped. Removal matches by equality against the stored
                    // device.
                    userAction.devices.remove(device)
                    if (option.doInclude) {
                        userAction.devices.add(device)
                    }
                }
                updateView()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Convenience overload for a single option type.
     */
    fun startListActivity(options: List<ActionOption>, type: OPTION_TYPE) {
        startListActivity(options, listOf(type))
    }

    fun startListActivity(options: List<ActionOption>, types: List<OPTION_TYPE>) {
        // Currently selected devices go in first. Because a LinkedHashSet keeps the first equal
        // element it sees, a selected device that is also a candidate appears once, in the version
        // built from userAction.devices, and ahead of unselected candidates.
        val allOptions = LinkedHashSet<ActionOption>()
        userAction.devices.forEach {
            allOptions.add(ActionOption(it))
        }

        allOptions.addAll(options)

        // Only options of the requested types are sent, so one screen's list never shows devices
        // belonging to another prompt. The list's text form goes out as the "actions" extra.
        val list = allOptions.filter { types.contains(it.type) }.map { it.jsonify() }

        val intent = Intent(this@UserActionEditActivity, UserActionListActivity::class.java)
        intent.putExtra("actions", list.toString())
        startActivityForResult(intent, REQUEST_ACTION_EDIT)
    }

    /**
     * Rebuilds every displayed value from userAction. It is called at the end of init, after each
     * trigger switch and after each list result.
     */
    fun updateView() {
        nameView.setText(userAction.name)
        val showTriggerPrompt = userAction.supportsSystemTrigger
        findViewById<View>(R.id.trigger_prompt).visibility = if (showTriggerPrompt) View.VISIBLE else View.GONE

        val systemTriggerButton = findViewById<TextView>(R.id.system_trigger)
        val zoneTriggerButton = findViewById<TextView>(R.id.zone_trigger)

        val systemTrigger = userAction.systemTrigger
        // The zone settings show whenever a zone is set or no system trigger exists, so a
        // brand-new action opens on the zone side.
        if (userAction.zone != null || systemTrigger == null) {
            zoneTriggerButton?.setTextColor(Colors.get(R.color.white))
            zoneTriggerButton?.setBackgroundResource(R.drawable.rounded_accent_button)
            systemTriggerButton?.setTextColor(Colors.get(R.color.black_text))
            systemTriggerButton?.setBackgroundResource(R.drawable.rounded_gray)
            findViewById<View>(R.id.zone_settings).visibility = View.VISIBLE
            findViewById<View>(R.id.system_settings).visibility = View.GONE
            zoneNameView.text = userAction.zone?.name ?: getString(R.string.choose_zone)
            zoneTriggerView.setText(userAction.zoneStatusTrigger!!.stringRes)
            // The zone branch requires non-null zoneStatusTrigger and armState. The zone button
            // sets the first, but nothing in this class sets armState.
            armingView.setText(userAction.armState!!.stringRes)
        } else {
            systemTriggerButton?.setTextColor(Colors.get(R.color.white))
            systemTriggerButton?.setBackgroundResource(R.drawable.rounded_accent_button)
            zoneTriggerButton?.setTextColor(Colors.get(R.color.black_text))
            zoneTriggerButton?.setBackgroundResource(R.drawable.rounded_gray)
            findViewById<View>(R.id.system_settings).visibility = View.VISIBLE
            findViewById<View>(R.id.zone_settings).visibility = View.GONE
            val systemState = findViewById<TextView>(R.id.system_state)
            // systemTrigger is non-null here, because the zone branch catches the null case.
            systemState.setText(systemTrigger.stringRes)
        }

        val template = getString(R.string.template_actions)
        // StrSubstitutor replaces ${current} in the template. For example, three devices turn
        // "${current}" into "3".
        actionLabel.text = StrSubstitutor(mapOf(
                "current" to userAction.devices.size.toString()
        )).replace(template)

        // Twelve-hour format with an AM/PM marker. A null start or end time leaves the view empty.
        startView.text = userAction.startTime?.toString("hh:mm a", Locale.getDefault())
        endView.text = userAction.endTime?.toString("hh:mm a", Locale.getDefault())
        // Days are grouped by TimeHelper, and joinToString keeps at most four entries. With six
        // groups, the first four are shown followed by "...".
        val daysText = TimeHelper.groupDays(userAction.activeDays).joinToString(transform = {
            getString(it.shortId)
        }, limit = 4)
        repeatView.text = daysText
        durationView.text = when {
            // A zero duration shows the "none" string rather than a formatted period.
            userAction.duration == Minutes.ZERO -> getString(R.string.none)
            else -> TimeHelper.formatStandardPeriod(userAction.duration)
        }

        // Selected devices are grouped by option type, so each prompt can show its own count.
        val byType = userAction.devices.map(::ActionOption).groupBy { it.type }
        // Prompts for unavailable managers are hidden rather than given a count.
        if (FavoriteManager.available()) {
            favoritesSeclectedView.text = getSelected(byType[OPTION_TYPE.FAVORITE]?.size)
        } else {
            findViewById<View>(R.id.favorites_prompt).visibility = View.GONE
        }
        if (LightManager.available()) {
            // Lights and appliances share one count. For example, two lights and one appliance
            // show as 3.
            val lightCount = (byType[OPTION_TYPE.LIGHT]?.size ?: 0) + (byType[OPTION_TYPE.APPLIANCE]?.size ?: 0)
            lightsSelectedView.text = getSelected(lightCount)
        } else {
            findViewById<View>(R.id.lights_prompt).visibility = View.GONE
        }

        // Door count adds Z-Wave doors, panel output doors and Z-Wave barriers, matching the three
        // types the doors prompt lists.
        val doorCount = (byType[OPTION_TYPE.ZWAVE_DOOR]?.size ?: 0) + (byType[OPTION_TYPE.OUTPUT_DOOR]?.size ?: 0) + (byType[OPTION_TYPE.ZWAVE_BARRIER]?.size ?: 0)

        doorsSelectedView.text = getSelected(doorCount)
        outputsView.text = getSelected(byType[OPTION_TYPE.OUTPUT]?.size)

        if (userAction.holdTime == null) {
            findViewById<View>(R.id.delay_prompt).visibility = View.GONE
        } else {
            val delayView = findViewById<TextView>(R.id.delay_val)
            // A zero hold time shows "none". Any other value is formatted as a standard period.
            delayView.text = when {
                userAction.holdTime == Minutes.ZERO -> getString(R.string.none)
                else -> TimeHelper.formatStandardPeriod(userAction.holdTime)
            }
        }
    }

    /**
     * A missing group size counts as zero, so a type with no selections shows 0 rather than
     * failing.
     */
    fun getSelected(n: Int?): String {
        val template = getString(R.string.selected_template)
        return StrSubstitutor(mapOf("current" to (n ?: 0).toString())).replace(template)
    }

    companion object {
        /**
         * The creation work runs inside uiTryTo on the calling activity.
         */
        fun create(activity: ApplicationActivity) {
            activity.uiTryTo { createUserAction(activity) }
        }

        /**
         * Same as create, but for an existing action passed in as u.
         */
        fun edit(activity: ApplicationActivity, u: UserProgrammableAction) {
            activity.uiTryTo { editUserAction(activity, u) }
        }

        /**
         * Zone information and Z-Wave nodes are always loaded. Favorites are loaded only when
         * FavoriteManager is available, and doors only when doorEditEnabled is true; null counts
         * as false. The collected steps are then handed to awaitAll together.
         */
        suspend fun load() {
            val steps = ArrayList<suspend () -> Unit>()
            steps.add { loadZoneInformation() }
            steps.add { loadZWaveNodes() }
            if (FavoriteManager.available()) {
                steps.add { loadFavorites() }
            }
            if (ControlSystemsManager.currentSystem?.servicesManager?.doorEditEnabled == true) {
                steps.add { loadDoors() }
            }
            awaitAll(*steps.toTypedArray())
        }
    }
}
