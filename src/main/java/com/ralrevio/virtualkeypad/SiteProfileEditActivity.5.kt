package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import android.app.ProgressDialog

class SiteProfileEditActivity : ExtendedActivity() {
    private var create = false

    // Save handling

    private fun save() {
        if (!errorChecking()) {
            return
        }

        // Created outside the block so the second lambda can dismiss it.
        val progressDialog = ProgressDialog(this)

        uiTryTo({
            val validator = Validator()
            validator.validate(nameView, Validator.present)

            if (validator.valid()) {
                progressDialog.setTitle(R.string.saving)
                progressDialog.setCancelable(false)
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.show()

                // Compared before the name is overwritten on the next line.
                val nameChanged = uiProfile.name != nameView.text.toString()
                uiProfile.name = nameView.text.toString()
                var changed = false

                // Changes to area mapping

                val changedAreas = ArrayList<Int>()
                val changedFloors = ArrayList<Int>()
                val enabledAreas = ArrayList<Int>()
                val disabledAreas = ArrayList<Int>()

                // Determine changes to mapped doors

                for (panelId in doorsMap.keys) {
                    val settings = doorsMap[panelId] ?: continue

                    for (setting in settings) {
                        // The safe-call comparison with true skips any panel missing from
                        // doorsMapCached. A panel is only counted as changed when it has a cached
                        // list and this setting matches nothing in it.
                        if (doorsMapCached[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedAreas) changedAreas.add(panelId)

                            // A panel joins enabledAreas only when it goes from no enabled doors
                            // to at least one. For example, if panel 3 had every door disabled and
                            // now has door 2 enabled, panel 3 lands in both changedAreas and
                            // enabledAreas.
                            if (doorsMapCached[panelId].orEmpty().none { it.enabled } &&
                                doorsMap[panelId].orEmpty().any { it.enabled }
                            ) {
                                if (panelId !in enabledAreas) enabledAreas.add(panelId)
                            }
                        }
                    }
                }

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
                    val settings = floorsMap[panelId] ?: continue

                    for (setting in settings) {
                        if (floorsMapCached[panelId]?.none { setting.isEqual(it) } == true) {
                            if (panelId !in changedFloors) changedFloors.add(panelId)

                            if (floorsMapCached[panelId].orEmpty().none { it.enabled } &&
                                floorsMap[panelId].orEmpty().any { it.enabled }
                            ) {
                                // Floors feed the same enabledAreas and disabledAreas lists as
                                // doors. A panel whose floors change state is handled as an area
                                // change.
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

                for (schedGroup in scheduleGroups) {
                    // A group is skipped when it is marked for deletion, or when its schedule,
                    // every area, every floor and the name are all unchanged.
                    if (schedGroup.uiSchedule.doDelete ||
                        (
                            schedGroup.uiSchedule.isEqual(schedGroup.uiScheduleCached) &&
                                changedAreas.isEmpty() && changedFloors.isEmpty() && !nameChanged
                            )
                    ) {
                        if (schedGroup.uiSchedule.doDelete) {
                            // Delete the x1 schedules of the removed linked schedule too

                            for (sched in schedGroup.linkedSchedule?.schedules.orEmpty()) {
                                // Number 0 means no x1 schedule slot was ever assigned on the
                                // panel, so there is nothing to delete there.
                                if (sched.number != 0) {
                                    ScheduleManager.delete(sched)
                                    sched.doDelete = true
                                    scheduleRecordsChanged = true
                                }
                            }

                            // A linked schedule without an id was never created, so only saved
                            // ones are deleted and dropped from scheduleGroups.
                            if (schedGroup.linkedSchedule?.id != null) {
                                ScheduleManager.deleteLinkedSchedule(schedGroup.linkedSchedule!!)
                                deadSchedules.add(schedGroup)
                            }
                        }

                        continue
                    }

                    // The linked schedule is created first so its id can be copied into each x1
                    // schedule's linkedId below.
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
                        val sched = SiteSchedule().apply { this.panelId = panelId }

                        // One x1 schedule per panel. A panel with both enabled doors and enabled
                        // floors still gets only one.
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
                        // A linkedId of null or 0 marks an x1 schedule that has not been created
                        // yet.
                        if (sched.linkedId == null || sched.linkedId == 0) {
                            isNew = true
                            sched.linkedId = schedGroup.linkedSchedule?.id

                            val x1Sched = ScheduleManager.newX1Schedule(sched.panelId)
                            // newX1Schedule returns number 0 when the panel has no free schedule
                            // slot.
                            if (x1Sched.number != 0) {
                                // Fill in number and createSiteSchedule below
                                sched.number = x1Sched.number
                            } else {
                                DialogHelper.alert(
                                    this,
                                    getString(R.string.error),
                                    getString(R.string.max_schedules_on_x1)
                                )
                                // Returning here skips the rest of the save and finish(). Schedule
                                // calls already made above are not undone.
                                return@uiTryTo
                            }
                        }

                        // Update x1 schedule to match linked schedule as parent

                        sched.name = uiProfile.name
                        sched.formatSchedule(schedGroup.uiSchedule)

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

                // Dead groups are removed after the loop so scheduleGroups is not changed while it
                // is being iterated.
                scheduleGroups.removeAll(deadSchedules)

                val newAreas = ArrayList<SiteProfile>()
                val delAreas = ArrayList<Int>()

                if (linkedProfile.siteProfiles == null) {
                    linkedProfile.siteProfiles = ArrayList()
                }

                // Add areas

                for (panelId in changedAreas) {
                    // Only panels that still have an enabled door get a new SiteProfile. Panels
                    // that only lost doors are matched to existing profiles.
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
                    val panelId = prof.panelId

                    val enableArea = panelId in enabledAreas
                    val disableArea = panelId in disabledAreas

                    // Changed in either direction: a current setting missing from the cache, or a
                    // cached setting missing now.
                    val doorsChanged = doorsMap[panelId].orEmpty().any { s -> doorsMapCached[panelId]?.none { s.isEqual(it) } == true } ||
                        doorsMapCached[panelId].orEmpty().any { s -> doorsMap[panelId]?.none { s.isEqual(it) } == true }
                    val floorsChanged = floorsMap[panelId].orEmpty().any { s -> floorsMapCached[panelId]?.none { s.isEqual(it) } == true } ||
                        floorsMapCached[panelId].orEmpty().any { s -> floorsMap[panelId]?.none { s.isEqual(it) } == true }

                    val doors = doorsMap[panelId]?.any { it.enabled } == true
                    val doorsCached = doorsMapCached[panelId]?.any { it.enabled } == true
                    val floors = floorsMap[panelId]?.any { it.enabled } == true
                    val floorsCached = floorsMapCached[panelId]?.any { it.enabled } == true

                    // Update when the profile options changed, when any schedule record was
                    // created or deleted, or when a panel kept enabled entries on both sides but
                    // those entries differ.
                    val doUpdate =
                        (
                            (
                                !uiProfile.isEqual(uiProfileCached) ||
                                    scheduleRecordsChanged
                                ) ||
                                ((doors && doorsCached && doorsChanged) || (floors && floorsCached && floorsChanged))
                            )

                    // A disabled area's profile is marked for deletion and its panel is collected,
                    // so the schedule pass below removes its x1 schedules.
                    if (disableArea) {
                        prof.doDelete = true
                        changed = true
                        if (prof.panelId !in delAreas) delAreas.add(prof.panelId)
                    }

                    if (enableArea) {
                        // Clearing the id makes a re-enabled area save as a new record.
                        prof.id = null
                        // Defaults to true only when no value has been set.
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
                            // Every enabled floor requires the panel's first elevator door in
                            // accessibleAreas. That door is added only once.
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

                        // Floors without a record number were added as 0. One 0 entry is dropped
                        // here.
                        if (floorNumbers.contains(0)) {
                            floorNumbers.remove(0)
                        }

                        prof.accessibleAreas = doorNumbers
                        prof.floorNumbers = floorNumbers

                        // Remove schedules on deleted areas and collect this area's schedules

                        val accessibleSchedules = ArrayList<Int>()
                        val groupsToDelete = ArrayList<ScheduleGroup>()

                        // Every profile pass walks all groups. Schedules on deleted panels are
                        // removed on the first pass that runs after their panel entered delAreas.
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

                            // A saved linked schedule with no x1 schedules left is deleted instead
                            // of updated.
                            if (sched.linkedSchedule?.schedules?.isEmpty() == true &&
                                sched.linkedSchedule?.id != null
                            ) {
                                ScheduleManager.deleteLinkedSchedule(sched.linkedSchedule!!)
                                groupsToDelete.add(sched)
                            } else if (sched.linkedSchedule?.id != null) {
                                val timeScheduleIds = ArrayList<Int>()
                                sched.linkedSchedule?.schedules?.forEach {
                                    // Id 0 marks an x1 schedule without a saved record, so it is
                                    // left out of timeScheduleIds.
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

                    // Every profile goes into the batch, including unchanged ones.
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
                val profiles = linkedProfile.jsonifyBatch(newAreas)

                // Nothing is sent when no profile changed. finish() still runs.
                if (changed) {
                    // Save all profiles at once

                    val jobGroupId = ProfileManager.saveBatchLinkedProfile(profiles).toInt()
                    ScheduledJobGroup.hackyJobGroupStatus(jobGroupId)
                }

                finish()
            }
        }, { progressDialog.dismiss() })
    }
}
