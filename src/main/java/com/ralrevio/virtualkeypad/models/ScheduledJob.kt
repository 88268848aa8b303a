/*
 * Builds the JSON body for one scheduled job; a null selectedItem or remoteAction leaves its key
 * out, and remoteJson is sent as a string rather than a nested object.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class ScheduledJob : Model() {
    var jobTypeId = 0
    var panelId = 0
    var selectedItem: String? = null
    var remoteAction: String? = null
    var remoteJson: JSONObject? = null

    override fun jsonify(): JSONObject {
        val `object` = JSONObject()
        `object`.put("SelectedItem", selectedItem)
        `object`.put("RemoteAction", remoteAction)
        `object`.put("SchedulerJobTypeId", jobTypeId)
        `object`.put("PanelId", panelId)
        if (remoteJson != null) {
            `object`.put("RemoteJson", remoteJson.toString())
        }
        return `object`
    }
}
