/*
 * Shows the cells passed in as JSON through the launching intent and lets the user reorder them by
 * dragging, then saves the new order through GridManager. init wires the buttons and a drag
 * listener on the ListView, then builds a CellAdapter from loadData. A row's drag handle starts a
 * platform drag and records its cell in draggedItem. Location events on the list then move that
 * cell to the row under the pointer inside adapter.cells, so the order is already final when the
 * drag ends. Subclasses can show a per-row include checkbox by overriding showInclude and react to
 * it through onChecked.
 */
package com.ralrevio.virtualkeypad

import android.content.ClipData
import android.graphics.Color
import android.os.Build
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ApplianceManager
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.managers.GridManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.tabs.AbstractOverviewTab
import com.ralrevio.virtualkeypad.views.CellID
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.textResource
import org.json.JSONArray
import org.json.JSONException

open class ReorderActivity : ApplicationActivity() {
    companion object {
        /**
         * Intent extra keys: BACK_KEY holds the back-button label, ITEM_KEY the JSON array of
         * cells, and BUNDLE_KEY the value handed to GridManager.setOrderedList when saving.
         */
        var BACK_KEY = "backText"
        var ITEM_KEY = "items"
        var BUNDLE_KEY = "bundle"
    }

    protected lateinit var adapter: CellAdapter
    internal lateinit var cellList: ListView
    /**
     * Cell currently being dragged, set by a row's touch listener and cleared on
     * ACTION_DRAG_ENDED; the move step dereferences it with !!, so it must be set before location
     * events arrive.
     */
    internal var draggedItem: CellID? = null
    /**
     * Row index the dragged cell was last moved to; location events over this same row are ignored
     * so the list is not rebuilt on every pointer move.
     */
    internal var prevDroppedIndex = 0
    /**
     * Last pointer y in the list's own coordinates, kept so that ACTION_DRAG_EXITED, which carries
     * no useful position, can tell which edge the drag left through.
     */
    private var lastDragY = 0f

    override var contentViewId: Int = R.layout.activity_reorder

    override fun init() {
        cellList = findViewById<View>(R.id.cell_list) as ListView

        findViewById<View>(R.id.save_button)?.setOnClickListener { saveOrder() }
        findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }
        // Label comes from the launching intent; if the extra is missing the text is set to null.
        findViewById<TextView>(R.id.back_text).text = intent.extras?.getString(BACK_KEY)


        // The listener returns true for every event, which keeps the list registered for the rest
        // of the drag so it goes on receiving location and end events.
        cellList.setOnDragListener { v, event ->
            val upperBound = cellList.y.toInt()
            // upperBound is the list's top in its parent's coordinates and lowerBound its bottom,
            // while event.y is relative to the list itself.
            val lowerBound = upperBound + cellList.height
            when (event.action) {
                // Scroll to the top or bottom when dragged outside the list
                (DragEvent.ACTION_DRAG_EXITED) -> {
                    // Half the list height decides the direction: with a 1000 px list and a last y
                    // of 300 it scrolls to the top, with 700 to the bottom.
                    if (lastDragY < cellList.height / 2) {
                        cellList.smoothScrollToPosition(0)
                    } else {
                        // The adapter's count is one past the last index, which scrolls to the end
                        // of the list.
                        cellList.smoothScrollToPosition(cellList.adapter.count)
                    }
                }
                (DragEvent.ACTION_DRAG_LOCATION) -> {
                    lastDragY = event.y
                    // Scrolling up
                    if (event.y < cellList.height * 0.2) {
                        // With the list at y = 100 and 1000 px tall, this scrolls up while event.y
                        // < 200 and down while event.y > 780 (event.y + 100 > 880).
                        cellList.smoothScrollByOffset(-5)
                        // Scrolling down
                    } else if (event.y + upperBound > lowerBound * 0.8) {
                        cellList.smoothScrollByOffset(5)
                    }

                    // pointToPosition returns a negative value when the point is not over any row,
                    // for example over empty space below the last item.
                    val dropIndex: Int = cellList.pointToPosition(event.x.toInt(), event.y.toInt())
                    // Don't update the list otherwise it can flash a lot
                    if (dropIndex == prevDroppedIndex || dropIndex < 0) {
                        return@setOnDragListener true
                    }
                    // Removing then inserting leaves the cell at dropIndex in the new list: with
                    // [A, B, C, D] and A dragged over index 2, removal gives [B, C, D] and
                    // insertion at 2 gives [B, C, A, D]. The casts need adapter.cells to be a
                    // mutable list, which loadData provides.
                    prevDroppedIndex = dropIndex

                    (adapter.cells as MutableCollection<CellID>).remove(draggedItem)
                    (adapter.cells as MutableList<CellID>).add(prevDroppedIndex, draggedItem!!)

                    // Redraws rows so each one rebinds its name, icon and the gray highlight at
                    // its new position.
                    adapter.notifyDataSetChanged()
                }

                (DragEvent.ACTION_DRAG_ENDED) -> {
                    // The list was already reordered while dragging, just clear the reference
                    draggedItem = null
                    // Redraws so the dragged row loses its gray highlight now that draggedItem is
                    // null.
                    adapter.notifyDataSetChanged()
                }
            }

            true
        }


