/*
 * Builds the cells for a list section of locks, barrier operators and doors, and drives the
 * actions taken on them. collect fetches from the lock, barrier and door managers for whichever
 * services the current system enables, then rebuilds the collection of CellIDs. onLoad marks locks
 * and barriers as loading and waits on movement watches before clearing that flag. Lock cells are
 * built in code by makeView. Barrier and door cells come from layouts that renderCell fills in.
 * Door buttons route through update, and DoorUpdater keeps a row redrawing through a tag on the
 * view, so an updater stops once a newer one replaces that tag.
 */
package com.ralrevio.virtualkeypad.sections

import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.controllers.BarrierController
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.ViewBuilder
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.views.CellID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import java.util.HashMap

/**
 * A section that users can edit. Its lock rows are built directly in code, while its barrier and
 * door rows are bound to inflated layouts by renderCell.
 */
open class DoorSection(activity: MenuActivity, showAll: Boolean = true) : ZwaveSection(activity, showAll) {
    override val name = context.getString(R.string.doors)
    override val iconId = R.string.dmpicon_door
    override val supportsChange = true
    override val tabKey = DoorsTab.key()
    override val priority = Section.DOOR_KEY

    /**
     * Only DOOR and BARRIER_OPERATOR have their own layouts; every other type, LOCK included,
     * falls through to lock_item.
     */
    override fun getViewId(cell: CellID): Int = when (cell.type) {
        CellID.Type.DOOR -> R.layout.door_item
        CellID.Type.BARRIER_OPERATOR -> R.layout.barrier_item
        else -> R.layout.lock_item
    }

