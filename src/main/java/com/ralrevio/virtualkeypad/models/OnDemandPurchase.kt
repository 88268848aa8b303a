/*
 * On-demand purchase record whose JSON keys start with capitals. extract needs all seven keys, and
 * jsonify writes the same keys except Balance.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class OnDemandPurchase : Model() {
    var confirmed = false
    var daysAdd = 0
    var description = ""
    var orderId = ""
    var panelOdId = 0
    var rate = 0.0
    var balance = 0
    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        // A missing or wrongly typed key throws JSONException, and the fields already set before
        // it stay changed.
        confirmed = `object`.getBoolean("Confirmed")
        daysAdd = `object`.getInt("DaysAdd")
        description = `object`.getString("Description")
        orderId = `object`.getString("OrderId")
        panelOdId = `object`.getInt("PanelODId")
        rate = `object`.getDouble("Rate")
        balance = `object`.getInt("Balance")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        // Builds a fresh object instead of calling super.jsonify, which in Model also just returns
        // an empty object.
        val result = JSONObject()
        result.put("Confirmed", confirmed)
        result.put("DaysAdd", daysAdd)
        result.put("Description", description)
        result.put("OrderId", orderId)
        result.put("PanelODId", panelOdId)
        result.put("Rate", rate)
        return result
    }
}
