/*
 * Lets the user create or edit a linked access profile for the current site: its name, auth type,
 * manager-first setting, lockdown flag, the doors and floors it opens, and its time schedules.
 * init wires the views and listeners, then runs load and initFields. initFields fills each working
 * value and also a cached twin that records the loaded state. The door and floor pickers return
 * replacement maps through onActivityResult. save checks the input, compares working and cached
 * state per panel to decide which per-panel site profiles and x1 schedules to create, update or
 * delete, then sends the profiles as one batch.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.siteManagers.LinkedProfilesManager
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.models.siteModels.Site
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import com.ralrevio.virtualkeypad.models.siteModels.UiProfile
import com.ralrevio.virtualkeypad.models.siteModels.UiSchedule
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import com.ralrevio.virtualkeypad.views.FullGrownListView
import com.ralrevio.virtualkeypad.views.SiteScheduleAdapter
import java.io.Serializable
import java.util.HashMap
import org.jetbrains.anko.startActivity

/**
 * State is held in pairs: uiProfile, doorsMap, floorsMap and each group's uiSchedule each have a
 * cached copy taken at load time. save compares each pair to find what the user changed, so a
 * cached copy must not be edited after initFields.
 */
class SiteProfileEditActivity : ExtendedActivity() {
    override var contentViewId = R.layout.dialog_site_profile_edit
    internal lateinit var nameView: EditText
    internal lateinit var authTypeView: RelativeLayout
    internal lateinit var authSetting: TextView
    internal lateinit var managerFirstView: ViewGroup
    internal lateinit var managerFirstSetting: TextView
    internal lateinit var lockdownSwitch: SwitchCompat
    internal lateinit var doorsView: RelativeLayout
    internal lateinit var doorsList: FullGrownListView
    internal lateinit var floorsView: RelativeLayout
    internal lateinit var floorsLayout: LinearLayout
    internal lateinit var floorsList: FullGrownListView
    internal lateinit var schedulesList: FullGrownListView
    internal lateinit var addScheduleView: TextView

    /**
     * Read from the required "linkedProfile" extra in init. When it has an id, initFields replaces
     * it with the copy from LinkedProfilesManager. save writes its name, siteId, customerId and
     * per-panel siteProfiles back before the batch is built.
     */
    internal lateinit var linkedProfile: LinkedProfile
    /**
     * schedulesAdapter receives this instance when the activity is constructed, so a later
     * reassignment does not reach the adapter.
     */
    internal var scheduleGroups = mutableListOf<ScheduleGroup>()
    /**
     * Working copy of name, auth type, manager-first and lockdown, changed by the click listeners.
     * uiProfileCached is copied from it after loading, so save's isEqual check between the two
     * tells whether any profile option changed.
     */
    internal var uiProfile = UiProfile()
    internal var uiProfileCached = UiProfile()

    /**
     * Door settings keyed by panel id, with one DoorSetting per site door. doorsMapCached holds
     * separate DoorSetting objects for the same doors, so toggling a working entry leaves the
     * cached one as loaded.
     */
    internal var doorsMap: HashMap<Int, MutableSet<DoorSetting>> = hashMapOf()
    internal var doorsMapCached: HashMap<Int, MutableSet<DoorSetting>> = hashMapOf()

    /**
     * Floor settings keyed by panel id; floors whose panelId is null are filed under key 0. The
     * cached twin is kept the same way as for doors.
     */
    internal var floorsMap: HashMap<Int, MutableSet<FloorSetting>> = hashMapOf()
    internal var floorsMapCached: HashMap<Int, MutableSet<FloorSetting>> = hashMapOf()

    /**
     * Each adapter is built with the first map instance. onActivityResult replaces the maps, so it
     * also hands the new map to the adapter; without that the list would keep showing the old
     * selection.
     */
    private val doorsAdapter = DoorSelectionAdapter(this, doorsMap)
    private val floorsAdapter = FloorsAdapter(this, floorsMap)
    private val schedulesAdapter =
        SiteScheduleAdapter(this, scheduleGroups, true)

    /**
     * True when started through create(). initFields then skips loading an existing profile, so
     * every door, floor and option stays at its default.
     */
    internal var create = false
    /**
     * Set during save whenever an x1 schedule record is created or deleted for a removed group.
     * Once true, every per-panel profile is rewritten so its accessibleSchedules match the new
     * records.
     */
    internal var scheduleRecordsChanged = false

