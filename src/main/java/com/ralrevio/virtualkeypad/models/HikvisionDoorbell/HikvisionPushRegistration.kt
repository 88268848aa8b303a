/*
 * Converts a doorbell push-notification registration between JSON and fields. extract reads most
 * keys with getInt and getString, which throw when a key is missing, and jsonify writes them back
 * under the same keys. The push category is an enum whose value string is the JSON form, each
 * entry paired with a string resource id.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class HikvisionPushRegistration : Model() {
    var id: Int?= null
    var mobileDeviceId: Int?=null
    var token: String = ""
    var appId: String = ""
    var provider: String = ""
    var platform: String = ""
    var pushCategory: PushCategory = PushCategory.ALL

    enum class PushCategory(val resId: Int, val value: String) {
        ALL(R.string.all, "all"),
        MOTION(R.string.motion, "motion"),
        RING(R.string.ring, "ring"),
        NONE(R.string.none, "none"),
    }

    override fun extract(o: JSONObject) {
        super.extract(o)
        this.id = o.getInt("id")
        this.token = o.getString("push_token")
        this.appId = o.getString("app_id")
        this.provider = o.getString("provider")
        this.platform = o.getString("platform")
        try {
            // first throws when no entry's value matches the text, and getString throws when the
            // key is missing; the catch turns either case into NONE.
            this.pushCategory = PushCategory.values().first { it.value == o.getString("push_categories")  }
        }catch(e : Exception){
            this.pushCategory = PushCategory.NONE
        }
        this.mobileDeviceId = parseInt(o, "mobile_device_id")
    }

    override fun jsonify(): JSONObject {
        val obj = super.jsonify()

        // An id is written only once one exists, so an unsaved registration sends no id key.
        id?.let { obj.put("id", it) }
        obj.put("push_token", token)
        obj.put("app_id", appId)
        obj.put("provider", provider)
        obj.put("platform", platform)
        obj.put("push_categories", pushCategory.value) // Values -> all, motion, ring, or none
        // A null mobileDeviceId leaves the key out, since org.json's put with a null value removes
        // the mapping.
        obj.put("mobile_device_id", mobileDeviceId)
        return obj
    }

}
