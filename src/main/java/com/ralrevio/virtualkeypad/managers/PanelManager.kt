/*
 * Starts panel jobs through PanelAPI and suspends until JobStatusManager finishes waiting on them.
 * Disconnects go through a shared Polyssory keyed by system id, whose block starts the disconnect
 * job and waits on it.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.PanelAPI
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.ControlSystem

object PanelManager {
    suspend fun refresh() {
        val job = PanelAPI.refresh()
        JobStatusManager.waitOnJob(job)
    }

    val disconnectPromise = Polyssory<Int, Unit> {
        val deferred = PanelAPI.disconnect2(it)
        JobStatusManager.waitOnJob(deferred)
    }

    /**
     * Java callers can omit the argument, which then defaults to the current system.
     */
    @JvmOverloads
    suspend fun disconnect2(system: ControlSystem? = ControlSystemsManager.currentSystem) {
        if (system == null) {
            throw LocalError(R.string.no_panel_selected)
        }

        // When logged out, it returns without contacting the panel, but a null system still throws
        // first.
        if (!LoginManager.loggedIn) {
            return
        }

        disconnectPromise.get(system.id)
        disconnectPromise.clear()
    }
}
