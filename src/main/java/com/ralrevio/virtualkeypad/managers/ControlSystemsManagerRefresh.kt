package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of ControlSystemsManager.refresh(): launches each dependent refresh in the given scope,
// depending on the current system's services, capabilities and the user's authority.
internal suspend fun CoroutineScope.refreshControlSystems() {
    // Each launch returns at once, so these refreshes run concurrently, finish in no set order,
    // and are not awaited here.
    launch { refreshZones() }
    launch { AreasManager.get() }
    launch { OutputOptionsManager.refresh() }
    // Services are read once and reused for the Z-Wave, user code and schedule checks
    val servicesManager = ControlSystemsManager.currentSystem?.servicesManager
    // Comparing with true treats a missing system or services as disabled; any one of these
    // controls enables the Z-Wave and favorite refreshes.
    if (servicesManager?.lightControlEnabled == true
        || servicesManager?.lockControlEnabled == true
        || servicesManager?.thermostatControlEnabled == true) {
        launch { ZWaveDeviceManager.refresh() }
        launch { FavoriteManager.refresh() }
    }
    // A null or empty tracked output list skips the output refresh.
    if (ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.isEmpty() == false) {
        launch { OutputManager.refresh() }
    }
    // A null authority counts as not granted.
    if (UserAuthorityManager.user_codes == true && servicesManager?.userCodeEditEnabled == true) {
        launch { UserCodesManager.refresh() }
        // Profiles are only fetched for XR550 panels
        if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550) {
            launch { ProfileManager.refresh() }
        }
    }

    if (UserAuthorityManager.schedules == true && servicesManager?.scheduleEditEnabled == true) {
        launch { ScheduleManager.refresh() }
    }
    if (ControlSystemsManager.currentSystem?.servicesManager?.doorEditEnabled == true) {
        launch { refreshDoors() }
    }
    if (ControlSystemsManager.currentSystem?.servicesManager?.trafficCountEnabled == true) {
        launch { refreshSystemOptions() }
    }

    if (ControlSystemsManager.currentSystem?.capabilities?.userActions == true) {
        launch { refreshUserActions() }
    }
}
