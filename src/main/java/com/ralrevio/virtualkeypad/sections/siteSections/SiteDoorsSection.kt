/*
 * Shows a site's doors in a list section, lets the user lock, unlock or grant access, and keeps
 * the rows fresh. A coroutine started at construction runs on the main thread, polls every five
 * seconds and redraws. collect() rebuilds the cells from DoorManager.limitedDoors, while
 * renderCell() finds each door again in DoorManager.doors by id. Button taps set the door's status
 * to a command word and pass the old status to update(), which sends it and settles the final
 * status. The poller runs in GlobalScope, so it stops only when onDestroy() cancels it.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ralrevio.virtualkeypad.DoorHistoryActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteAccessSchedulesActivity
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.ViewBuilder
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.sections.CustomTypefaceSpan
import com.ralrevio.virtualkeypad.sections.DoorSection
import com.ralrevio.virtualkeypad.views.CellID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

class SiteDoorsSection(activity: MenuActivity, showAll: Boolean = true ): DoorSection(activity, showAll){
    /**
     * Handle to the polling coroutine, kept so onDestroy() can cancel it.
     */
    var poller: Job? = null

    init {
        // Refresh lockdown state and door statuses every five seconds
        poller = GlobalScope.launch(Dispatchers.Main) {
            // isActive turns false once poller is cancelled. The cancellation thrown out of
            // delay() is swallowed by the catch below, so this check is what ends the loop.
            while(isActive) {
                try {
                    delay(5000)
                    SiteManager.isInLockdown(LoginManager.currentUser?.accessibleId, SiteManager.currentSite)
                    // Door statuses are reloaded only after collect() has filled the list; before
                    // that, only the lockdown check runs.
                    if (collection.isNotEmpty()) {
                        DoorManager.getSiteDoors()
                        this@SiteDoorsSection.notifyDataSetChanged()
                    }
                } catch (e: Exception ){}
            }
        }
    }

    override suspend fun collect() {
        DoorManager.getSiteDoors()
        // Cells are rebuilt from scratch, so include flags are restored from included, and a door
        // in included keeps its flag across refreshes.
        collection.clear()
        DoorManager.limitedDoors.forEach { collection.add(CellID(it)) }
        collection.forEach{ it.include = included.contains(it) }
        notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        try{
            poller?.cancel()
        }catch(e: Exception){}
    }

    override fun update(v: View, d: Door, prevStatus: String) {
        uiTryTo {
            // Stores an updater for this row keyed by door number, replacing any earlier one for
            // the same door.
            doorUpdaters[d.number] = DoorUpdater(v, d)
            try {
                DoorManager.uiSiteUpdate(d as SiteDoor, "door")
                // When showRTS holds, pending command words become results: "UNLOCK" becomes
                // "UNLOCKED", "LOCK" becomes "LOCKED", and "ACCESS" falls back to the previous
                // status. Any other value is left as the update set it.
                if (DoorManager.showRTS(d)) {
                    when (d.status) {
                        "UNLOCK" -> d.status = "UNLOCKED"
                        "LOCK" -> d.status = "LOCKED"
                        "ACCESS" -> d.status = prevStatus
                    }
                }
            }catch(e: APIError){
                // On an API error the command word is dropped and the previous status returns, so
                // a failed "LOCK" on an "UNLOCKED" door shows "UNLOCKED" again.
                d.status = prevStatus
                DialogHelper.alert(hostActivity, e.message)
            } finally {
                // Runs after both success and failure. When showRTS is false the status is
                // blanked, overriding whatever the branches above set.
                if (!DoorManager.showRTS(d)) {
                    d.status = ""
                }
            }
        }
    }

    override fun renderCell(view: View, cell: CellID) {
        // Looks in DoorManager.doors, not limitedDoors. A cell whose id is absent renders nothing,
        // and any door checked before the match must be a SiteDoor or the cast throws.
        val door = DoorManager.doors.firstOrNull{ (it as SiteDoor).id == cell.id }
        door?.let {
            renderDoor(view, it)
        }
    }

    override fun renderDoor(view: View, door: Door){
        ViewBuilder.doorRow(door, view, false)
        val lock = view.findViewById<View>(R.id.lock_button)
        val unlock = view.findViewById<View>(R.id.unlock_button)
        val access = view.findViewById<Button>(R.id.access_button)
        val mtext = hostActivity.getString(R.string.dmpicon_door) + hostActivity.getString(R.string.access)
        val spannable = SpannableString(mtext)
        // Only the first character gets the icon typeface, so the dmpicon_door string is expected
        // to be one character; the access text after it keeps the button's font.
        spannable.setSpan(CustomTypefaceSpan(Fonts.dmpIcons), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        access.text = spannable
        // A recycled row may still carry a posted Runnable from an earlier door, and removing it
        // stops that callback from touching this row.
        val previousUpdater = view.getTag(R.id.updater_key) as Runnable?
        previousUpdater?.let{ view.removeCallbacks(previousUpdater) }

        if (door.canLockUnlock()) {
            lock.setOnClickListener {
                // The old status is captured before the command word overwrites it, so update()
                // can restore it.
                val prev = door.status
                door.status = "LOCK"
                update(view, door, prev)
            }
            unlock.setOnClickListener {
                val prev = door.status
                door.status = "UNLOCK"
                update(view, door, prev)
            }
        } else {
            lock.visibility = View.GONE
            unlock.visibility = View.GONE
        }

        if (door.canAccess()) {
            access.setOnClickListener {
                val prev = door.status
                door.status = "ACCESS"
                update(view, door, prev)
            }
        } else {
            access.visibility = View.GONE
        }
        val siteDoor = door as SiteDoor
        view.findViewById<View>(R.id.history_icon).visibility = View.VISIBLE
        view.findViewById<View>(R.id.history_icon).setOnClickListener {
            hostActivity.startActivity<DoorHistoryActivity>("door" to door)
        }

        view.findViewById<View>(R.id.schedule_icon).visibility = View.VISIBLE
        view.findViewById<View>(R.id.schedule_icon).setOnClickListener {
            uiTryTo {
                SiteAccessSchedulesActivity.create(hostActivity, siteDoor)
            }
        }
        // doorState decides whether the icon and zone-status text show, and both take the same
        // color.
        if(siteDoor.doorState.doShow){
            view.findViewById<TextView>(R.id.icon).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.zone_status).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.icon).textResource = siteDoor.doorState.iconId
            view.findViewById<TextView>(R.id.zone_status).textResource = siteDoor.doorState.textId
            view.findViewById<TextView>(R.id.icon).textColor = Colors[siteDoor.doorState.colorId]
            view.findViewById<TextView>(R.id.zone_status).textColor = Colors[siteDoor.doorState.colorId]
        }else{
            view.findViewById<TextView>(R.id.icon).visibility = View.GONE
            view.findViewById<TextView>(R.id.zone_status).visibility = View.GONE
        }
    }

    override fun getViewId(cell: CellID): Int = R.layout.site_door_item
}