    override fun init() {
        // Both companion starters put this extra. The non-null cast throws if it is absent.
        linkedProfile = (intent.extras?.getSerializable("linkedProfile") as LinkedProfile)
        create = intent.extras?.getBoolean("create") ?: false

        nameView = findViewById(R.id.name)

        doorsView = findViewById(R.id.doors_layout)

        floorsView = findViewById(R.id.floors_row)
        floorsLayout = findViewById(R.id.floors_layout)

        addScheduleView = findViewById(R.id.add_schedule_button)

        authTypeView = findViewById(R.id.auth_layout)
        authSetting = findViewById(R.id.auth_setting)

        lockdownSwitch = findViewById<SwitchCompat>(R.id.lockdown_switch)

        managerFirstView = findViewById(R.id.manager_first_layout)
        managerFirstSetting = findViewById(R.id.manager_first_setting)

        doorsList = findViewById(R.id.doors_list) as FullGrownListView
        doorsList.adapter = doorsAdapter
        doorsList.setEmptyView(null)

        floorsList = findViewById(R.id.floors_list) as FullGrownListView
        floorsList.adapter = floorsAdapter
        floorsList.setEmptyView(null)

        schedulesList = findViewById(R.id.schedules_list) as FullGrownListView
        schedulesList.adapter = schedulesAdapter
        schedulesList.setEmptyView(null)

        (findViewById(R.id.back_button) as View).setOnClickListener {
            finish()
        }

        (findViewById(R.id.save_button) as View).setOnClickListener {
            save()
        }

        // Only the lockdown flag is written straight into uiProfile here. The name is read from
        // nameView in save, and doors and floors come back from the pickers.
        lockdownSwitch.setOnClickListener {
            uiProfile.lockdownEnabled = lockdownSwitch.isChecked
        }

        managerFirstView.setOnClickListener(
            ManagerFirstClickListener(this)
        )

        authTypeView.setOnClickListener (
            AuthTypeClickListener(this)
        )

        // The picker receives the whole current map as a serialized extra. Only a RESULT_OK reply
        // with this request code replaces doorsMap, in onActivityResult.
        doorsView.setOnClickListener {
            val intent = Intent(this@SiteProfileEditActivity, SiteDoorPickerActivity::class.java)
            intent.putExtra("doorsMap", doorsMap as Serializable)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS)
        }

