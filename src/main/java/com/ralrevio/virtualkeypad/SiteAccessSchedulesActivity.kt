/*
 * An Android screen that creates or edits a linked time schedule: a name, one weekly schedule, and
 * a choice of doors and floors that may span several panels. init wires the views and pickers,
 * reads the intent extras, then runs load and initFields, which fill per-panel door and floor maps
 * plus cached copies that record the state at load time. The door and floor pickers return
 * replacement maps through onActivityResult. save validates the input, compares the live maps with
 * the cached ones, and then creates, updates or deletes one site schedule per panel before
 * updating the linked schedule's id list. The companion functions preload doors and floors under a
 * progress dialog before opening the screen, and can also delete a linked schedule with its site
 * schedules.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralrevio.virtualkeypad.SiteProfileEditActivity.DoorSetting
import com.ralrevio.virtualkeypad.SiteProfileEditActivity.FloorSetting
import com.ralrevio.virtualkeypad.SiteProfileEditActivity.ScheduleGroup
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import com.ralrevio.virtualkeypad.models.siteModels.UiSchedule
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import com.ralrevio.virtualkeypad.views.FullGrownListView
import com.ralrevio.virtualkeypad.views.SiteScheduleAdapter

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.startActivity

class SiteAccessSchedulesActivity : ExtendedActivity() {
    override var contentViewId = R.layout.dialog_site_access_schedule_edit

    /**
     * Upper bound on existing site schedules that may already contain a door or floor number on a
     * panel; save aborts, before writing anything for that panel, when a count reaches it.
     */
    internal val MAX_OUTPUT_SCHEDULES = 16

    private lateinit var linkedTimeSchedule: LinkedTimeSchedule
    /**
     * Set from the "create" extra; when true, initFields leaves the name empty and loads no
     * existing site schedules.
     */
    internal var create = false

    internal lateinit var nameView: EditText
    internal lateinit var doorsView: RelativeLayout
    internal lateinit var floorsLayout: LinearLayout
    internal lateinit var floorsRow: RelativeLayout
    internal lateinit var doorsList: FullGrownListView
    internal lateinit var floorsList: FullGrownListView

    internal var scheduleGroups = mutableListOf<ScheduleGroup>()
    /**
     * Keyed by panel id, one DoorSetting per site door, where enabled means selected;
     * doorsMapCached is filled alongside it with separate DoorSetting objects, so toggles in
     * doorsMap never change it and save can compare the two.
     */
    internal var doorsMap = HashMap<Int?, MutableSet<DoorSetting>>()
    internal var doorsMapCached = HashMap<Int?, MutableSet<DoorSetting>>()
    /**
     * Same layout as the door maps, for floors; floorsMapCached keeps the load-time state and is
     * never replaced by the picker results.
     */
    internal var floorsMap = HashMap<Int?, MutableSet<FloorSetting>>()
    internal var floorsMapCached = HashMap<Int?, MutableSet<FloorSetting>>()

    internal lateinit var schedulesList: FullGrownListView



    /**
     * The adapters capture the map objects at construction, so whenever onActivityResult assigns a
     * new map it must also hand that map to the adapter.
     */
    private val doorsAdapter = DoorSelectionAdapter(this, doorsMap)
    private val floorsAdapter = FloorsAdapter(this, floorsMap)
    /**
     * scheduleGroups is shared with this adapter; initFields always leaves exactly one group in
     * it, and errorChecking and save read only that first group.
     */
    private val schedulesAdapter = SiteScheduleAdapter(this, scheduleGroups, false, true, true)

    override fun init() {
        findViewById<TextView>(R.id.add_schedule_button).visibility = View.GONE

        nameView = findViewById(R.id.name)
        doorsView = findViewById(R.id.doors_layout)
        floorsLayout = findViewById(R.id.floors_layout)
        floorsRow = findViewById(R.id.floors_row)
        schedulesList = findViewById(R.id.schedules_list)
        doorsList = findViewById(R.id.doors_list)
        doorsList.adapter = doorsAdapter
        doorsList.setEmptyView(null)

        floorsList = findViewById(R.id.floors_list)
        floorsList.adapter = floorsAdapter
        floorsList.setEmptyView(null)

        schedulesList.adapter = schedulesAdapter
        schedulesList.setEmptyView(null)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.save_button).setOnClickListener { save() }

        doorsView.setOnClickListener {
            val intent = Intent(this@SiteAccessSchedulesActivity, SiteDoorPickerActivity::class.java)
            // The HashMap goes to the picker as a Serializable extra, and onActivityResult reads
            // the result back under the same key.
            intent.putExtra("doorsMap", doorsMap)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS)
        }

        floorsRow?.setOnClickListener{
            val intent = Intent(this@SiteAccessSchedulesActivity, SiteFloorPickerActivity::class.java)
            intent.putExtra("floorsMap", floorsMap)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_FLOORS)
        }

        // Both companion launchers put this extra; without it the cast to a non-null type throws.
        linkedTimeSchedule = intent.extras?.getSerializable("schedule") as LinkedTimeSchedule
        create = intent.extras?.getBoolean("create") ?: false

        // load must finish before initFields, because initFields reads the door and floor lists
        // that load fetches.
        uiTryTo { load(); initFields() }
    }

    /**
     * For each door, one setting goes into each map; in doorsMap the door matching the "door"
     * extra (from create(context, door)) is enabled and every other door is disabled.
     */
    private suspend fun initFields() {
        val doors = DoorManager.doors as List<SiteDoor>
        val door = intent.extras?.getSerializable("door") as SiteDoor?
        for (d in doors) {
            if (doorsMap[d.panelId] == null) {
                doorsMap[d.panelId] = LinkedHashSet()
            }
            if (doorsMapCached[d.panelId] == null) {
                doorsMapCached[d.panelId] = LinkedHashSet()
            }
            val doorSetting = DoorSetting(d)
            doorSetting.enabled = door != null && d.id == door.id
            doorsMap[d.panelId]?.add(doorSetting)
            doorsMapCached[d.panelId]?.add(DoorSetting(d))
        }

        // Hiding the floors section when the site has no floors also switches errorChecking to the
        // doors-only rule.
        val floors = (OutputManager.siteFloors as List<SiteOutput>).apply {
            floorsLayout.visibility = if (isNotEmpty()) View.VISIBLE else View.GONE
        }
        for (f in floors) {
            if (floorsMap[f.panelId] == null) floorsMap[f.panelId] = LinkedHashSet()
            if (floorsMapCached[f.panelId] == null) floorsMapCached[f.panelId] = LinkedHashSet()
            floorsMap[f.panelId]?.add(FloorSetting(f))
            floorsMapCached[f.panelId]?.add(FloorSetting(f))
        }

        // existing site schedules are only loaded when editing
        if (!create) {
            nameView.setText(linkedTimeSchedule.name)
            val allSchedules = ScheduleManager.getSiteSchedulesWithDoorsAndFloors()
            // Keeps only site schedules whose id is in timeScheduleIds; a null id list makes
            // contains yield null, which is not true, so nothing is kept.
            linkedTimeSchedule.schedules = ArrayList(allSchedules.filter{ linkedTimeSchedule.timeScheduleIds?.contains(it.id) == true })
            linkedTimeSchedule.schedules?.takeIf { it.isNotEmpty() }?.let {
                // Two separate UiSchedule objects are built from the first site schedule, so that
                // save can compare the edited copy with an untouched one.
                scheduleGroups.add(ScheduleGroup(linkedTimeSchedule, UiSchedule(it.first()), UiSchedule(it.first())))
            }

            linkedTimeSchedule.schedules?.let {
                for (s in it) {
                    for (d in doors.filter { it.panelId == s.panelId }) {
                        // first throws if no setting matches, but the loop above added one per
                        // door of the panel, so a match exists; a door is enabled when its number
                        // is in the site schedule's door list.
                        doorsMap[s.panelId]?.first { it.door.id == d.id }?.enabled = s.doors.contains(d.number)
                        doorsMapCached[s.panelId]?.first { it.door.id == d.id }?.enabled = s.doors.contains(d.number)
                    }
                    for (f in floors.filter { it.panelId == s.panelId }) {
                        // Floors are matched the same way, using the site schedule's outputs list.
                        floorsMap[s.panelId]?.first { it.floor.id == f.id }?.enabled = s.outputs.contains(f.number)
                        floorsMapCached[s.panelId]?.first { it.floor.id == f.id }?.enabled = s.outputs.contains(f.number)
                    }
                }
            }
        }

        doorsAdapter.notifyDataSetChanged()
        floorsAdapter.notifyDataSetChanged()

        // When creating, or when no site schedule matched, an empty group is added so that
        // scheduleGroups.first() in errorChecking and save always has an element.
        if (scheduleGroups.isEmpty()) {
            scheduleGroups.add(ScheduleGroup(linkedTimeSchedule, UiSchedule(), UiSchedule()))
        }
        // The flag is true exactly when at least one floor on any panel is enabled; it is
        // recomputed when the floor picker returns.
        schedulesAdapter.showDoorsOnlyWarning = floorsMap.values.any { it.any { it.enabled } }
        schedulesAdapter.notifyDataSetChanged()
    }

    /**
     * A returned map replaces the current one whenever the data holds it under the expected key;
     * with no data, or a value of another type, the current map stays. resultCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS) {
            doorsMap = data?.extras?.getSerializable("doorsMap") as? HashMap<Int?, MutableSet<DoorSetting>> ?: doorsMap
            doorsAdapter.doorsMap = doorsMap
            doorsAdapter.notifyDataSetChanged()
        } else if (requestCode == ApplicationActivity.REQUEST_GROUPS_EDIT_FLOORS) {
            floorsMap = data?.extras?.getSerializable("floorsMap") as? HashMap<Int?, MutableSet<FloorSetting>> ?: floorsMap
            floorsAdapter.floorsMap = floorsMap
            floorsAdapter.notifyDataSetChanged()
            schedulesAdapter.showDoorsOnlyWarning = floorsMap.values.any { it.any { it.enabled } }
            schedulesAdapter.notifyDataSetChanged()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows an alert and returns false on the first failed rule; otherwise returns true. Example:
     * Monday checked, no doors, floor 2 enabled, floors shown, so it passes; with the floors
     * section hidden, the same input fails with the doors-only message.
     */
    private fun errorChecking(): Boolean {
        val uiSchedule = scheduleGroups.first().uiSchedule
        //Check to make sure there is at least one day selected.
        if (!uiSchedule.sundayEnabled && !uiSchedule.mondayEnabled && !uiSchedule.tuesdayEnabled && !uiSchedule.wednesdayEnabled &&
                !uiSchedule.thursdayEnabled && !uiSchedule.fridayEnabled && !uiSchedule.saturdayEnabled) {
            DialogHelper.alert(this, getString(R.string.invalid_schedule_short))
            return false
        }

        // Check to make sure that there is at least one door (or floor, if shown) selected.
        if (floorsLayout.visibility == View.VISIBLE) {
            val doorsChosen = doorsMap.values.any { it.any { it.enabled } }
            if (!doorsChosen) {
                val floorsChosen = floorsMap.values.any { it.any { it.enabled } } == true
                if (!floorsChosen) {
                    DialogHelper.alert(this, getString(R.string.please_select_door_or_floor))
                    return false
                }
            }
        }
        // With no floors shown, only an enabled door satisfies the rule.
        if (floorsLayout.visibility != View.VISIBLE) {
            val doorsChosen = doorsMap.values.any { it.any { it.enabled } }
            if (!doorsChosen) {
                DialogHelper.alert(this, getString(R.string.please_select_door))
                return false
            }
        }
        return true
    }

    /**
     * The trailing lambda passed to uiTryTo dismisses the progress dialog; each early exit inside
     * the main block dismisses it itself.
     */
    fun save() {
        if (!errorChecking()) return

        val dialog = ProgressDialog(this)
        uiTryTo({
            val validator = Validator()
            validator.validate(nameView, Validator.present)
            // A name that fails the check returns before the progress dialog is shown.
            if (!validator.valid()) return@uiTryTo
            dialog.setTitle(R.string.saving)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            val scheduleGroup = scheduleGroups.first()
            var doorsChanged = false
            var floorsChanged = false
            val nameChanged = linkedTimeSchedule.name != nameView.text.toString()
            val scheduleChanged = !scheduleGroup.uiSchedule!!.isEqual(scheduleGroup.uiScheduleCached)
            // Counts as changed when the temporary flag flips or, while temporary, when the end
            // date differs; two non-temporary schedules with different dates are unchanged.
            val tempScheduleChanged = scheduleGroup.uiSchedule!!.tempSchedule != scheduleGroup.uiScheduleCached.tempSchedule ||
                    (scheduleGroup.uiSchedule!!.tempSchedule && scheduleGroup.uiSchedule!!.tempScheduleEndDate != scheduleGroup.uiScheduleCached.tempScheduleEndDate)

            // These fields change in memory before any change check; linkedTimeSchedule is the
            // fallback written at the end when the group has no linked schedule.
            linkedTimeSchedule.name = nameView.text.toString()
            linkedTimeSchedule.temporary = scheduleGroup.uiSchedule!!.tempSchedule
            linkedTimeSchedule.expirationDate = scheduleGroup.uiSchedule!!.tempScheduleEndDate

            // Change is checked in both directions: every live setting needs an equal cached one,
            // and every cached setting needs an equal live one. A panel key present in only one
            // map gives null from ?.none, which is not true, so it is not counted. break leaves
            // only the inner loop.
            for (panelId in doorsMap.keys) {
                for (doorSetting in doorsMap[panelId].orEmpty()) {
                    if (doorsMapCached[panelId]?.none { doorSetting.isEqual(it) } == true) {
                        doorsChanged = true
                        break
                    }
                }
            }
            for (panelId in doorsMapCached.keys) {
                for (doorSetting in doorsMapCached[panelId].orEmpty()) {
                    if (doorsMap[panelId]?.none { doorSetting.isEqual(it) } == true) {
                        doorsChanged = true
                        break
                    }
                }
            }
            for (panelId in floorsMap.keys) {
                for (floorSetting in floorsMap[panelId].orEmpty()) {
                    if (floorsMapCached[panelId]?.none { floorSetting.isEqual(it) } == true) {
                        floorsChanged = true
                        break
                    }
                }
            }
            for (panelId in floorsMapCached.keys) {
                for (floorSetting in floorsMapCached[panelId].orEmpty()) {
                    if (floorsMap[panelId]?.none { floorSetting.isEqual(it) } == true) {
                        floorsChanged = true
                        break
                    }
                }
            }

            // When nothing changed, the screen closes without any write.
            if (!nameChanged && !scheduleChanged && !doorsChanged && !floorsChanged) {
                dialog.dismiss()
                finish()
                return@uiTryTo
            }

            // a linked schedule holds one site schedule per panel. New site
            // schedules for panels that don't have one yet are collected here
            // and then added to the linked schedule's existing site schedules.
            val newSiteSchedules = ArrayList<SiteSchedule>()

            //Validate schedules are allowed if they are being added.
            for (panelId in doorsMap.filter { it.value.any { it.enabled } }.keys) {

                // get existing site schedules for panel if any
                val siteSchedules = panelId?.let { ScheduleManager.getSiteSchedulesForSystem(it) } ?: listOf()

                for (d in doorsMap[panelId].orEmpty().filter { it.enabled }) {
                    // A door may belong to at most MAX_OUTPUT_SCHEDULES site schedules on its
                    // panel. Existing schedules are counted only for the enabled doors of the
                    // panel. Hitting the limit stops the save before anything is
                    // written.
                    if (siteSchedules.filter{ it.doors.contains(d.door.number)}.size  >= MAX_OUTPUT_SCHEDULES) {
                        // StrSubstitutor fills the ${noun} variable in the message with the door's
                        // name.
                        DialogHelper.alert(this, StrSubstitutor(HashMap<String, String?>().apply{ put("noun", d.door.name) }).replace(getString(R.string.max_schedules_on_noun)))
                        dialog.dismiss()
                        return@uiTryTo
                    }
                }

                // only add a new schedule if one does not already exist.
                // if one exists we will modify it below instead.
                val siteSchedule = SiteSchedule()
                if (panelId != null) siteSchedule.panelId = panelId
                // A new site schedule is queued only when the linked schedule has none for this
                // panel; a null linked schedule or schedule list counts as none.
                if (scheduleGroup.linkedSchedule?.schedules?.none { it.panelId == panelId } ?: true) newSiteSchedules.add(siteSchedule)
            }
            //Validate schedules are allowed if they are being added.
            for (panelId in floorsMap.filter { it.value.any { it.enabled } }.keys) {

                // get existing site schedules for panel if any
                val siteSchedules = panelId?.let { ScheduleManager.getSiteSchedulesForSystem(it) } ?: listOf()

                // Unlike the door check, every floor setting on the panel is counted here, enabled
                // or not.
                for (f in floorsMap[panelId].orEmpty()) {
                    if (siteSchedules.filter{ it.outputs.contains(f.floor.number)}.size  >= MAX_OUTPUT_SCHEDULES) {
                        DialogHelper.alert(this, StrSubstitutor(HashMap<String, String?>().apply{ put("noun", f.floor.name?: "") }).replace(getString(R.string.max_schedules_on_noun)))
                        dialog.dismiss()
                        return@uiTryTo
                    }
                }

                // only add a new schedule if one does not already exist.
                // if one exists we will modify it below instead.
                val siteSchedule = SiteSchedule()
                if (panelId != null) siteSchedule.panelId = panelId
                // The extra newSiteSchedules check keeps a panel with both doors and floors to a
                // single new site schedule.
                if ((scheduleGroup.linkedSchedule?.schedules?.none { it.panelId == panelId } ?: true) && newSiteSchedules.none { it.panelId == panelId }) newSiteSchedules.add(siteSchedule)
            }

            // A linked schedule without an id is created first, and the returned object replaces
            // the group's, so that its id can become each new site schedule's linkedId.
            if (scheduleGroup.linkedSchedule?.id == null) {
                val linkedSchedule = ScheduleManager.newLinkedSchedule().apply{
                    siteId = SiteManager.currentSite?.id
                    doorLocking = true
                    name = nameView.text.toString()
                    temporary = scheduleGroup.uiSchedule!!.tempSchedule
                    expirationDate = scheduleGroup.uiSchedule!!.tempScheduleEndDate
                }
                scheduleGroup.linkedSchedule = ScheduleManager.createLinkedSchedule(linkedSchedule)
            }

            val addList = mutableListOf<Int>()
            val deleteList = mutableListOf<Int>()

            // New site schedules are appended to the existing ones; if the list is null, the new
            // list itself becomes it.
            scheduleGroup.linkedSchedule?.schedules?.addAll(newSiteSchedules) ?: also { scheduleGroup.linkedSchedule?.schedules = newSiteSchedules }

            for (s in scheduleGroup.linkedSchedule?.schedules.orEmpty()) {
                // Doors are written by record number. Floors map record numbers with 0 for a
                // missing one, and all 0s are dropped: floors 3, null, 5 become [3, 5].
                val newScheduleDoors = doorsMap[s.panelId]?.filter { it.enabled }?.map { it.door.recordNum } ?: listOf()

                // A floor without a record number maps to 0. Every value 0 is then removed,
                // not the item at index 0.
                val newOutputs = floorsMap[s.panelId]?.filter { it.enabled }?.mapTo(ArrayList()) { it.floor.recordNumber ?: 0 }?.apply{
                    if (contains(0)) removeAll { it == 0 }
                } ?: listOf<Int>()

                // A site schedule with no linked id, or a linked id of 0, is treated as new and is
                // given a linked id and a slot number from the panel.
                val newSchedule = s.linkedId == null || s.linkedId == 0

                if (newSchedule) {
                    s.linkedId = scheduleGroup.linkedSchedule?.id
                    val newSched = ScheduleManager.newX1Schedule(s.panelId)
                    // a number of 0 means the panel has no free schedule slot
                    if (newSched.number == 0) {
                        dialog.dismiss()
                        DialogHelper.alert(this, getString(R.string.error), getString(R.string.max_schedules_on_x1))
                        return@uiTryTo
                    } else {
                        s.number = newSched.number
                    }
                }

                s.name = nameView.text.toString()
                s.doors = newScheduleDoors.toMutableList()
                s.outputs = newOutputs.toMutableList()
                s.formatSchedule(scheduleGroup.uiSchedule!!)


                if (newSchedule) {
                    // New site schedules are created and their ids collected for addList; existing
                    // ones are updated while their panel still has any enabled door or floor, and
                    // otherwise deleted and collected for deleteList.
                    s.id = ScheduleManager.createSiteSchedule(s).id
                    addList.add(s.id)
                } else {
                    if (doorsMap[s.panelId]?.any { it.enabled } == true || floorsMap[s.panelId]?.any { it.enabled } == true) {
                        s.id = ScheduleManager.updateSiteSchedule(s).id
                    } else {
                        // no doors or floors left on this panel, so its schedule is removed
                        deleteList.add(s.id)
                        ScheduleManager.delete(s)
                    }
                }
            }
            // The linked schedule's id list is only rewritten and sent when the name, the
            // temporary settings or the set of site schedules changed. Otherwise the site schedule
            // writes above are the only updates.
            if (nameChanged || tempScheduleChanged || addList.isNotEmpty() || deleteList.isNotEmpty()) {
                // Deleted ids are removed before added ids are appended; if timeScheduleIds is
                // null the list is left as is, but the update is still sent.
                val linked = scheduleGroup.linkedSchedule ?: linkedTimeSchedule
                linked.timeScheduleIds?.removeAll(deleteList)
                linked.timeScheduleIds?.addAll(addList)
                ScheduleManager.updateLinkedSchedule(linked)
            }
            dialog.dismiss()
            finish()
        }, { dialog.dismiss() })
    }

    companion object {
        /**
         * Shows a progress dialog, preloads doors and floors, then opens the screen in edit mode;
         * the dialog is cancelled on success and on failure, and a failure is rethrown.
         */
        suspend fun edit(context: Context, s: LinkedTimeSchedule) = ProgressDialog(context).apply{ show() }.let{
            try {
                load()
                context.startActivity<SiteAccessSchedulesActivity>( "schedule" to s, "create" to false)
            }
            catch (e: Throwable) { it.cancel(); throw e }
            it.cancel()
        }

        /**
         * Opens the screen in create mode with an empty LinkedTimeSchedule.
         */
        suspend fun create(context: Context) = ProgressDialog(context).apply{ show() }.let{
            try {
                load()
                context.startActivity<SiteAccessSchedulesActivity>( "schedule" to LinkedTimeSchedule(), "create" to true)
            }
            catch (e: Throwable) { it.cancel(); throw e }
            it.cancel()
        }

        /**
         * Same as create, but also passes the door so that initFields enables it.
         */
        suspend fun create(context: Context, door: SiteDoor) = ProgressDialog(context).apply{ show() }.let{
            try {
                load()
                context.startActivity<SiteAccessSchedulesActivity>( "schedule" to LinkedTimeSchedule(), "create" to true, "door" to door)
            }
            catch (e: Throwable) { it.cancel(); throw e }
            it.cancel()
        }

        /**
         * Deletes every site schedule whose id is in the linked schedule's list, skipping those
         * with number 0, then deletes the linked schedule itself only if it has an id.
         */
        suspend fun delete(context: Context, linkedSchedule: LinkedTimeSchedule) {
            ScheduleManager.getSiteSchedules().filter{ linkedSchedule.timeScheduleIds?.contains(it.id) ?: false }.forEach{ if (it.number != 0) ScheduleManager.delete(it)}
            linkedSchedule.id?.let{ ScheduleManager.deleteLinkedSchedule(linkedSchedule) }
        }

        /**
         * Doors are fetched before floors, and initFields reads DoorManager.doors and
         * OutputManager.siteFloors only after this has run.
         */
        suspend fun load() {
            DoorManager.getSiteDoors()
            OutputManager.getSiteFloors()
        }
    }
}
