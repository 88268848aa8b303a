/*
 * Reads a favorite with its icon and actions from JSON, writes name, icon and actions back, and
 * finds an action by node number.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Favorite : Model() {
    var id: Int = 0
    var number: Int = 0
    var name: String = ""
    var appIcon: String = "FAVORITE"
    var actions: Array<Action> = arrayOf()

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        number = `object`.getInt("number")
        name = `object`.getString("name")
        appIcon = `object`.getString("app_icon")
        // An empty app_icon falls back to FAVORITE, matching the field's default.
        if (appIcon == "") appIcon = "FAVORITE"
        val actionsArray = `object`.getJSONArray("actions")
        actions = Array(actionsArray.length()) { i -> Action.from(actionsArray.getJSONObject(i)) }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val obj = super.jsonify()
        obj.put("name", name)
        obj.put("app_icon", appIcon)
        var actionsArray = JSONArray()
        for (a in actions) {
            actionsArray.put(a.jsonify())
        }
        // Actions go under actions_attributes, not the actions key that extract reads, and id and
        // number are not written.
        obj.put("actions_attributes", actionsArray)
        return obj
    }

    fun findAction(nodeNumber: Int): Action? {
        // Returns the first action with that nodeNumber, or null when none matches.
        return actions.find { it.nodeNumber == nodeNumber }
    }
}
