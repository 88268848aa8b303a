/*
 * One user's rights on one panel, parsed from and written back to JSON, with doDestroy switching
 * jsonify to a removal request.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.models.siteModels.OPERATIONS

import org.json.JSONObject

class UserPermission() : Model() {
    var doDestroy: Boolean = false
    var id = 0
    var panelId = 0
    var reportsEnabled = false
    var multiPanelUserCodesEnabled = false
    var multiPanelSchedulesEnabled = false
    var viewStoredUserCodes = false
    var remotePanicEmergencyEnabled = false
    var remotePanicFireEnabled = false
    var remotePanicPoliceEnabled = false
    var operation: OPERATIONS? = OPERATIONS.NONE

    constructor(o: JSONObject) : this() {
        extract(o)
    }

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // id, panel_id and the four flags read through get are required, because getInt and get
        // throw JSONException on a missing key; the three panic flags use the keyed parseBool
        // overload.
        id = `object`.getInt("id")
        panelId = `object`.getInt("panel_id")
        reportsEnabled = parseBool(`object`.get("reports_enabled"))
        multiPanelUserCodesEnabled = parseBool(`object`.get("multi_panel_user_codes_enabled"))
        multiPanelSchedulesEnabled = parseBool(`object`.get("multi_panel_schedules_enabled"))
        viewStoredUserCodes = parseBool(`object`.get("view_stored_user_codes"))

        remotePanicEmergencyEnabled = parseBool(`object`, "remote_panic_emergency_enabled")
        remotePanicFireEnabled = parseBool(`object`, "remote_panic_fire_enabled")
        remotePanicPoliceEnabled = parseBool(`object`, "remote_panic_police_enabled")
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()

        if (id > 0) o.put("id", id)
        // With doDestroy set, only id, _destroy and operation are written, so panel and flag
        // values are dropped.
        if (doDestroy) {
            o.put("_destroy", true)
        } else {
            o.put("panel_id", panelId)
            // The first three flags go through formatBool while the rest are written as plain
            // booleans.
            o.put("reports_enabled", formatBool(reportsEnabled))
            o.put("multi_panel_user_codes_enabled", formatBool(multiPanelUserCodesEnabled))
            o.put("multi_panel_schedules_enabled", formatBool(multiPanelSchedulesEnabled))
            o.put("view_stored_user_codes", viewStoredUserCodes)

            o.put("remote_panic_emergency_enabled", remotePanicEmergencyEnabled)
            o.put("remote_panic_fire_enabled", remotePanicFireEnabled)
            o.put("remote_panic_police_enabled", remotePanicPoliceEnabled)
        }

        // operation starts as NONE, so it is written unless set to null.
        if (operation != null) {
            o.put("operation", operation!!.jsonify())
        }

        return o
    }
}