        // The adapter is created after the listener is attached; if loadData hit bad JSON it has
        // already called finish, but the cells parsed so far are still shown until the activity
        // closes.
        adapter = CellAdapter(loadData())
        cellList.adapter = adapter
    }

    fun loadData(): List<CellID> {
        val json = intent.extras?.getString(ITEM_KEY)
        val rval = mutableListOf<CellID>()
        try {
            val array = JSONArray(json)
            // The range runs from 0 to length minus one, so an empty array adds nothing and yields
            // an empty list.
            for (i in 0..(array.length() - 1)) {
                val obj = array.getJSONObject(i)
                rval.add(CellID.extract(obj))
            }
        } catch (ex: JSONException) {
            // On malformed JSON the error is reported and the activity finishes, while the cells
            // read before the failure are still returned.
            ErrorHelper.report(ex)
            finish()
        }
        return rval
    }

    /**
     * Override to return true to show the include checkbox on every row.
     */
    open fun showInclude(): Boolean {
        return false
    }

    /**
     * Called with the checkbox, its new checked state and the row's cell each time the user
     * toggles it.
     */
    open fun onChecked(v: View, checked: Boolean?, cellID: CellID) {}

    open fun saveOrder() {
        try {
            val bundle = intent.extras?.getString(BUNDLE_KEY)
            // Site id falls back from the current control system to the current site, and to 0
            // when neither is set.
            val siteId = ControlSystemsManager.getCurrentSystem()?.id ?: SiteManager.currentSite?.id ?: 0
            // Only a JSONException is caught here; either way a result is set before finish,
            // RESULT_OK on success and RESULT_CANCELED on failure.
            GridManager.setOrderedList(bundle, siteId, adapter.cells)
            setResult(RESULT_OK)
        } catch (ex: JSONException) {
            ErrorHelper.report(ex)
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    inner class CellAdapter(cells: List<CellID>): BaseAdapter() {
        /**
         * The same list the drag listener reorders in place, and the list saveOrder writes out.
         */
        var cells: List<CellID> = cells

        override fun getCount(): Int {
            return cells.size
        }

        override fun getItem(position: Int): CellID {
            return cells[position]
        }

        /**
         * The id is just the position, so a cell's id changes whenever it is moved.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Fills the default_item_name template through StrSubstitutor, replacing ${type} with the
         * string for the given resource id and ${number} with the number.
         */
        private fun defaultName(type: Int, number: Int): String {
            var base = getString(R.string.default_item_name)
            val substitutions = HashMap<String, String>().apply {
                put("type", getString(type))
                put("number", number.toString())
            }
            return StrSubstitutor(substitutions).replace(base)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused, so every field below must be rebound for the new
            // item.
            val view = convertView ?: LayoutInflater.from(this@ReorderActivity).inflate(R.layout.partial_reorder_item, parent, false)!!
            val name = view.findViewById<TextView>(R.id.name)
            val icon = view.findViewById<TextView>(R.id.icon)
            val checkBox = view.findViewById<CheckBox>(R.id.include_box)

            getItem(position)?.let { item ->
                checkBox.visibility = if (showInclude()) View.VISIBLE else View.GONE
                // The old listener is removed before isChecked is set, otherwise rebinding a
                // recycled row would fire onChecked for the item it showed before.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = item.include
                checkBox.setOnCheckedChangeListener { compoundButton, b ->
                    onChecked(compoundButton, b, item)
                }

                // Most branches look the device up by item.id in its manager, show its name, and
                // fall back to defaultName with the type's string and the id when it is not found.
                // The icon is fixed per type, except for favorites, whose icon comes from the
                // found favorite.
                when (item.type) {
                    CellID.Type.DOOR -> {
                        DoorManager.findByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.door, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_door)
                        }
                    }
                    CellID.Type.SITE_DOOR -> {
                        // Each door is cast to SiteDoor so its id can be compared with the cell's
                        // id.
                        DoorManager.doors.firstOrNull { (it as SiteDoor).id == item.id }.let {
                            if (it == null) {
                                name.text = defaultName(R.string.door, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_door)
                        }
                    }
                    CellID.Type.FAVORITE -> {
                        FavoriteManager.findByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.favorite, item.id)
                                // An unknown favorite gets no icon, since the icon depends on the
                                // favorite's appIcon.
                                icon.text = ""
                            } else {
                                name.text = it.name
                                icon.setText(ViewHelper.getFavoriteIcon(it.appIcon))
                            }
                        }
                    }
                    CellID.Type.BARRIER_OPERATOR -> {
                        BarrierOperatorManager.getByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.barrier_operator, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_garage_door)
                        }
                    }
                    CellID.Type.LOCK -> {
                        LockManager.getByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.lock, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_fav_lock)
                        }
                    }
                    CellID.Type.LIGHT -> {
                        LightManager.getByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.light, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_light)
                        }
                    }
                    CellID.Type.APPLIANCE -> {
                        ApplianceManager.getByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.appliance, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_appliance)
                        }
                    }
                    CellID.Type.CHANNEL -> {
                        VideoManager.channels[item.id].let {
                            if (it == null) {
                                name.text = defaultName(R.string.camera, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_video)
                        }
                    }
                    CellID.Type.ARMING -> {
                        // The arming cell has no device to look up, so its label and icon are
                        // fixed.
                        name.setText(R.string.arming)
                        icon.setText(R.string.dmpicon_arming_armed)
                    }
                    CellID.Type.THERMOSTAT -> {
                        ThermostatManager.getByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.thermostat, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_temperature)
                        }
                    }
                    CellID.Type.GEOFENCE -> {
                        GeofencesManager.panelFences.firstOrNull { it.id == item.id }.let {
                            if (it == null) {
                                name.text = defaultName(R.string.geofences, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_geofence)
                        }
                    }
                    CellID.Type.USER_CODE -> {
                        UserCodesManager.findByNumber(item.id).let {
                            if (it == null) {
                                name.text = defaultName(R.string.user_code, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_user)
                        }
                    }
                    // These three types all resolve their names through SharedVideoManager's
                    // channels.
                    CellID.Type.HIKVISION_NVR,
                    CellID.Type.OPENEYE_DVR,
                    CellID.Type.SHARED_CHANNEL -> {
                        SharedVideoManager.channels[item.id].let {
                            if (it == null) {
                                name.text = defaultName(R.string.camera, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_video)
                        }
                    }
                    CellID.Type.HIK_DOORBELL -> {
                        HikvisionDoorbellManager.devices.find { it.id == item.id }.let {
                            if (it == null) {
                                name.text = defaultName(R.string.doorbell, item.id)
                            } else {
                                name.text = it.name
                            }
                            icon.setText(R.string.dmpicon_doorbell)
                        }
                    }
                    CellID.Type.SECTION -> {
                        // getValue throws if item.id is not a key of groupMap, so every section
                        // cell must match a known group.
                        name.text = AbstractOverviewTab.groupMap.getValue(item.id).name
                        icon.textResource = AbstractOverviewTab.groupMap.getValue(item.id).iconId
                    }
                    else -> {}
                }

                // Identity comparison, so only the exact cell object held in draggedItem is drawn
                // gray.
                if (item === draggedItem) {
                    view.setBackgroundColor(Color.LTGRAY.toInt())
                } else {
                    view.setBackgroundColor(Colors[R.color.section_background])
                }

                // Touching the handle starts a drag right away. The clip data carries nothing,
                // because the drop logic reads draggedItem instead, and returning true consumes
                // the touch.
                view.findViewById<View>(R.id.drag_button).setOnTouchListener { v, event ->
                    val dataToDrag = ClipData.newPlainText("DraggedSource", "")
                    draggedItem = item
                    val shadow = View.DragShadowBuilder(v)

                    // This functionality is deprecated on the API 24 level
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        @Suppress("DEPRECATION")
                        v.startDrag(dataToDrag,  // The data to be dragged
                                shadow,  // The drag shadow builder
                                v,  // The dragged view as local state
                                0 // No flags
                        )
                    } else {
                        // From API 24 on, startDragAndDrop takes the same arguments as the
                        // deprecated call above.
                        v.startDragAndDrop(dataToDrag,  // The data to be dragged
                                shadow,  // The drag shadow builder
                                v,  // The dragged view as local state
                                0 // No flags
                        )
                    }
                    // Redraws so the dragged row shows its gray highlight as soon as the drag
                    // starts.
                    notifyDataSetChanged()
                    true
                }


                view.tag = position.toString()
            }



            return view
        }
    }
}
