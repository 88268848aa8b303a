/*
 * Edits a RecordEvent rule that links a panel event category, and optionally an area or door, to a
 * camera channel. The companion's create and edit first run load to fetch the video channels,
 * areas and doors, then open the activity with the event in the "event" extra. init reads that
 * record and wires each picker row to change the record and call updateView. updateView then
 * rebuilds row visibility and labels from the record. On save, the record is checked against the
 * rows that are visible, then created or updated through RecordEventManager, and the activity
 * finishes.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.RecordEventManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.RecordEvent
import com.ralrevio.virtualkeypad.models.RecordEvent.Category

import org.jetbrains.anko.startActivity

class RecordOnEventActivity : ApplicationActivity() {
    override var contentViewId = R.layout.dialog_record_on_event

    lateinit var record: RecordEvent
    lateinit var areaView: TextView
    lateinit var categoryView: TextView
    lateinit var deviceView: TextView
    lateinit var cameraView: TextView

    override fun init() {
        // Falls back to a blank RecordEvent when no "event" extra is present; create and edit
        // always pass one.
        record = if (intent.hasExtra("event"))
            intent.extras?.getSerializable("event") as RecordEvent
        else RecordEvent()

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.save_button).setOnClickListener {
            val dialog = SpinnerManager.spinDialog(this)
            uiTryTo({
                // The door and area checks apply only while their rows are visible, so they rely
                // on updateView having set visibility for the current category. Each failed check
                // shows an alert and returns without saving or finishing.
                if (findViewById<View>(R.id.device_layout).visibility == View.VISIBLE && record.deviceNumber == null) {
                    DialogHelper.alert(this, R.string.select_device)
                    return@uiTryTo
                }
                if (findViewById<View>(R.id.areas_layout).visibility == View.VISIBLE && record.areaNumber.isNullOrBlank()) {
                    DialogHelper.alert(this, R.string.select_area)
                    return@uiTryTo
                }
                // A camera id of zero or below counts as no camera chosen.
                if (record.videoChannelId <= 0) {
                    DialogHelper.alert(this, R.string.select_camera)
                    return@uiTryTo
                }
                if (record.panelEvent == Category.UNKNOWN) {
                    DialogHelper.alert(this, R.string.choose_event_type)
                    return@uiTryTo
                }
                // A negative groupId marks a record that has not been stored yet, so it is
                // created. Otherwise it is updated under the current system's id, which may be
                // null.
                if (record.groupId < 0)
                    RecordEventManager.uiCreate(record)
                else
                    RecordEventManager.update(ControlSystemsManager.currentSystem?.id, record)
                finish()
            }, {
                // Skipped once the activity is destroyed, as its window is then gone.
                if (!this.isDestroyed)
                    dialog.cancel()
            })
        }
        categoryView = findViewById(R.id.category_text)
        findViewById<View>(R.id.category_layout).setOnClickListener {
            uiTryTo {
                // Only categories whose doShow() is true are offered. The chosen index maps back
                // into this same filtered list, so items and categories must keep the same order.
                val categories = Category.values()
                    .filter { it.doShow() }
                val items = categories
                    .map { getString(it.resId) }
                    .toTypedArray()
                val selected = DialogHelper.selectDialog(this, R.string.choose_event_type, items)
                if (selected != null) {
                    record.panelEvent = categories[selected]
                    updateView()
                }
            }
        }

        areaView = findViewById(R.id.areas_text)
        // armingSystem is upper-cased before the comparison, so any casing of "area" matches. With
        // no current system or panel the value is null, and the area row is hidden.
        val whichArm = ControlSystemsManager.currentSystem?.panel?.armingSystem?.toUpperCase()
        if (whichArm == "AREA")
            findViewById<View>(R.id.areas_layout).setOnClickListener {
                uiTryTo {
                    val areas = AreasManager.areas
                    val items = areas.map { it.name }.toTypedArray()
                    val selected = DialogHelper.selectDialog(this, R.string.select_area, items)
                    if (selected != null) {
                        // Area and door exclude each other: choosing an area clears the door, and
                        // choosing a door clears the area.
                        record.deviceNumber = null
                        record.areaNumber = areas[selected].number.toString()
                        updateView()
                    }
                }
            }
        else {
            findViewById<View>(R.id.areas_layout).visibility = View.GONE
            record.deviceNumber = null
            // On panels without area arming, the area is fixed to "any". This keeps the blank-area
            // save check from ever blocking.
            record.areaNumber = "any"
        }

        deviceView = findViewById(R.id.device_text)
        findViewById<View>(R.id.device_layout).setOnClickListener {
            uiTryTo {
                val doors = DoorManager.doors
                val items = doors
                    .map { it.name }
                    .toTypedArray()
                val selected = DialogHelper.selectDialog(this, R.string.select_door, items)
                if (selected != null) {
                    record.areaNumber = null
                    record.deviceNumber = doors[selected].number
                    updateView()
                }
            }

        }

        cameraView = findViewById(R.id.camera_text)
        findViewById<View>(R.id.camera_layout).setOnClickListener {
            uiTryTo {
                // Only channels whose device supports a camera action are listed, sorted by name.
                // The selected index refers to this filtered, sorted list.
                val cameras = VideoManager.getChannels().filter { it.device?.supportsCameraAction() == true }
                    .sortedBy { it.name }
                val items = cameras
                    .map { it.name }
                    .toTypedArray()
                val selected = DialogHelper.selectDialog(this, R.string.select_camera, items)
                if (selected != null) {
                    record.videoChannelId = cameras[selected].id
                    updateView()
                }
            }
        }
        // Renders the initial state, which also sets which rows the save checks will require.
        updateView()
    }

    /**
     * Re-derives the screen from the record. ARMED and DISARMED show the area row, but only on
     * area-armed panels. ACCESS_DENIED and ACCESS_GRANTED show the door row when showDoors()
     * allows it. Every other category hides both rows. Hiding a row does not clear its stored
     * value.
     */
    fun updateView() {
        if (record.panelEvent in arrayOf(Category.ARMED, Category.DISARMED)) {
            findViewById<View>(R.id.device_layout).visibility = View.GONE
            val whichArm = ControlSystemsManager.currentSystem?.panel?.armingSystem?.toUpperCase()
            if (whichArm == "AREA") {
                findViewById<View>(R.id.areas_layout).visibility = View.VISIBLE
                // areaNumber is kept as a string, so "3" matches area number 3. "any" or null
                // parse to null, match no area, and leave the generic area label.
                val selected = AreasManager.areas.firstOrNull { it.number == record.areaNumber?.toIntOrNull() }
                areaView.text = selected?.name ?: getString(R.string.area)
            } else
                findViewById<View>(R.id.areas_layout).visibility = View.GONE
        } else if (record.panelEvent in arrayOf(Category.ACCESS_DENIED, Category.ACCESS_GRANTED)) {
            findViewById<View>(R.id.device_layout)
                .visibility = if (RecordEventManager.showDoors()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.areas_layout).visibility = View.GONE
        } else {
            findViewById<View>(R.id.device_layout).visibility = View.GONE
            findViewById<View>(R.id.areas_layout).visibility = View.GONE
        }


        val title = if (record.panelEvent.doShow()) record.panelEvent.resId else R.string.event_type
        categoryView.text = getString(title)

        // A null deviceNumber matches no door, so the generic door label is shown.
        val door = DoorManager.doors.firstOrNull { it.number == record.deviceNumber }
        deviceView.text = door?.name ?: getString(R.string.door)

        val cameras = VideoManager.channels
        // The channel is looked up by videoChannelId; when no entry exists, the generic camera
        // label is shown.
        val camera = cameras[record.videoChannelId]
        cameraView.text = camera?.name ?: getString(R.string.camera)

    }

    companion object {

        /**
         * Shows a progress dialog while load runs, stamps the new event with the current system id
         * (or -1 with no system), then opens the editor. The finally block cancels the dialog even
         * if load throws.
         */
        fun create(activity: ApplicationActivity) {
            activity.uiTryTo {
                val dialog = ProgressDialog(activity)
                dialog.show()
                try {
                    load()
                    val e = RecordEvent()
                    e.panelId = ControlSystemsManager.currentSystem?.id ?: -1
                    activity.startActivity<RecordOnEventActivity>("event" to e)
                } finally {
                    dialog.cancel()
                }
            }
        }

        /**
         * Same flow as create, but passes the given event as it is, so its groupId sends save down
         * the update path when it is zero or above.
         */
        fun edit(activity: ApplicationActivity, e: RecordEvent) {
            activity.uiTryTo {
                val dialog = ProgressDialog(activity)
                dialog.show()
                try {
                    load()
                    activity.startActivity<RecordOnEventActivity>("event" to e)
                } finally {
                    dialog.cancel()
                }
            }
        }

        /**
         * Gathers the fetches as suspend lambdas and hands them all to awaitAll together. Doors
         * are fetched only when DoorManager.available() says so.
         */
        suspend fun load() {
            val tasks = ArrayList<(suspend () -> Unit)>()

            tasks.add { VideoManager.getChannels() }
            tasks.add { AreasManager.load() }
            if (DoorManager.available())
                tasks.add { DoorManager.get() }

            awaitAll(*tasks.toTypedArray())
        }
    }
}
