package com.ralrevio.virtualkeypad

import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.UiProfile
import com.ralrevio.virtualkeypad.views.DoorSelectionAdapter
import com.ralrevio.virtualkeypad.views.FloorsAdapter
import com.ralrevio.virtualkeypad.views.FullGrownListView
import com.ralrevio.virtualkeypad.views.SiteScheduleAdapter
import java.util.HashMap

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

    internal lateinit var linkedProfile: LinkedProfile
    /**
     * Typed as List but backed by a mutable list. schedulesAdapter receives this instance when the
     * activity is constructed, so a later reassignment does not reach the adapter.
     */
    internal var scheduleGroups = mutableListOf<ScheduleGroup>() as List<ScheduleGroup>
    internal var uiProfile = UiProfile()
    internal var uiProfileCached = UiProfile()

    internal var doorsMap: HashMap<Int, Set<DoorSetting>> = hashMapOf()
    internal var doorsMapCached: HashMap<Int, Set<DoorSetting>> = hashMapOf()

    internal var floorsMap: HashMap<Int, Set<FloorSetting>> = hashMapOf()
    internal var floorsMapCached: HashMap<Int, Set<FloorSetting>> = hashMapOf()

    /**
     * These adapters are built during property initialization, so doorsMap and floorsMap must be
     * declared above them. Each adapter gets the map instance present then, and replacing a map
     * later does not pass the new one to it.
     */
    private val doorsAdapter = DoorSelectionAdapter(this, doorsMap)
    private val floorsAdapter = FloorsAdapter(this, floorsMap)
    private val schedulesAdapter =
        SiteScheduleAdapter(this, scheduleGroups, true)

    internal var create = false
    internal var scheduleRecordsChanged = false
}
