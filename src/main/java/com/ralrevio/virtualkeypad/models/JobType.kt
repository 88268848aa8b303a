/*
 * Reads base fields via super.extract, then Id, JobType and JobTypeDesc; org.json throws when a
 * key is missing.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class JobType : Model() {
    var id = 0
    var type: String = ""
    var description: String = ""

    override fun extract(json: JSONObject) {
        super.extract(json)
        id = json.getInt("Id")
        type = json.getString("JobType")
        description = json.getString("JobTypeDesc")
    }
}
