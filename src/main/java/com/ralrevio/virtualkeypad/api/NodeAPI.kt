/*
 * Fetches and manages the node list of the currently selected panel through VKAPI helpers. Node
 * reads use the panel's legacy id on version-1 paths. The Z-Wave optimize begin and end calls use
 * the system id on version-2 paths. Every method asserts that a current system exists.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class NodeAPI: VKAPI() {

    companion object {
        suspend fun get(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/1/panels/${system.panel.legacyId}/nodes"
            // A normal read sends safe=true, while refresh sends safe=false on the same path.
            val params: MutableMap<String, Any> = mutableMapOf("safe" to true)
            return get(path, params)
        }

        suspend fun refresh(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/1/panels/${system.panel.legacyId}/nodes"
            val params: MutableMap<String, Any> = mutableMapOf("safe" to false)
            return get(path, params)
        }

        suspend fun beginOptimize(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/v2/panels/${system.id}/zwave_optimize/begin"
            return post(path)
        }

        suspend fun endOptimize(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/v2/panels/${system.id}/zwave_optimize/end"
            return post(path)
        }

    }
    
}
