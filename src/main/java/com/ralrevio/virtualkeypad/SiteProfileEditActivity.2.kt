package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.UiSchedule
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import com.ralrevio.virtualkeypad.views.FullGrownListView
import com.ralrevio.virtualkeypad.views.SiteScheduleAdapter
import java.io.Serializable

/**
 * Edits the LinkedProfile passed in the "linkedProfile" extra; the "create" extra is false when
 * absent.
 */
class SiteProfileEditActivity : ExtendedActivity() {
    internal lateinit var linkedProfile: LinkedProfile

    private var create = false

    internal lateinit var nameView: EditText

    internal lateinit var lockdownSwitch: SwitchCompat

    internal lateinit var addScheduleView: TextView

    internal lateinit var authTypeView: RelativeLayout
    internal lateinit var authSetting: TextView

    internal lateinit var managerFirstView: ViewGroup
    internal lateinit var managerFirstSetting: TextView

    internal lateinit var doorsView: RelativeLayout
    internal lateinit var doorsList: FullGrownListView
    private val doorsAdapter = DoorSelectionAdapter(mutableListOf())

    internal lateinit var floorsView: RelativeLayout
    internal lateinit var floorsLayout: LinearLayout
    internal lateinit var floorsList: FullGrownListView
    private val floorsAdapter = FloorsAdapter(mutableListOf())

    internal lateinit var schedulesList: FullGrownListView
    private val schedulesAdapter = SiteScheduleAdapter(scheduleGroups)

    override fun init() {
        // A missing extra makes this cast throw, so callers must always pass linkedProfile.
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

        lockdownSwitch.setOnClickListener {
            // The click fires after the switch has toggled, so isChecked is already the new state.
            uiProfile.lockdownEnabled = lockdownSwitch.isChecked
        }

        managerFirstView.setOnClickListener(
            ManagerFirstClickListener(this)
        )

        authTypeView.setOnClickListener (
            AuthTypeClickListener(this)
        )

        doorsView.setOnClickListener {
            val intent = Intent(this@SiteProfileEditActivity, SiteDoorPickerActivity::class.java)
            // The map must be Serializable or this cast throws; the picker works on its own copy,
            // so edits come back only through the result for this request code.
            intent.putExtra("doorsMap", doorsMap as Serializable)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_DOORS)
        }

        floorsView.setOnClickListener {
            val intent = Intent(this@SiteProfileEditActivity, SiteFloorPickerActivity::class.java)
            intent.putExtra("floorsMap", floorsMap as Serializable)
            startActivityForResult(intent, ApplicationActivity.REQUEST_GROUPS_EDIT_FLOORS)
        }

        addScheduleView.setOnClickListener {
            // At most 8 schedules that are not marked for deletion
            if (scheduleGroups.filter { !it.uiSchedule.doDelete }.size < 8) {
                scheduleGroups.add(ScheduleGroup(null, UiSchedule(), UiSchedule()))
                // The adapter is not told of the added group unless notified.
                schedulesAdapter.notifyDataSetChanged()
            }
        }

        // initFields runs only when load returns without throwing.
        uiTryTo {
            load()
            initFields()
        }
    }
}
