/*
 * Mobile device model filled from a JSON object by extract and written back by jsonify, with an
 * optional nested feature record. extract needs every scalar key and throws JSONException if one
 * is missing. features is set only when its key is present and is reset to null otherwise.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class MobileDevice : Model() {
    var id = 0
    var name = ""
    var uuid = ""
    var ownerId = 0
    var os = ""
    var osVersion = ""
    var manufacturer = ""
    var model = ""
    var features: MobileDeviceFeature? = null
    var isFirebase = true

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        name = `object`.getString("name")
        uuid = `object`.getString("uuid")
        ownerId = `object`.getInt("owner_id")
        os = `object`.getString("os")
        osVersion = `object`.getString("os_version")
        manufacturer = `object`.getString("manufacturer")
        model = `object`.getString("model")

        var feature: MobileDeviceFeature? = null
        if (`object`.has("features")) {
            feature = MobileDeviceFeature(`object`.getJSONObject("features"))
        }

        features = feature
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        // An id or owner_id of zero or below is left out of the output.
        if (id > 0) {
            result.put("id", id)
        }
        result.put("name", name)
        result.put("uuid", uuid)
        if (ownerId > 0) {
            result.put("owner_id", ownerId)
        }
        result.put("os", os)
        result.put("os_version", osVersion)
        result.put("manufacturer", manufacturer)
        result.put("model", model)

        if (features != null) {
            // Features go out under features_attributes, not under the features key that extract
            // reads.
            result.put("features_attributes", features!!.jsonify())
        }

        // extract never sets isFirebase, so it keeps its current value, true by default.
        result.put("firebase", isFirebase)

        return result
    }
}
