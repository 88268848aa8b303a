/*
 * Maps an area's number, name, auto_arm, auto_disrm and bad_zn fields to and from JSON, with the
 * two flags going through parseBool and formatBool.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class Area : V1Model() {

    var number: Int = 0
    var name: String = ""
    var autoArm: Boolean = false
    var autoDisrm: Boolean = false
    var badZn: String = ""
    /**
     * Copied from the flags at the end of extract, so they keep the loaded values while autoArm
     * and autoDisrm are edited; jsonify writes only the current flags.
     */
    var originalAutoArm: Boolean = false
    var originalAutoDisarm: Boolean = false

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        number = `object`.getInt("number")
        name = `object`.getString("name")
        autoArm = parseBool(`object`.get("auto_arm"))
        autoDisrm = parseBool(`object`.get("auto_disrm"))
        badZn = `object`.getString("bad_zn")

        originalAutoArm = autoArm
        originalAutoDisarm = autoDisrm
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        `object`.put("number", number)
        `object`.put("name", name)
        `object`.put("auto_arm", formatBool(autoArm))
        `object`.put("auto_disrm", formatBool(autoDisrm))
        `object`.put("bad_zn", badZn)

        return `object`
    }
}