        floorsView.setOnClickListener {
            val intent = Intent(this@SiteProfileEditActivity, SiteFloorPickerActivity::class.java)
            intent.putExtra("floorsMap", floorsMap as Serializable)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_FLOORS)
        }

        // Groups marked for deletion stay in the list until save, so they do not count toward the
        // limit. For example, 8 groups with 1 marked deleted still allows a ninth.
        addScheduleView.setOnClickListener {
            // At most 8 schedules that are not marked for deletion
            if (scheduleGroups.filter { !it.uiSchedule.doDelete }.size < 8) {
                // A new group has no linked schedule yet, so save creates the LinkedTimeSchedule
                // and its x1 schedules for it.
                scheduleGroups.add(ScheduleGroup(null, UiSchedule(), UiSchedule()))
                schedulesAdapter.notifyDataSetChanged()
            }
        }

        // initFields reads the door and floor lists that load fetches, so load must run first.
        uiTryTo {
            load()
            initFields()
        }
    }

    // Builds the door and floor settings, loads the linked profile with its
    // schedules and fills the profile screen from it.
    suspend fun initFields() {
        // Each door gets a DoorSetting, disabled by default, in both maps. The enabled flags are
        // set further down from each panel's accessibleAreas.
        val doors = DoorManager.doors as List<SiteDoor>
        doors.forEach { door ->
            if (doorsMap[door.panelId] == null) doorsMap[door.panelId] = mutableSetOf()
            if (doorsMapCached[door.panelId] == null) doorsMapCached[door.panelId] = mutableSetOf()
            doorsMap[door.panelId]?.add(DoorSetting(door))
            doorsMapCached[door.panelId]?.add(DoorSetting(door))
        }
        // The floors section is hidden when the site has no floors. errorChecking reads that
        // visibility to decide whether a selected floor alone is enough.
        val outputs = OutputManager.getSiteFloors()
        floorsLayout.visibility = if (outputs.isEmpty()) View.GONE else View.VISIBLE
        outputs.forEach {
            if (floorsMap[it.panelId ?: 0] == null) floorsMap[it.panelId ?: 0] = mutableSetOf()
            if (floorsMapCached[it.panelId ?: 0] == null) floorsMapCached[it.panelId ?: 0] = mutableSetOf()
            floorsMap[it.panelId ?: 0]?.add(FloorSetting(it))
            floorsMapCached[it.panelId ?: 0]?.add(FloorSetting(it))
        }
        // A new profile has nothing to load. Every setting stays disabled, the options stay at
        // UiProfile defaults, and no schedule group exists until the user adds one.
        if (create) {
            schedulesAdapter.notifyDataSetChanged()
            return
        }

        // Only a saved profile has an id. The fetched copy supplies the siteProfiles and
        // linkedTimeSchedules read below.
        linkedProfile.id?.let {
            linkedProfile = LinkedProfilesManager.getLinkedProfilesAndTimeSchedules(it)
        }

        // Options come from the first per-panel profile only. save writes the same option map and
        // manager-first value to every profile it updates.
        val profile =
            linkedProfile.siteProfiles?.firstOrNull() ?: SiteProfile()


        uiProfile.name = linkedProfile.name ?: ""
        uiProfile.lockdownEnabled = profile.optionMap["lckdwn"] ?: false
        // cardPPin is checked before dualAuth, so a profile with both flags shows as card plus
        // PIN. With neither flag, or with both keys missing, it falls back to CARD.
        uiProfile.authType = when {
            profile.optionMap["cardPPin"] ?: false -> AuthType.CARDPPIN
            profile.optionMap["dualAuth"] ?: false -> AuthType.DUALAUTHORITY
            else -> AuthType.CARD
        }
        uiProfile.managerFirst = profile.managerFirst ?: SiteProfile.ManagerFirstSetting.OFF
        managerFirstSetting.text = getString(uiProfile.managerFirst.textId)
        // The copy is taken after all option fields are set. That way the cached copy matches what
        // was loaded, and save sees no option change until the user edits one.
        uiProfileCached = UiProfile(uiProfile)

        authSetting.text = getString(uiProfile.authType.resource)

        lockdownSwitch.isChecked = uiProfile.lockdownEnabled


        // Each linked schedule becomes one group whose settings come from its first x1 schedule;
        // linked schedules with no x1 schedule are skipped. The working and cached UiSchedule are
        // separate copies, so edits show up in save's isEqual check.
        linkedProfile.linkedTimeSchedules?.forEach { linkedTimeSchedule ->
            val schedules =
                linkedTimeSchedule.schedules ?: listOf()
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

        // A door is enabled when its number is in the panel's accessibleAreas, and a floor when
        // its number is in floorNumbers. The same flag goes to both the working and cached
        // setting, so a fresh load shows no changes.
        linkedProfile.siteProfiles?.forEach { siteProfile ->
            doors.filter { it.panelId == siteProfile.panelId }.forEach { door ->
                val enabled = siteProfile.accessibleAreas.contains(door.number)
                // Matching by door id picks the DoorSetting built above for this door.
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

    /**
     * A successful picker result replaces the working map wholesale with the returned copy. The
     * cached map is untouched, so save still compares against the loaded state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled picker returns no map, so the current selection stays as it is.
        } else if (requestCode == ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS) {
            doorsMap =
                data?.extras?.getSerializable("doorsMap") as HashMap<Int, MutableSet<DoorSetting>>
            this.doorsAdapter.doorsMap = doorsMap
            doorsAdapter.notifyDataSetChanged()
        } else if (requestCode == ApplicationActivity.REQUEST_GROUPS_EDIT_FLOORS) {
            floorsMap =
                data?.extras?.getSerializable("floorsMap") as HashMap<Int, MutableSet<FloorSetting>>
            this.floorsAdapter.floorsMap = floorsMap
            floorsAdapter.notifyDataSetChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows one alert for the first rule broken and returns false. save then stops before any
     * server call.
     */
    private fun errorChecking(): Boolean {
        // Every schedule group that is kept needs at least one enabled day
        for (group in scheduleGroups) {
            val s = group.uiSchedule
            if (!s.doDelete && !s.sundayEnabled &&
                        !s.mondayEnabled &&
                        !s.tuesdayEnabled &&
                        !s.wednesdayEnabled &&
                        !s.thursdayEnabled &&
                        !s.fridayEnabled &&
                        !s.saturdayEnabled
            ) {
                DialogHelper.alert(this, getString(R.string.invalid_schedule_groups))
                return false
            }
        }

        // When floors are shown, one enabled door or one enabled floor on any panel is enough. For
        // example, no doors but one floor selected passes. When floors are hidden, at least one
        // enabled door is required.
        if (floorsLayout.visibility == View.VISIBLE) {
            if (!doorsMap.values.any { doors ->
                    doors.any { it.enabled }
                } && !floorsMap.values.any { floors ->
                    floors.any { it.enabled }
                }) {
                DialogHelper.alert(this, getString(R.string.please_select_door_or_floor))
                return false
            }
        }

        if (floorsLayout.visibility != View.VISIBLE) {
            if (!doorsMap.values.any { doors ->
                    doors.any { it.enabled }
                }) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
        }
        return true
    }

    // Save handling

    private fun save() {
        if (!errorChecking()) {
            return
        }

        // The dialog is shown only after the name check passes. Its dismiss is passed as uiTryTo's
        // second block.
        val progressDialog = ProgressDialog(this)

        uiTryTo({
            val validator = Validator()
            // If the name check fails, the block ends without saving or finishing the screen.
            validator.validate(nameView, Validator.present)

            if (validator.valid()) {
                progressDialog.setTitle(R.string.saving)
                progressDialog.setCancelable(false)
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.show()

                // nameChanged is read before uiProfile.name is overwritten. It forces every kept
                // schedule group to be rewritten with the new name, even when its days and times
                // are unchanged.
                val nameChanged = uiProfile.name != nameView.text.toString()
                uiProfile.name = nameView.text.toString()
                // Set when a per-panel profile is marked for deletion, enabled or updated, or when
                // an x1 schedule on a removed panel is deleted. The batch save runs only if it is
                // true.
                var changed = false

                // Changes to area mapping

                val changedAreas = ArrayList<Int>()
                // changedAreas and changedFloors collect panels whose door or floor settings
                // differ from the cache. enabledAreas collects panels that went from no enabled
                // entry to some, and disabledAreas the reverse. Door and floor transitions both
                // land in those two lists.
                val changedFloors = ArrayList<Int>()
                val enabledAreas = ArrayList<Int>()
                val disabledAreas = ArrayList<Int>()

                // Determine changes to mapped doors

                for (panelId in doorsMap.keys) {
                    // A setting counts as changed when the cached set for its panel has no entry
                    // with the same door and the same enabled flag. Example: cached door A off and
                    // working door A on do not match, so the panel joins changedAreas. If no
                    // cached door on that panel was on and one is now, the panel also joins
                    // enabledAreas.
                    val settings = doorsMap[panelId] ?: continue

                    for (setting in settings) {
                        if (doorsMapCached[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedAreas) changedAreas.add(panelId)

                            if (doorsMapCached[panelId].orEmpty().none { it.enabled } &&
                                doorsMap[panelId].orEmpty().any { it.enabled }
                            ) {
                                if (panelId !in enabledAreas) enabledAreas.add(panelId)
                            }
                        }
                    }
                }

                // The reverse pass finds cached entries with no equal in the working set for the
                // same panel. It marks a panel disabled when it had an enabled door before and has
                // none now.
                for (panelId in doorsMapCached.keys) {
                    val settings = doorsMapCached[panelId] ?: continue

                    for (setting in settings) {
                        if (doorsMap[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedAreas) changedAreas.add(panelId)

                            if (doorsMapCached[panelId].orEmpty().any { it.enabled } &&
                                doorsMap[panelId].orEmpty().none { it.enabled }
                            ) {
                                if (panelId !in disabledAreas) disabledAreas.add(panelId)
                            }
                        }
                    }
                }

                // Determine changes to mapped floors

                for (panelId in floorsMap.keys) {
                    // Floors are compared the same way into changedFloors. Their on/off
                    // transitions go into the same enabledAreas and disabledAreas lists as doors.
                    val settings = floorsMap[panelId] ?: continue

                    for (setting in settings) {
                        if (floorsMapCached[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedFloors) changedFloors.add(panelId)

                            if (floorsMapCached[panelId].orEmpty().none { it.enabled } &&
                                floorsMap[panelId].orEmpty().any { it.enabled }
                            ) {
                                if (panelId !in enabledAreas) enabledAreas.add(panelId)
                            }
                        }
                    }
                }

                for (panelId in floorsMapCached.keys) {
                    val settings = floorsMapCached[panelId] ?: continue

                    for (setting in settings) {
                        if (floorsMap[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedFloors) changedFloors.add(panelId)

                            if (floorsMapCached[panelId].orEmpty().any { it.enabled } &&
                                floorsMap[panelId].orEmpty().none { it.enabled }
                            ) {
                                if (panelId !in disabledAreas) disabledAreas.add(panelId)
                            }
                        }
                    }
                }

                // Added or modified schedules
                // Linked schedules and x1 schedules for enabled areas

                val deadSchedules = ArrayList<ScheduleGroup>()

                // A group is skipped when it is marked for deletion, or when its schedule, the
                // door and floor selection and the name are all unchanged. Before skipping, a
                // group marked deleted has its numbered x1 schedules removed, then its linked
                // schedule.
                for (schedGroup in scheduleGroups) {
                    if (schedGroup.uiSchedule.doDelete ||
                        (
                            schedGroup.uiSchedule.isEqual(schedGroup.uiScheduleCached) &&
                                changedAreas.isEmpty() && changedFloors.isEmpty() && !nameChanged
                            )
                    ) {
                        if (schedGroup.uiSchedule.doDelete) {
                            // Delete the x1 schedules of the removed linked schedule too

                            for (sched in schedGroup.linkedSchedule?.schedules.orEmpty()) {
                                // Only x1 schedules with a nonzero number are deleted. Number 0 is
                                // the value newX1Schedule returns when the panel has no free slot,
                                // as handled below.
                                if (sched.number != 0) {
                                    ScheduleManager.delete(sched)
                                    sched.doDelete = true
                                    scheduleRecordsChanged = true
                                }
                            }

                            if (schedGroup.linkedSchedule?.id != null) {
                                ScheduleManager.deleteLinkedSchedule(schedGroup.linkedSchedule!!)
                                // Only groups whose linked schedule exists on the server are
                                // dropped from the list after the loop. A new group marked deleted
                                // is simply skipped.
                                deadSchedules.add(schedGroup)
                            }
                        }

                        continue
                    }

                    // A group without a saved linked schedule gets one created for the current
                    // site before its x1 schedules are built.
                    if (schedGroup.linkedSchedule?.id == null) {
                        schedGroup.linkedSchedule = ScheduleManager.createLinkedSchedule(
                            ScheduleManager.newLinkedSchedule()
                            .apply { siteId = SiteManager.currentSite?.id }
                        )
                        if (schedGroup.linkedSchedule?.schedules == null) {
                            schedGroup.linkedSchedule?.schedules = ArrayList()
                        }
                    }

                    // This will create x1 schedules and remove them below if they're no longer in use

                    for (panelId in doorsMap.filterValues { it.any { s -> s.enabled } }.keys) {
                        // Each panel with at least one enabled door gets a placeholder x1 schedule
                        // unless the group already has one for that panel. Floors below do the
                        // same, so a panel with both doors and floors still gets one schedule per
                        // group.
                        val sched = SiteSchedule().apply { this.panelId = panelId }

                        if (schedGroup.linkedSchedule?.schedules?.any { it.panelId == panelId } == false) {
                            schedGroup.linkedSchedule?.schedules?.add(sched)
                        }
                    }

                    for (panelId in floorsMap.filterValues { it.any { s -> s.enabled } }.keys) {
                        val sched = SiteSchedule().apply { this.panelId = panelId }

                        if (schedGroup.linkedSchedule?.schedules?.any { it.panelId == panelId } == false) {
                            schedGroup.linkedSchedule?.schedules?.add(sched)
                        }
                    }

                    schedGroup.linkedSchedule?.name = uiProfile.name

                    for (sched in schedGroup.linkedSchedule?.schedules.orEmpty()) {
                        // Create schedule if needed

                        var isNew = false
                        // A linkedId of null or 0 marks an x1 schedule not yet created. It is tied
                        // to the group's linked schedule and given a schedule number from
                        // newX1Schedule for its panel.
                        if (sched.linkedId == null || sched.linkedId == 0) {
                            isNew = true
                            sched.linkedId = schedGroup.linkedSchedule?.id

                            val x1Sched = ScheduleManager.newX1Schedule(sched.panelId)
                            if (x1Sched.number != 0) {
                                // Fill in number and createSiteSchedule below
                                sched.number = x1Sched.number
                            } else {
                                // When the panel has no free schedule number, the alert is shown
                                // and the rest of save is skipped, leaving the screen open.
                                DialogHelper.alert(
                                    this,
                                    getString(R.string.error),
                                    getString(R.string.max_schedules_on_x1)
                                )
                                return@uiTryTo
                            }
                        }

                        // Update x1 schedule to match linked schedule as parent

                        sched.name = uiProfile.name
                        sched.formatSchedule(schedGroup.uiSchedule)

                        // New records are created and their returned id is kept. Existing records
                        // on a panel that lost all its doors or floors are deleted. All others are
                        // updated with the current name and times.
                        if (isNew) {
                            sched.id = ScheduleManager.createSiteSchedule(sched).id
                            scheduleRecordsChanged = true
                        } else if (sched.panelId in disabledAreas && sched.number != 0) {
                            ScheduleManager.delete(sched)
                        } else {
                            sched.id = ScheduleManager.updateSiteSchedule(sched).id
                        }
                    }
                }

                scheduleGroups.removeAll(deadSchedules)

                val newAreas = ArrayList<SiteProfile>()
                val delAreas = ArrayList<Int>()

                // Starting from an empty list lets a new profile receive per-panel entries below.
                if (linkedProfile.siteProfiles == null) {
                    linkedProfile.siteProfiles = ArrayList()
                }

                // Add areas

                for (panelId in changedAreas) {
                    // A changed panel with any enabled door gets a new SiteProfile if it has none
                    // yet; the floor loop below does the same. Existing per-panel profiles are
                    // reused.
                    if (doorsMap[panelId]?.any { it.enabled } == true) {
                        if (linkedProfile.siteProfiles?.none { it.panelId == panelId } == true) {
                            linkedProfile.siteProfiles?.add(SiteProfile().apply { this.panelId = panelId })
                        }
                    }
                }

                for (panelId in changedFloors) {
                    if (floorsMap[panelId]?.any { it.enabled } == true) {
                        if (linkedProfile.siteProfiles?.none { it.panelId == panelId } == true) {
                            linkedProfile.siteProfiles?.add(SiteProfile().apply { this.panelId = panelId })
                        }
                    }
                }

                // Update between cached and current (disabled identified)

                for (prof in linkedProfile.siteProfiles.orEmpty()) {
                    // Every per-panel profile is visited, including ones the user did not touch.
                    // Each is added to newAreas for the batch, whether or not it was modified.
                    val panelId = prof.panelId

                    val enableArea = panelId in enabledAreas
                    val disableArea = panelId in disabledAreas

                    // These repeat the two-way door and floor comparison for this panel alone.
                    val doorsChanged = doorsMap[panelId].orEmpty().any { s -> doorsMapCached[panelId]?.none { s.isEqual(it) } == true } ||
                        doorsMapCached[panelId].orEmpty().any { s -> doorsMap[panelId]?.none { s.isEqual(it) } == true }
                    val floorsChanged = floorsMap[panelId].orEmpty().any { s -> floorsMapCached[panelId]?.none { s.isEqual(it) } == true } ||
                        floorsMapCached[panelId].orEmpty().any { s -> floorsMap[panelId]?.none { s.isEqual(it) } == true }

                    val anyDoorEnabled = doorsMap[panelId]?.any { it.enabled } == true
                    val anyCachedDoorEnabled = doorsMapCached[panelId]?.any { it.enabled } == true
                    val anyFloorEnabled = floorsMap[panelId]?.any { it.enabled } == true
                    val anyCachedFloorEnabled = floorsMapCached[panelId]?.any { it.enabled } == true

                    // A profile is rewritten when uiProfile no longer equals its cached copy, or
                    // when an x1 record was created or deleted. It is also rewritten when this
                    // panel had enabled doors, or enabled floors, both before and after and the
                    // selection differs. Example: door 2 turned off while door 1 stays on sets
                    // doorsChanged, with both enabled flags true.
                    val doUpdate =
                        (
                            (
                                !uiProfile.isEqual(uiProfileCached) ||
                                    scheduleRecordsChanged
                                ) ||
                                ((anyDoorEnabled && anyCachedDoorEnabled && doorsChanged) || (anyFloorEnabled && anyCachedFloorEnabled && floorsChanged))
                            )

                    // A panel that lost its last enabled entry is marked doDelete and recorded in
                    // delAreas. The schedule loop below uses delAreas to delete that panel's x1
                    // schedules.
                    if (disableArea) {
                        prof.doDelete = true
                        changed = true
                        if (prof.panelId !in delAreas) delAreas.add(prof.panelId)
                    }

                    // A panel that gained its first enabled entry has its id cleared.
                    // nextManUpFlag is set to true only when it has no value yet.
                    if (enableArea) {
                        prof.id = null
                        if (linkedProfile.nextManUpFlag == null) linkedProfile.nextManUpFlag = true
                    }

                    if (doUpdate || enableArea) {
                        changed = true
                        prof.name = uiProfile.name

                        // Format accessible areas

                        val doorNumbers = ArrayList<Int>()
                        for (setting in doorsMap[panelId].orEmpty()) {
                            if (setting.enabled) {
                                doorNumbers.add(setting.door.recordNum)
                            }
                        }

                        val floorNumbers = ArrayList<Int>()
                        for (setting in floorsMap[panelId].orEmpty()) {
                            // If any floor on the panel is enabled, the panel's first elevator
                            // door is added to the door numbers once. With no elevator door on the
                            // panel, only floor numbers are written.
                            val elevDoor = DoorManager.elevatorDoorsMap[panelId]?.firstOrNull() as SiteDoor?

                            if (setting.enabled && elevDoor != null) {
                                if (elevDoor.recordNum !in doorNumbers) {
                                    doorNumbers.add(elevDoor.recordNum)
                                }
                            }

                            if (setting.enabled) {
                                floorNumbers.add(setting.floor.recordNumber ?: 0)
                            }
                        }

                        // Floors without a recordNumber were added as 0 above, and a 0 entry is
                        // taken out here before the list is stored.
                        if (floorNumbers.contains(0)) {
                            floorNumbers.remove(0)
                        }

                        prof.accessibleAreas = doorNumbers
                        prof.floorNumbers = floorNumbers

                        // Remove schedules on deleted areas and collect this area's schedules

                        val accessibleSchedules = ArrayList<Int>()
                        val groupsToDelete = ArrayList<ScheduleGroup>()

                        // Walks every schedule group. x1 schedules on panels being deleted are
                        // removed from the server and from the group. The numbers of the remaining
                        // schedules on this panel become the profile's accessibleSchedules.
                        for (sched in scheduleGroups) {
                            val sites = ArrayList<SiteSchedule>()

                            for (s in sched.linkedSchedule?.schedules.orEmpty()) {
                                if (s.panelId in delAreas && s.number != 0) {
                                    ScheduleManager.delete(s)
                                    changed = true
                                    sites.add(s)
                                } else if (s.panelId !in delAreas && !s.doDelete && s.panelId == panelId) {
                                    accessibleSchedules.add(s.number)
                                }
                            }

                            sched.linkedSchedule?.schedules?.removeAll(sites)

                            // A saved linked schedule left with no x1 schedules is deleted and its
                            // group dropped. Otherwise its timeScheduleIds are rebuilt from its x1
                            // schedules with a nonzero id, and it is updated.
                            if (sched.linkedSchedule?.schedules?.isEmpty() == true &&
                                sched.linkedSchedule?.id != null
                            ) {
                                ScheduleManager.deleteLinkedSchedule(sched.linkedSchedule!!)
                                groupsToDelete.add(sched)
                            } else if (sched.linkedSchedule?.id != null) {
                                val timeScheduleIds = ArrayList<Int>()
                                sched.linkedSchedule?.schedules?.forEach {
                                    if (it.id != 0) timeScheduleIds.add(it.id)
                                }
                                sched.linkedSchedule?.timeScheduleIds = timeScheduleIds
                                ScheduleManager.updateLinkedSchedule(sched.linkedSchedule!!)
                            }
                        }

                        scheduleGroups.removeAll(groupsToDelete)

                        // Set profile's accessible schedules

                        prof.accessibleSchedules = accessibleSchedules

                        // Set profile's options

                        prof.optionMap = uiProfile.options
                        prof.managerFirst = uiProfile.managerFirst
                    }

                    newAreas.add(prof)
                }

                // Save profiles

                linkedProfile.name = nameView.text.toString()
                if (linkedProfile.siteId == null) {
                    linkedProfile.siteId = SiteManager.currentSite?.id
                }
                if (linkedProfile.customerId == null) {
                    linkedProfile.customerId = LoginManager.currentUser?.accessibleId
                }
                // The payload is built from newAreas, which holds every per-panel profile,
                // including unchanged ones and ones marked doDelete.
                val profiles = linkedProfile.jsonifyBatch(newAreas)

                // Nothing is sent unless changed was set above. finish runs either way.
                if (changed) {
                    // Save all profiles at once

                    val jobGroupId = ProfileManager.saveBatchLinkedProfile(profiles).toInt()
                    ScheduledJobGroup.hackyJobGroupStatus(jobGroupId)
                }

                finish()
            }
        }, { progressDialog.dismiss() })
    }

    var linkedSchedules = arrayListOf<LinkedTimeSchedule>()
    var floors = arrayListOf<SiteOutput>()
    var floorSettings = arrayListOf<FloorSetting>()
    var doors = arrayListOf<SiteDoor>()
    var doorSettings = arrayListOf<DoorSetting>()
    var autoCloseTimes = arrayListOf<LinkedTimeSchedule>()
    var timeSchedules = arrayListOf(ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()),
            ScheduleGroup(null, UiSchedule(), UiSchedule()))

    /**
     * One row of the schedules list. linkedSchedule is null until save creates it, uiSchedule
     * holds the user's edits and doDelete flag, and uiScheduleCached is the loaded state used to
     * detect edits.
     */
    class ScheduleGroup(var linkedSchedule: LinkedTimeSchedule?,
                        var uiSchedule: UiSchedule,
                        var uiScheduleCached: UiSchedule)

    /**
     * resource is the string id shown in the auth row through authSetting.
     */
    enum class AuthType(val resource: Int) {
        CARD(R.string.card),
        CARDPPIN(R.string.card_plus_pin),
        DUALAUTHORITY(R.string.dual_authority)
    }

    companion object {
        private var lastSite: Site? = null

        /**
         * Shows a progress dialog while load runs, then opens the screen with an empty
         * LinkedProfile and create set to true. The finally block cancels the dialog even if load
         * throws.
         */
        suspend fun create(activity: Activity) {
            val dialog = ProgressDialog(activity)
            dialog.show()
            try {
                load()
                activity.startActivity<SiteProfileEditActivity>("linkedProfile" to LinkedProfile(),
                        "create" to true)
            } finally {
                dialog.cancel()
            }
        }

        /**
         * Same as create, but passes the given profile and leaves create false, so initFields
         * fetches it again by id.
         */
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

        // Loads the site's doors and floors, awaited together
        suspend fun load() {
            awaitAll({ loadSiteDoors() }, { loadSiteFloors() })

            // This is set only after every fetch has returned.
            lastSite = SiteManager.currentSite
        }
    }

    /**
     * Serializable so a whole map of settings can go to the floor picker as an intent extra.
     * isEqual requires the same floor by == and the same enabled flag, which is what save's
     * comparison uses; isSameFloor ignores the flag.
     */
    class FloorSetting(var floor: SiteOutput, var enabled: Boolean = false) : Serializable {
        fun isEqual(other: FloorSetting?): Boolean {
            if (other != null) {
                if (this.enabled != other.enabled)
                    return false
                else
                    return (this.floor == other.floor)
            }

            return false
        }

        fun isSameFloor(other: FloorSetting?): Boolean {
            if (other != null) {
                return (this.floor == other.floor)
            }
            return false
        }
    }

    /**
     * isEqual compares the door by == plus the enabled flag, and save uses it for its comparison.
     * isSameDoor ignores the flag and uses SiteDoor.isEqual instead.
     */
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

        fun isSameDoor(other: DoorSetting?): Boolean {
            if (other != null) {
                return (this.door.isEqual(other.door))
            }
            return false
        }
    }
}