    /**
     * LOCK cells get a freshly built view tree on every call, and convertView is only reused when
     * the lock cannot be found. Every other type is left to the superclass.
     */
    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View { return when(item.type) {
        CellID.Type.LOCK -> {
            // A lock number missing from LockManager still yields a view, either the recycled one
            // or an empty View, so the adapter never receives null.
            val lock = LockManager.getByNumber(item.id) ?: return convertView ?: View(parent.context)
            val context = parent.context

            // The battery icon is picked by range: 25 or below keeps the 25 icon, 26–50 gives 50,
            // 51–75 gives 75 and 76–100 gives 100; for example, 60 percent shows the 75 icon.
            var batteryIcon = R.string.dmpicon_battery_25
            if (lock.battery_percent > 25) {
                if (lock.battery_percent <= 50) {
                    batteryIcon = R.string.dmpicon_battery_50
                } else if (lock.battery_percent <= 75) {
                    batteryIcon = R.string.dmpicon_battery_75
                } else if (lock.battery_percent <= 100) {
                    batteryIcon = R.string.dmpicon_battery_100
                }
            }
            var status = ""
            // Matching is done on the lowercased status, so "SECURED" and "secured" both match.
            // While a lock is changing, loading shows "retrieving" instead of "locking" or
            // "unlocking"; an empty status shows no text, and any other value shows "not
            // responding".
            when (lock.status.toLowerCase()) {
                "unsecured" -> status = if (lock.changing()) {
                    if (lock.loading) context.getString(R.string.retrieving) else context.getString(R.string.unlocking)
                } else {
                    context.getString(R.string.unlocked)
                }
                "secured" -> status = if (lock.changing()) {
                    if (lock.loading) context.getString(R.string.retrieving) else context.getString(R.string.locking)
                } else {
                    context.getString(R.string.locked)
                }
                "" -> status = ""
                else -> status = context.getString(R.string.not_responding)
            }
            // An "error" cache status overrides whatever text the status match chose above.
            val cacheStatus = lock.cacheStatus.toLowerCase()
            if (cacheStatus == "error") {
                status = context.getString(R.string.not_responding)
            }

            // This layout is the value of the LOCK branch and therefore the view returned to the
            // adapter.
            context.verticalLayout {
                minimumHeight = dip(170)
                horizontalPadding = dip(16)
                topPadding = dip(8)
                backgroundResource = R.color.section_background

                linearLayout {
                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        padding = dip(5)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 30f
                        textColor = Colors.get(R.color.high_contrast_text)
                        setText(R.string.dmpicon_fav_lock)
                    }
                    textView {
                        textSize = 16f
                        textColor = Colors.get(R.color.high_contrast_text)
                        text = lock.name
                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            gravity = Gravity.CENTER
                        }
                    }
                    view {
                        layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                    }
                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        padding = dip(5)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 30f
                        // The battery glyph turns to the error color at 25 percent or below and is
                        // green above that.
                        textColor = Colors.get(if (lock.battery_percent <= 25) R.color.error else R.color.green)
                        setText(batteryIcon)
                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            gravity = Gravity.CENTER
                        }
                    }
                    // The settings glyph exists only in edit mode, and tapping it opens rename for
                    // this lock.
                    if (action == Section.Action.EDIT) {
                        textView {
                            typeface = Fonts.dmpIcons
                            textColor = Colors.get(R.color.accent_text)
                            padding = dip(5)
                            maxLines = 1
                            singleLine = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            textSize = 30f
                            textColor = Colors.get(R.color.high_contrast_text)
                            setOnClickListener {
                                rename(lock)
                            }
                            setText(R.string.dmpicon_settings)
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                gravity = Gravity.CENTER
                            }
                        }
                    }
                }
                linearLayout {
                    padding = dip(10)
                    clipToPadding = false

                    textView {
                        typeface = Fonts.dmpIcons
                        gravity = Gravity.CENTER
                        textSize = 20f

                        // The toggle highlight compares the exact uppercase string, unlike the
                        // status text above, which lowercases first.
                        if (lock.status == "UNSECURED") {
                            backgroundResource = R.drawable.toggle_left_on
                            backgroundColor = Colors.get(R.color.accent_text)
                            textColor = Colors.get(R.color.white)
                            elevation = 10f
                        } else {
                            backgroundResource = R.drawable.toggle_left_off
                            backgroundColor = Colors.get(R.color.control_background)
                            textColor = Colors.get(R.color.high_contrast_text)
                            elevation = 0f
                        }

                        // The new state is applied before the request is sent. Status is set, the
                        // cache status is marked PENDING and loading is cleared so the label reads
                        // "unlocking" rather than "retrieving", and the list is redrawn. Only then
                        // is the change sent, and the movement watch redraws again whatever its
                        // outcome.
                        setOnClickListener {
                            uiTryTo {
                                lock.loading = false
                                lock.status = "UNSECURED"
                                lock.cacheStatus = "PENDING"
                                notifyDataSetChanged()
                                LockManager.uiUpdate(lock)
                                LockManager.watchMovement(lock).always { _, _, _ ->
                                    notifyDataSetChanged()
                                }
                            }
                        }
                        setText(R.string.dmpicon_unlock)
                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = dip(90)
                            height = dip(40)
                            gravity = Gravity.CENTER
                        }
                    }
                    textView {
                        typeface = Fonts.dmpIcons
                        gravity = Gravity.CENTER
                        textSize = 20f
                        // Mirrors the unlock button, with "SECURED" as the target state.
                        setOnClickListener {
                            uiTryTo {
                                lock.loading = false
                                lock.status = "SECURED"
                                lock.cacheStatus = "PENDING"
                                notifyDataSetChanged()
                                LockManager.uiUpdate(lock)
                                LockManager.watchMovement(lock).always { _, _, _ ->
                                    notifyDataSetChanged()
                                }
                            }
                        }

                        if (lock.status == "SECURED") {
                            backgroundResource = R.drawable.toggle_right_on
                            backgroundColor = Colors.get(R.color.accent_text)
                            textColor = Colors.get(R.color.white)
                            elevation = 10f
                        } else {
                            backgroundResource = R.drawable.toggle_right_off
                            backgroundColor = Colors.get(R.color.control_background)
                            textColor = Colors.get(R.color.high_contrast_text)
                            elevation = 0f
                        }
                        setText(R.string.dmpicon_lock)
                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = dip(90)
                            height = dip(40)
                            gravity = Gravity.CENTER
                        }
                    }
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = dip(6)
                    gravity = Gravity.CENTER
                }
                // Shows the status string worked out before the layout was built, including the
                // error override.
                textView {
                    textSize = 14f
                    textColor = resources.getColor(R.color.high_contrast_text)
                    text = status
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        gravity = Gravity.CENTER
                        topMargin = dip(24)
                    }
                }
            }
        }

        else -> super.makeView(item, parent, convertView)
    } }

    /**
     * LOCK cells need nothing here because makeView has already built them in full. A barrier or
     * door whose number is no longer known leaves the view untouched.
     */
    override fun renderCell(view: View, cell: CellID) {
        when (cell.type) {
            CellID.Type.BARRIER_OPERATOR -> {
                val barrier = BarrierOperatorManager.getByNumber(cell.id) ?: return
                // The cast requires this section to implement ErrorHandler at runtime, otherwise a
                // ClassCastException is thrown.
                BarrierController(view, barrier, this as ErrorHandler)

                val settings = view.find<TextView>(R.id.settings_button)
                // The settings button is visible only in edit mode, but its rename listener is
                // attached either way.
                settings.visibility = when {
                    action == Section.Action.EDIT -> View.VISIBLE
                    else -> View.GONE
                }
                settings.setOnClickListener {
                    rename(barrier)
                }
            }

            CellID.Type.DOOR -> DoorManager.findByNumber(cell.id)?.let { door ->
                renderDoor(view, door)
            }
            else -> {}
        }
    }

    /**
     * Keyed by door number. update and renderDoor only add or replace entries here, so the newest
     * updater for a door is the one stored.
     */
    var doorUpdaters: MutableMap<Int, DoorUpdater> = HashMap()
    open fun renderDoor(view: View, door: Door) {
        // doorRow fills in the recycled row first, and the button wiring below then overrides
        // visibility and listeners.
        ViewBuilder.doorRow(door, view, false)
        val lockButton = view.findViewById<View>(R.id.lock_button)
        val unlockButton = view.findViewById<View>(R.id.unlock_button)
        val accessButton = view.findViewById<Button>(R.id.access_button)

        // The door icon glyph is prepended to the label, and the span gives only index 0 the icon
        // font. This assumes the icon string is a single character.
        var accessText = hostActivity.getString(R.string.dmpicon_door) + hostActivity.getString(R.string.access)
        val accessSpan = SpannableString(accessText)
        accessSpan.setSpan(CustomTypefaceSpan(Fonts.dmpIcons), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        accessButton.text = accessSpan

        (view.getTag(R.id.updater_key) as Runnable?)?.let { view.removeCallbacks(it) }

        // Any updater still posted for this recycled view was removed just above. When RTS status
        // is shown, a new updater tags the view and runs at once, which starts polling if needed.
        if (DoorManager.showRTS(door)) {
            doorUpdaters[door.number] = DoorUpdater(view, door)
        }

        // Each button saves the current status, writes the requested action ("LOCK", "UNLOCK" or
        // "ACCESS") into status, and passes the saved value to update so it can be restored.
        if (door.canLockUnlock()) {
            lockButton.setOnClickListener {
                val prev = door.status
                door.status = "LOCK"
                update(view, door, prev)
            }
            unlockButton.setOnClickListener {
                val prev = door.status
                door.status = "UNLOCK"
                update(view, door, prev)
            }
        } else {
            lockButton.visibility = View.GONE
            unlockButton.visibility = View.GONE
        }
        if (door.canAccess()) {
            accessButton.setOnClickListener {
                val prev = door.status
                door.status = "ACCESS"
                update(view, door, prev)
            }
        } else {
            accessButton.visibility = View.GONE
        }
    }

    // Sends the requested door action; on failure the previous status is restored.
    open fun update(v: View, d: Door, prevStatus : String) {
        // A new updater is created first, so the row redraws straight away with the requested
        // action as its status. The panel id passed may be null when no system or panel is
        // selected.
        uiTryTo {
            doorUpdaters[d.number] = DoorUpdater(v, d)
            try {
                try {
                    DoorManager.uiUpdate(ControlSystemsManager.currentSystem?.panel?.legacyId, d, "door")
                } catch (err: APIError) {
                    // If the API call fails, the earlier status is put back and an alert is shown.
                    // The finally block below still runs after this return.
                    d.status = prevStatus
                    DialogHelper.alert(hostActivity, err.message)
                    return@uiTryTo
                }
                // With RTS shown, the action is turned into its resulting state. For example,
                // "UNLOCK" becomes "UNLOCKED", while "ACCESS" goes back to the status saved before
                // the tap, such as "LOCKED".
                if (DoorManager.showRTS(d)) {
                    when (d.status) {
                        "UNLOCK" -> d.status = "UNLOCKED"
                        "LOCK" -> d.status = "LOCKED"
                        "ACCESS" -> d.status = prevStatus
                    }
                }
            } finally {
                // Without RTS, status is cleared to an empty string whether the request succeeded
                // or failed.
                if (!DoorManager.showRTS(d)) {
                    d.status = ""
                }
            }
        }
    }

    /**
     * Fetch tasks are queued only for enabled services. For example, with lock control off and
     * door editing on, only DoorManager.get runs.
     */
    override suspend fun collect() {
        val tasks = ArrayList<suspend () -> Unit>()
        if (ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled == true) {
            tasks.add { BarrierOperatorManager.get() }
            tasks.add { LockManager.get() }
        }
        if (ControlSystemsManager.currentSystem?.servicesManager?.doorEditEnabled == true) {
            tasks.add { DoorManager.get() }
        }
        // The collection is cleared only after every queued fetch completes, so the list keeps its
        // old cells while loading.
        awaitAll(*tasks.toTypedArray())
        collection.clear()
        // The list is rebuilt from every manager's current contents, including managers not
        // fetched this time. Barriers come first, then locks, then doors.
        for (b in BarrierOperatorManager.barrierOperators.values) {
            collection.add(CellID(b))
        }
        for (l in LockManager.locks) {
            collection.add(CellID(l))
        }
        for (d in DoorManager.limitedDoors) {
            collection.add(CellID(d))
        }
        // Each cell's include flag is recomputed from included after the rebuild.
        for (c in collection) {
            c.include = included.contains(c)
        }
        notifyDataSetChanged()
    }

    override suspend fun onLoad() {
        // coroutineScope makes this method suspend until the async watches below have finished.
        coroutineScope {
            super.onLoad()

            val moving = mutableListOf<Deferred<*>>()
            if (ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled == true) {
                // Every lock is flagged as loading so its label reads "retrieving". A watch starts
                // only if some changing lock is in the filtered list.
                LockManager.locks.forEach { it.loading = true }
                if (LockManager.locks.any { it.changing() && filtered.contains(CellID(it)) }) {
                    moving.add(async(Dispatchers.Main) {
                        LockManager.watchMovement()
                    })
                }
                // Barriers follow the same pattern, but their progress callback can clear loading
                // early, for each barrier whose cache status is no longer PENDING.
                BarrierOperatorManager.barrierOperators.values.forEach { it.loading = true }
                if (BarrierOperatorManager.barrierOperators.values.any {
                            it.changing() && filtered.contains(CellID(it))
                        }) {
                    moving.add(async(Dispatchers.Main) {
                        BarrierOperatorManager.watchMovement().progress {
                            BarrierOperatorManager.barrierOperators.values.forEach {
                                // Once loading becomes false it stays false here. For example, a
                                // barrier whose cache status turns "OK" stops showing as loading,
                                // even if a later update arrives.
                                it.loading = it.loading && it.cacheStatus == "PENDING"
                            }
                            notifyDataSetChanged()
                        }
                    })
                }
            }
            // When lock control is off, or nothing is moving, the list is empty and this returns
            // at once, so the loading flags are still cleared below.
            moving.awaitAll()
            LockManager.locks.forEach { it.loading = false }
            BarrierOperatorManager.barrierOperators.values.forEach { it.loading = false }
            notifyDataSetChanged()
        }
    }

    // Keeps a door row refreshed while its status is changing or still unknown.
    inner class DoorUpdater(internal var view: View, internal var door: Door) : Runnable {
        /**
         * The tag is set before run, so run's identity check passes on this first call.
         */
        init {
            view.setTag(R.id.updater_key, this)
            run()
        }

        /**
         * Replacing the view's tag with a newer updater, or clearing it, stops this instance at
         * its next run.
         */
        override fun run() {
            if (view.getTag(R.id.updater_key) !== this) return
            ViewBuilder.doorRow(door, view, false)
            // While the door is changing, the row is redrawn and checked again every 3000 ms.
            if (door.changing()) {
                view.postDelayed(this, 3000)
            } else if (DoorManager.showRTS(door) && door.status.isEmpty()) {
                localScope?.launch(Dispatchers.Main) {
                    DoorManager.loadStatus(door)
                    view.post(this@DoorUpdater)
                }
            } else {
                // In every other case, clearing the tag ends the cycle, so renderDoor finds
                // nothing to remove for this view.
                view.setTag(R.id.updater_key, null)
            }
        }
    }
}
