/*
 * Holds the id and node number shared by device actions, and through from builds the matching
 * action subclass from a JSON object and fills it.
 */
package com.ralrevio.virtualkeypad.models

import kotlin.text.Regex

import org.json.JSONException
import org.json.JSONObject

open class Action : Model() {

    var id: Int? = null
    var nodeNumber: Int = 0

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        nodeNumber = `object`.getInt("node_number")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        // A null id is left out of the output rather than written.
        if (id != null) {
            `object`.put("id", id!!)
        }

        `object`.put("node_number", nodeNumber)

        return `object`
    }

    companion object {

        @Throws(JSONException::class)
        fun from(`object`: JSONObject): Action {
            // First match wins: level, then mode, then a status of exactly SECURED or UNSECURED.
            // So {"status":"OPEN"} yields BarrierOperatorAction, and with none of the three keys
            // getString throws JSONException.
            val action: Action = when {
                `object`.has("level") -> LeveledDeviceAction()
                `object`.has("mode") -> ThermostatAction()
                Regex("(SECURED|UNSECURED)").matches(`object`.getString("status")) -> LockAction()
                else -> BarrierOperatorAction()
            }

            action.extract(`object`)

            return action
        }
    }
}
