/*
 * Fills id, type and description from the Id, GroupType and GroupTypeDesc keys; org.json throws
 * when a key is missing.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class JobGroupType : Model() {
    var id = 0
    var type: String = ""
    var description: String = ""

    override fun extract(json: JSONObject) {
        id = json.getInt("Id")
        type = json.getString("GroupType")
        description = json.getString("GroupTypeDesc")
    }
}
