/*
 * Holds an authority level's name and id, read from and written to JSON under the same keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class CentralStationIntegrationAuthority : Model {
    var name: String? = null
    var id: String? = null

    internal constructor()
    internal constructor(old: CentralStationIntegrationAuthority) {
        name = old.name
        id = old.id
    }

    internal constructor(o: JSONObject) {
        extract(o)
    }

    override fun extract(o: JSONObject) {
        super.extract(o)
        // optString turns missing keys into empty strings, so both fields are non-null after
        // extract.
        name = o.optString("name")
        id = o.optString("id")
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("name", name)
        o.put("id", id)
        return o
    }
}
