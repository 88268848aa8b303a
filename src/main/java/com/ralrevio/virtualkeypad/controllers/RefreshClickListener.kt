/*
 * Handles a refresh tap inside the controller's uiTryTo wrapper: it asks the manager to refresh
 * the thermostat, marks it loading, starts a movement watch that redraws on progress, and keeps
 * the watch promise as the controller's poller until it settles.
 */
package com.ralrevio.virtualkeypad.controllers

import android.view.View
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import org.jdeferred.AlwaysCallback
import org.jdeferred.ProgressCallback

class RefreshClickListener(private val controller: NewThermostatController): View.OnClickListener {
    override fun onClick(view: View?) {
        controller.uiTryTo {
            ThermostatManager.refresh(controller.thermostat)
            controller.thermostat.loading = true
            val promise =
                    ThermostatManager.watchMovement(controller.thermostat)
            promise?.progress(ProgressCallback {
                // Stay in the loading state only while the cached status is still pending
                controller.thermostat.loading = controller.thermostat.loading && controller.thermostat.cacheStatus == "PENDING"
                controller.updateView()
            })
            // Runs whether the watch resolves or rejects.
            promise?.always(AlwaysCallback { _, _, _ ->
                controller.poller = null
            })
            // If watchMovement returns null, no callbacks are registered and poller becomes null.
            controller.poller = promise
        }
    }
}
