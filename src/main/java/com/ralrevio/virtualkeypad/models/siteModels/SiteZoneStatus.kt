/*
 * Extends the base zone status with a panel id and a door state read from the "status" string.
 * Each DoorState holds the text, icon and color resource ids used to show it, and UNKNOWN is the
 * fallback and the only state marked not to show.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.models.ZoneStatus
import org.json.JSONObject

class SiteZoneStatus : ZoneStatus() {
    var panelId: Int = 0
    var doorStatus: DoorState = DoorState.UNKNOWN

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        panelId = `object`.optInt("panel_id")
        // A missing status or an unrecognized code both give UNKNOWN instead of throwing.
        doorStatus = try {
            DoorState.valueOf(`object`.getString("status"))
        } catch (e: Exception) {
            DoorState.UNKNOWN
        }
    }

    // constant names match the status codes sent by the server
    enum class DoorState(val textId: Int, val iconId: Int, val colorId: Int, val doShow: Boolean = true) {
        O(R.string.open, R.string.dmpicon_door, R.color.accent_text),
        N(R.string.closed, R.string.dmpicon_door_closed, R.color.accent_text),
        P(R.string.door_propped, R.string.dmpicon_door, R.color.warning),
        F(R.string.door_forced, R.string.dmpicon_door, R.color.error),
        /**
         * doShow is false only here, so callers can hide zones whose state is unknown.
         */
        UNKNOWN(R.string.unknown, R.string.dmpicon_alert, R.color.gray, false);
    }
}
