/*
 * Reads a panel's on-demand account data from JSON with capitalised keys. Nested charge,
 * pay-server and event models are built from their sub-objects.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class PanelDemandInfo : Model {
    var id = 0
    var balance = 0
    var canPod = false
    var purchases : List<OnDemandPurchase>? = null
    var dealerCharge = DealerCharge()
    var events: MutableList<ScheduledEvent> = ArrayList()
    var payServerResponse = PayServerResponse()

    constructor()

    override fun extract(`object`: JSONObject) {
        // Id is required; Balance and CanPOD default to 0 and false when missing.
        id = `object`.getInt("Id")
        balance = `object`.optInt("Balance")
        canPod = `object`.optBoolean("CanPOD")

        // When a section is absent, the field keeps its current value, which is the default object
        // from construction.
        if(`object`.has("DealerCharges")) {
            dealerCharge = DealerCharge(`object`.getJSONObject("DealerCharges"))
        }

        if(`object`.has("PaySrvResponse")) {
            payServerResponse = PayServerResponse(`object`.getJSONObject("PaySrvResponse"))
        }

        if(`object`.has("Events")) {
            // A new list replaces the old one, so events from an earlier extract are dropped.
            events = ArrayList()
            val arr = `object`.getJSONArray("Events")
            for (i in 0 until arr.length()) {
                events.add(ScheduledEvent(arr.getJSONObject(i)))
            }
        }
    }
}
