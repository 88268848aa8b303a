package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput
import com.ralrevio.virtualkeypad.models.siteModels.UiSchedule
import java.io.Serializable
import org.jetbrains.anko.startActivity

class SiteProfileEditActivity : ExtendedActivity() {

    private var create = false

    lateinit var linkedProfile: LinkedProfile
    var linkedSchedules = arrayListOf<LinkedTimeSchedule>()
    var floors = arrayListOf<SiteOutput>()
    var floorSettings = arrayListOf<FloorSetting>()
    var doors = arrayListOf<SiteDoor>()
    var doorSettings = arrayListOf<DoorSetting>()
    var autoCloseTimes = arrayListOf<LinkedTimeSchedule>()
    /**
     * There are four slots, and each begins with no linked schedule and two fresh UiSchedule
     * values.
     */
    var timeSchedules = arrayListOf(ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()))

    class ScheduleGroup(var linkedSchedule: LinkedTimeSchedule?,
                        var uiSchedule: UiSchedule,
                        var uiScheduleCached: UiSchedule)

    enum class AuthType(val resource: Int) {
        CARD(R.string.card),
        CARDPPIN(R.string.card_plus_pin),
        DUALAUTHORITY(R.string.dual_authority)
    }

    companion object {
        private var lastSite: Site? = null

        suspend fun create(activity: Activity) {
            val dialog = ProgressDialog(activity)
            dialog.show()
            // The dialog is cancelled in finally, so it closes even when load throws and the
            // activity never starts.
            try {
                load()
                activity.startActivity<SiteProfileEditActivity>("linkedProfile" to LinkedProfile(),
                        "create" to true)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun edit(context: Context, linkedProfile: LinkedProfile) {
            val dialog = ProgressDialog(context)
            dialog.show()
            try {
                load()
                context.startActivity<SiteProfileEditActivity>("linkedProfile" to linkedProfile)
            } finally {
                dialog.cancel()
            }
        }

        // Loads the site's schedules and outputs alongside its doors and profiles
        suspend fun load() {
            // The two blocks are awaited together. The first handles schedules and floors and the
            // second handles doors and profiles. Account.site must be non-null or the !! throws.
            awaitAll({
                val schedules = Account.api.getTimeSchedules(Account.site!!.id)
                schedules.forEach {
                    // A schedule with a positive autoCloseTime is treated as an auto-close time,
                    // and zero or negative goes to timeSchedules. Both lists are appended to, not
                    // replaced.
                    if (it.autoCloseTime > 0)
                        Account.site!!.autoCloseTimes.add(it)
                    else
                        Account.site!!.timeSchedules.add(it)
                }

                Account.site!!.floors = Account.api.getOutputs(Account.site!!.id, 1)
                // Floors are the outputs fetched with 1 followed by those fetched with 3, in that
                // order.
                Account.site!!.floors.addAll(Account.api.getOutputs(Account.site!!.id, 3))

                // This is set only after every fetch in this block has returned.
                lastSite = Account.site
            },{
                Account.site!!.doors = Account.api.getDoors(Account.site!!.id)
                Account.site!!.profiles = Account.api.getUserProfiles(Account.site!!.id)
            })
        }
    }

    class FloorSetting(var floor: SiteOutput, var enabled: Boolean = false) : Serializable {
        /**
         * This is true only when both the floor and the enabled flag match. Null is never equal.
         */
        fun isEqual(other: FloorSetting?): Boolean {
            if (other != null) {
                if (this.enabled != other.enabled)
                    return false
                else
                    return (this.floor == other.floor)
            }

            return false
        }

        /**
         * This ignores enabled and compares only the floor.
         */
        fun isSameFloor(other: FloorSetting?): Boolean {
            if (other != null) {
                return (this.floor == other.floor)
            }
            return false
        }
    }

    class DoorSetting(var door: SiteDoor, var enabled: Boolean = false) : Serializable {
        fun isEqual(other: DoorSetting?): Boolean {
            if (other != null) {
                if (this.enabled != other.enabled)
                    return false
                else
                    return (this.door == other.door)
            }

            return false
        }

        /**
         * This uses SiteDoor.isEqual, while isEqual above uses ==.
         */
        fun isSameDoor(other: DoorSetting?): Boolean {
            if (other != null) {
                return (this.door.isEqual(other.door))
            }
            return false
        }
    }
}
