/*
 * Shows a list of user action options that arrives as a JSON array in the "actions" intent extra,
 * lets the user include or exclude each one and pick its on or off state, and returns the edited
 * array under the same key when the screen closes. ActionOption is the row model: it can be built
 * from a favorite, Z-Wave device, door, output, stored JSON or ActionDevice, and it converts back
 * through jsonify and toActionDevice. init fills the shared actions list, ActionAdapter renders
 * and edits those items in place, and readyData serializes them as the result before finish.
 */
package com.ralrevio.virtualkeypad

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.ControlSystemOutput
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.UserProgrammableAction.ActionDevice
import com.ralrevio.virtualkeypad.models.UserProgrammableAction.ActionDevice.DEVICE_TYPE
import com.ralrevio.virtualkeypad.models.UserProgrammableAction.ActionDevice.STATE
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class UserActionListActivity : ApplicationActivity() {
    override var contentViewId = R.layout.user_actions_list

    /**
     * One selectable action row; equality and hashing use only type and number, so rows differing
     * only in state or name count as the same option.
     */
    class ActionOption {
        var type = OPTION_TYPE.UNKNOWN
        var state = STATE.ALL
        var supportsState = true
        var number: String? = null
        var name: String? = null
        var isNew = false
        var doInclude = false

        /**
         * A null favorite leaves every default: UNKNOWN type, STATE.ALL, isNew false. Favorite
         * number 7 becomes "007", and supportsState false hides the on and off buttons for this
         * row.
         */
        constructor(favorite: Favorite?) {
            if (favorite != null) {
                isNew = true
                type = OPTION_TYPE.FAVORITE
                name = favorite.name
                state = STATE.ALL
                number = String.format(Locale.US, "%03d", favorite.number)
                supportsState = false
            }
        }

        /**
         * The type comes from the device's nodeType through getZWaveType, and the state defaults
         * to OFF when none is given.
         */
        constructor(node: ZWaveDevice?, state: STATE = STATE.OFF) {
            if (node != null) {
                isNew = true
                type = getZWaveType(node)
                this.state = state
                number = String.format(Locale.US, "%03d", node.number)
                name = node.name
            }
        }

        /**
         * Door numbers get a "D" prefix and two digits, so door 5 becomes "D05"; the ActionDevice
         * constructor later uses that letter to tell door outputs from plain outputs.
         */
        constructor(output: Door?, state: STATE = STATE.OFF) {
            if (output != null) {
                isNew = true
                type = OPTION_TYPE.OUTPUT_DOOR
                this.state = state
                number = "D" + String.format(Locale.US, "%02d", output.number)
                name = output.name
            }
        }

        /**
         * The output number is padded to three digits, so output 12 becomes "012".
         */
        constructor(output: ControlSystemOutput?, state: STATE = STATE.OFF) {
            if (output != null) {
                isNew = true
                type = OPTION_TYPE.OUTPUT
                this.state = state
                number = String.format(Locale.US, "%03d", output.number)
                name = output.name
            }
        }

        /**
         * Reads the keys that jsonify writes; a missing key makes getString or getBoolean throw
         * JSONException, and an unknown enum name makes valueOf throw IllegalArgumentException.
         * supportsState is not stored and is rebuilt from the type.
         */
        constructor(o: JSONObject) {
            type = OPTION_TYPE.valueOf(o.getString("type"))
            state = STATE.valueOf(o.getString("state"))
            number = o.getString("number")
            name = o.getString("name")
            isNew = o.getBoolean("isNew")
            doInclude = o.getBoolean("doInclude")
            supportsState = type != OPTION_TYPE.FAVORITE
        }

        @SuppressLint("DefaultLocale")
        constructor(action: ActionDevice) {
            number = action.number
            state = action.state
            isNew = false
            doInclude = true
            type = when (action.deviceType) {
                // Any "d" in the number, in either case, marks a door output: "D05" gives
                // OUTPUT_DOOR and "012" gives OUTPUT; a null number falls back to OUTPUT.
                DEVICE_TYPE.OUTPUT -> number?.let {
                    return@let if (it.lowercase(Locale.getDefault()).contains("d")) {
                        OPTION_TYPE.OUTPUT_DOOR
                    } else {
                        OPTION_TYPE.OUTPUT
                    }
                } ?: OPTION_TYPE.OUTPUT

                // The number is parsed to an Int to find the device; a device that is not found
                // yields UNKNOWN, and a non-numeric number throws NumberFormatException.
                DEVICE_TYPE.ZWAVE -> getZWaveType(number?.toInt())
                DEVICE_TYPE.FAVORITE -> {
                    supportsState = false
                    OPTION_TYPE.FAVORITE
                }

                else -> OPTION_TYPE.UNKNOWN
            }
            // Names are matched by number against live manager data, so an option whose target no
            // longer exists ends up with a null name; UNKNOWN gets an empty name.
            name = when (type) {
                // Padded numbers compare as integers, so "007" matches favorite 7.
                OPTION_TYPE.FAVORITE -> FavoriteManager.favorites.values.find { it.number == number?.toInt() }?.name

                OPTION_TYPE.OUTPUT ->
                    ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.values?.find { it.number == number?.toInt() }?.name

                // For "D05" the prefix is dropped, giving "05" and then 5, which is compared with
                // each door's number.
                OPTION_TYPE.OUTPUT_DOOR -> DoorManager.doors.find {
                    number?.let { n ->
                        // door output numbers carry a leading "D" that is skipped for the comparison
                        it.number == n.subSequence(1, n.length).toString().toInt()
                    } ?: false
                }?.name

                OPTION_TYPE.ZWAVE_BARRIER,
                OPTION_TYPE.ZWAVE_DOOR,
                OPTION_TYPE.APPLIANCE,
                OPTION_TYPE.LIGHT -> ZWaveDeviceManager.zWaveDevices.find { it.number == number?.toInt() }?.name

                else -> ""
            }
        }

        private fun getOutputType(n: String?): OPTION_TYPE {
            return try {
                val i = n?.toInt()
                if (ControlSystemsManager.currentSystem?.panel?.trackedOutputs != null
                    && ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.containsKey(i) == true
                ) {
                    OPTION_TYPE.OUTPUT
                } else {
                    OPTION_TYPE.OUTPUT_DOOR
                }
            } catch (e: NumberFormatException) {
                OPTION_TYPE.OUTPUT_DOOR
            }
        }

        private fun getZWaveType(n: Int?): OPTION_TYPE {
            return getZWaveType(ZWaveDeviceManager.zWaveDevices.find { it.number == n })
        }

        /**
         * Maps the device's nodeType text to an option type; a null device or an unlisted nodeType
         * gives UNKNOWN, which keeps the default on and off labels.
         */
        private fun getZWaveType(n: ZWaveDevice?): OPTION_TYPE {
            return when (n?.nodeType) {
                "APPLIANCE" -> OPTION_TYPE.APPLIANCE
                "BARRIER_OPERATOR" -> OPTION_TYPE.ZWAVE_BARRIER
                "LIGHT" -> OPTION_TYPE.LIGHT
                "LOCK" -> OPTION_TYPE.ZWAVE_DOOR
                else -> {
                    OPTION_TYPE.UNKNOWN
                }
            }
        }

        /**
         * Writes exactly the fields the JSON constructor reads, except supportsState, which is
         * rebuilt from the type. A null name is written as the text "null" because of toString.
         */
        fun jsonify(): JSONObject {
            val o = JSONObject()
            o.put("type", type.toString())
            o.put("state", state.toString())
            o.put("number", number)
            o.put("name", name.toString())
            o.put("isNew", isNew)
            o.put("doInclude", doInclude)
            return o
        }

        /**
         * The four Z-Wave option types collapse into DEVICE_TYPE.ZWAVE and both output kinds into
         * OUTPUT; the door distinction lives only in the "D" prefix of the number. Name, isNew and
         * doInclude are not carried over.
         */
        fun toActionDevice(): ActionDevice {
            val dev = ActionDevice()
            dev.number = number
            dev.state = state
            dev.deviceType = when (type) {
                OPTION_TYPE.APPLIANCE,
                OPTION_TYPE.LIGHT,
                OPTION_TYPE.ZWAVE_BARRIER,
                OPTION_TYPE.ZWAVE_DOOR -> DEVICE_TYPE.ZWAVE

                OPTION_TYPE.OUTPUT,
                OPTION_TYPE.OUTPUT_DOOR -> DEVICE_TYPE.OUTPUT

                OPTION_TYPE.FAVORITE -> DEVICE_TYPE.FAVORITE

                else -> DEVICE_TYPE.UNKNOWN
            }

            return dev
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as ActionOption

            if (other.type != type) return false
            if (other.number != number) return false

            return true
        }

        /**
         * Matches equals by combining only type and number; a null number hashes as the text
         * "null".
         */
        override fun hashCode(): Int {
            var result = type.hashCode()
            result += number.toString().hashCode()

            return result
        }

        /**
         * The on and off labels are string resources for the row buttons. Z-Wave locks show locked
         * for ON, while door outputs show unlocked for ON and use the inverted row layout.
         */
        enum class OPTION_TYPE(
            val onLabel: Int = R.string.on,
            val offLabel: Int = R.string.off
        ) {
            FAVORITE,
            LIGHT,
            APPLIANCE,
            ZWAVE_DOOR(R.string.locked, R.string.unlocked),
            ZWAVE_BARRIER(R.string.open, R.string.closed),
            OUTPUT_DOOR(R.string.unlocked, R.string.locked),
            OUTPUT,
            UNKNOWN
        }
    }

    /**
     * Shared by init, the adapter and readyData; the adapter changes these items in place, and
     * readyData serializes them unchanged.
     */
    var actions: MutableList<ActionOption> = arrayListOf()
    /**
     * Requires the "actions" extra: if it is absent, the !! throws a NullPointerException. List
     * order follows the JSON array order, which the adapter uses as row positions and item ids.
     */
    public override fun init() {
        val actionsJson =
            this@UserActionListActivity.intent.extras?.getString("actions")
        val arr = actionsJson?.let { JSONArray(it) }!!
        run {
            var i = 0
            val n = arr.length()
            while (i < n) {
                val obj = arr.getJSONObject(i)
                actions.add(ActionOption(obj))
                ++i
            }
        }

        // Both the back button and onBackPressed call readyData before finish, so the result is
        // set before the activity closes.
        findViewById<View>(R.id.back_button).setOnClickListener {
            readyData()
            finish()
        }

        val actionsList = findViewById<ListView>(R.id.actions_list)
        val adapter = ActionAdapter()
        actionsList.adapter = adapter
    }

    override fun onBackPressed() {
        readyData()
        finish()
    }

    inner class ActionAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return actions.size
        }

        override fun getItem(position: Int): ActionOption {
            return actions[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. Door outputs get the
         * inverted layout so that their reversed labels line up.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val rootView: Int =
                if (getItem(position).type == ActionOption.OPTION_TYPE.OUTPUT_DOOR) {
                    R.layout.partial_user_action_inverted
                } else {
                    R.layout.partial_user_action
                }

            val inflater = LayoutInflater.from(this@UserActionListActivity)
            convertView = inflater.inflate(rootView, parent, false)

            val nameView = convertView.findViewById<TextView>(R.id.name)
            val onButton = convertView.findViewById<TextView>(R.id.on_button)
            val offButton = convertView.findViewById<TextView>(R.id.off_button)
            val onSwitch = convertView.findViewById<Switch>(R.id.on_switch)

            nameView.text = getItem(position).name

            // A no-op listener is in place while isChecked is set, so showing the stored value
            // does not write back; only user toggles after the next listener change doInclude.
            onSwitch.setOnCheckedChangeListener { _: CompoundButton, _: Boolean -> }
            onSwitch.isChecked = getItem(position).doInclude
            onSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                getItem(position).doInclude = isChecked
            }
            // For favorites, supportsState is false, so both state buttons are hidden and only the
            // include switch stays.
            onButton.visibility = if (getItem(position).supportsState) View.VISIBLE else View.GONE
            onButton.text =
                this@UserActionListActivity.getString(getItem(position).type.onLabel)
            // The button that matches the current state gets white text and the disabled
            // background, and the other keeps the accent look. For example, state ON styles the on
            // button as selected.
            onButton.setTextColor(
                if (getItem(position).state == STATE.ON) Colors.get(R.color.white_text) else Colors.get(
                    R.color.accent_text
                )
            )
            onButton.setBackgroundResource(if (getItem(position).state == STATE.ON) R.drawable.rounded_disabled_background else R.drawable.rounded_button)
            // Sets the state in place and redraws every row so both buttons pick up the new
            // styling.
            onButton.setOnClickListener {
                getItem(position).state = STATE.ON
                notifyDataSetChanged()
            }
            offButton.visibility =
                if (!getItem(position).supportsState) View.GONE else View.VISIBLE
            offButton.text =
                this@UserActionListActivity.getString(getItem(position).type.offLabel)
            offButton.setTextColor(
                if (getItem(position).state == STATE.OFF) Colors.get(R.color.white_text) else Colors.get(
                    R.color.accent_text
                )
            )
            offButton.setBackgroundResource(if (getItem(position).state == STATE.OFF) R.drawable.rounded_disabled_background else R.drawable.rounded_button)
            offButton.setOnClickListener {
                getItem(position).state = STATE.OFF
                notifyDataSetChanged()
            }
            return convertView!!
        }
    }

    /**
     * Serializes every row, including those with doInclude false, under the same "actions" key
     * that init reads, so the caller can rebuild them with the JSON constructor.
     */
    fun readyData() {
        val jsonArr = JSONArray()
        for (action in actions) {
            jsonArr.put(action.jsonify())
        }
        val intent = Intent()
        intent.putExtra("actions", jsonArr.toString())
        setResult(RESULT_OK, intent)
    }
}
