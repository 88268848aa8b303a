/*
 * Handles a State update by clearing doorbell manager data. On full logout it also launches an IO
 * coroutine that finds this device, walks the system's doorbells and deletes the registrations
 * whose mobileDeviceId matches.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object HikvisionDoorbellManagerFullLogoutListener : Function1<State, Unit> {
    override fun invoke(state: State) {
        // Runs for every state, not only on full logout.
        HikvisionDoorbellManager.cleanup()
        if (state.isFullLogout) {
            // On full logout, remove this device's push registrations from every doorbell of the system
            GlobalScope.launch(Dispatchers.IO) {
                // A null systemId ends the coroutine with nothing deleted.
                val systemId = state.systemId ?: return@launch
                try {
                    MobileDeviceManager.findThisDevice().let { current ->
                        HikvisionDoorbellManager.getDevices(systemId, state.token).forEach { device ->
                            HikvisionDoorbellManager.getPushRegistration(device.id, systemId, state.token)
                                .filter { it.mobileDeviceId == current.id }
                                .forEach { found ->
                                    HikvisionDoorbellManager.deletePushRegistration(device.id, systemId, found.id, state.token)
                                }
                        }
                    }
                } catch (e: Exception) {
                    // A single exception aborts all remaining deletions, and it is only logged.
                    Logger.log(Logger.Level.ERROR, "HikVision", e.message, e)
                }
            }
        }
    }
}
