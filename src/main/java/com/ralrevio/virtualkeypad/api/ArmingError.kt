/*
 * Turns a failed arming response into one of three failure kinds by reading the numeric error_code
 * from the response JSON. For faulted zones it also collects the zones listed under bad_zones.
 * Unknown codes, a missing code, a null response and JSON errors all fall back to NO_CONNECT.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Zone
import org.json.JSONException

class ArmingError : APIError {
    /**
     * code is the server error_code each failure matches, and messageId is the string resource
     * shown for it.
     */
    enum class Failure(val code: Int?, val messageId: Int) {
        NO_CONNECT(7, R.string.unable_to_connect_message),
        INVALID_CODE(9, R.string.invalid_usercode),
        FAULTED_ZONES(104, R.string.faulted_zones),
    }

    /**
     * Defaults to NO_CONNECT; the response-based constructors overwrite it through findFailure.
     */
    var armingFailure = Failure.NO_CONNECT
    var badZones: MutableList<Zone>? = null

    constructor(r: APIResponse?) : super(r) {
        findFailure(r)
    }

    constructor(r: APIResponse?, e: Exception) : super(r) {
        findFailure(r)
        exception = e
    }

    /**
     * Builds the error straight from a known failure with no response, so badZones stays null.
     */
    constructor(failure: Failure) : super(failure.messageId) {
        this.armingFailure = failure
    }

    private fun findFailure(r: APIResponse?) {
        try {
            // getInt throws JSONException when error_code is absent or not an int, and the catch
            // maps that to NO_CONNECT. A null response gives null, which matches no code and falls
            // to the else branch.
            val code = r?.`object`?.getInt("error_code");
            armingFailure = when(code) {
                Failure.NO_CONNECT.code -> {
                    Logger.log(Logger.Level.ANALYTICS, "Troubleshooting", "Connection Timeout");
                    Failure.NO_CONNECT
                }
                Failure.INVALID_CODE.code -> { Failure.INVALID_CODE }
                Failure.FAULTED_ZONES.code -> {
                    findFaultedZones(r)
                    Failure.FAULTED_ZONES
                }
                else -> { Failure.NO_CONNECT }
            }
        } catch (e: JSONException) {
            armingFailure = Failure.NO_CONNECT
        }
    }

    private fun findFaultedZones(r: APIResponse?) {
        // badZones stays null when the key is absent. When it is present it becomes a list, empty
        // for an empty array, and null entries are skipped: [zoneA, null, zoneB] yields two zones.
        if(r?.`object`?.has("bad_zones") == true) {
            val badZonesJSON = r.`object`?.getJSONArray("bad_zones")
            badZones = mutableListOf<Zone>()
            for (i in 0 until (badZonesJSON?.length() ?: 0)) {
                if (!badZonesJSON?.isNull(i)!!) {
                    badZones!!.add(Zone(badZonesJSON?.getJSONObject(i)!!))
                }
            }
        }
    }
}
