package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import java.util.HashMap

class SiteProfileEditActivity : ExtendedActivity() {

    private var scheduleGroups: List<ScheduleGroup> =
        ArrayList()
    private var doorsMap: HashMap<Int, MutableSet<SiteProfileEditActivity.DoorSetting>> =
        HashMap()
    private var floorsMap: HashMap<Int, MutableSet<SiteProfileEditActivity.FloorSetting>> =
        HashMap()

    private val doorsAdapter: DoorSelectionAdapter
    private val floorsAdapter: FloorsAdapter
    lateinit var floorsLayout: LinearLayout

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS) {
            // The returned map replaces the field and is handed to the adapter before notifying,
            // so the list redraws with the edited selection.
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
     * Stops at the first failing check and shows only its alert, so at most one dialog appears.
     * True means every check passed.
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

        // While floors are shown, one enabled door or one enabled floor is enough. With both maps
        // empty, this check fails.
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

        // Without floors shown, only doors count, so an enabled floor left in floorsMap does not
        // pass.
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
}
