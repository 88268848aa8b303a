package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.siteManagers.LinkedProfilesManager
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile
import com.ralrevio.virtualkeypad.models.siteModels.UiProfile
import com.ralrevio.virtualkeypad.models.siteModels.UiSchedule
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import com.ralrevio.virtualkeypad.views.SiteScheduleAdapter

class SiteProfileEditActivity : ExtendedActivity() {
    lateinit var linkedProfile: LinkedProfile
    private var create = false

    private var scheduleGroups = mutableListOf<ScheduleGroup>()

    private var uiProfile = UiProfile()
    private var uiProfileCached = UiProfile()

    private var doorsMap = hashMapOf<Int, MutableSet<DoorSetting>>()
    private var doorsMapCached = hashMapOf<Int, MutableSet<DoorSetting>>()
    /**
     * The adapters hold these same map and list instances, so they must be changed in place;
     * assigning a new map to these vars would leave the adapters showing the old one.
     */
    private val doorsAdapter = DoorSelectionAdapter(doorsMap)
    lateinit var floorsLayout: LinearLayout
    private var floorsMap = hashMapOf<Int?, MutableSet<FloorSetting>>()
    private var floorsMapCached = hashMapOf<Int?, MutableSet<FloorSetting>>()
    private val floorsAdapter = FloorsAdapter(floorsMap)
    private val schedulesAdapter = SiteScheduleAdapter(scheduleGroups)
    lateinit var nameView: EditText
    lateinit var managerFirstSetting: TextView
    lateinit var authSetting: TextView

    lateinit var lockdownSwitch: SwitchCompat

    // Builds the door and floor settings, loads the linked profile with its
    // schedules and fills the profile screen from it.
    suspend fun initFields() {
        val doors = DoorManager.getDoors() as List<SiteDoor>
        doors.forEach { door ->
            if (doorsMap[door.panelId] == null) doorsMap[door.panelId] = mutableSetOf()
            if (doorsMapCached[door.panelId] == null) doorsMapCached[door.panelId] = mutableSetOf()
            // Each map gets its own DoorSetting object, so changing enabled in doorsMap leaves the
            // doorsMapCached entry as it was.
            doorsMap[door.panelId]?.add(DoorSetting(door))
            doorsMapCached[door.panelId]?.add(DoorSetting(door))
        }
        val outputs = OutputManager.getSiteFloors() as List<SiteOutput>
        // The floors section is hidden when the site has no floors.
        floorsLayout.visibility = if (outputs.isEmpty()) View.GONE else View.VISIBLE
        outputs.forEach {
            if (floorsMap[it.panelId] == null) floorsMap[it.panelId] = mutableSetOf()
            if (floorsMapCached[it.panelId] == null) floorsMapCached[it.panelId] = mutableSetOf()
            floorsMap[it.panelId]?.add(FloorSetting(it))
            floorsMapCached[it.panelId]?.add(FloorSetting(it))
        }
        // A new profile stops here: nothing is loaded, and every door and floor keeps its default
        // setting.
        if (create) {
            schedulesAdapter.notifyDataSetChanged()
            return
        }

        // With no id, the linkedProfile set before this call is used unchanged.
        linkedProfile.id?.let {
            linkedProfile = LinkedProfilesManager.getLinkedProfilesAndTimeSchedules(it)
        }

        // Options come from the first site profile only; with none, a default SiteProfile supplies
        // them.
        val profile =
            linkedProfile.siteProfiles?.firstOrNull() ?: SiteProfile()


        uiProfile.name = linkedProfile.name ?: ""
        uiProfile.lockdownEnabled = profile.optionMap["lckdwn"] ?: false
        // If both flags are set, cardPPin wins over dualAuth.
        uiProfile.authType = when {
            profile.optionMap["cardPPin"] ?: false -> AuthType.CARDPPIN
            profile.optionMap["dualAuth"] ?: false -> AuthType.DUALAUTHORITY
            else -> AuthType.CARD
        }
        uiProfile.managerFirst = profile.managerFirst ?: SiteProfile.ManagerFirstSetting.OFF
        managerFirstSetting.text = getString(uiProfile.managerFirst.textId)
        // The snapshot is taken only after name, lockdown, auth type and manager-first are all
        // set.
        uiProfileCached = UiProfile(uiProfile)

        authSetting.text = getString(uiProfile.authType.resource)

        lockdownSwitch.isChecked = uiProfile.lockdownEnabled


        linkedProfile.linkedTimeSchedules?.forEach { linkedTimeSchedule ->
            val schedules =
                linkedTimeSchedule.schedules ?: listOf()
            // A time schedule with no entries is skipped, and only the first entry is used.
            if (schedules.isNotEmpty()) {
                val uiSchedule = UiSchedule(schedules.first())
                scheduleGroups.add(
                    ScheduleGroup(
                        linkedTimeSchedule,
                        UiSchedule(uiSchedule),
                        UiSchedule(uiSchedule)
                    )
                )
            }
        }

        nameView.setText(uiProfile.name)

        linkedProfile.siteProfiles?.forEach { siteProfile ->
            doors.filter { it.panelId == siteProfile.panelId }.forEach { door ->
                val enabled = siteProfile.accessibleAreas.contains(door.number)
                // first throws if nothing matches; each filtered door was added above under this
                // same panelId.
                doorsMap[siteProfile.panelId]?.first {
                    it.door.id == door.id
                }?.enabled = enabled

                doorsMapCached[siteProfile.panelId]?.first {
                    it.door.id == door.id
                }?.enabled = enabled
            }
            doorsAdapter.notifyDataSetChanged()

            outputs.filter { it.panelId == siteProfile.panelId }.forEach { output ->
                val selected = siteProfile.floorNumbers.contains(output.number)
                floorsMap[siteProfile.panelId]?.first {
                    it.floor.id == output.id
                }?.enabled = selected

                floorsMapCached[siteProfile.panelId]?.first {
                    it.floor.id == output.id
                }?.enabled = selected
            }
            floorsAdapter.notifyDataSetChanged()
        }


        schedulesAdapter.notifyDataSetChanged()
    }

    enum class AuthType(val resource: Int) {
        CARD(R.string.card), CARDPPIN(R.string.card_plus_pin), DUALAUTHORITY(R.string.dual_authority);
    }


}
