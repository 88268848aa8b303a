/*
 * Feature settings of a mobile device: a location flag, a snooze expiry and an optional push
 * registration. The second constructor builds them from JSON and jsonify writes them back. That
 * constructor also sets pushSnoozed once, so the flag does not follow the clock afterwards, and
 * the no-argument constructor leaves it false. SnoozeOptions turns a fixed set of snooze lengths
 * into display text.
 */
package com.ralrevio.virtualkeypad.models

import android.content.Context
import com.ralrevio.virtualkeypad.R
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime
import org.joda.time.Instant
import org.json.JSONException
import org.json.JSONObject

class MobileDeviceFeature : Model {
    var id = 0
    var locationEnabled = false
    var snoozeExpiration: DateTime? = null
    var pushRegistration: MobileDevicePushRegistration? = null

    var pushSnoozed = false

    enum class SnoozeOptions(
        private val shortTextId: Int,
        private val verboseTextId: Int,
        val quantifier: Int,
        val secondsMultiplier: Int
    ) {
        THIRTY_MIN(R.string.num_minutes, R.string.snooze_minutes, 30, 60),
        ONE_HOUR(R.string.one_hour_with_numeral, R.string.snooze_one_hour, 1, 3600),
        TWO_HOURS(R.string.num_hours, R.string.snooze_hours, 2, 3600),
        FOUR_HOURS(R.string.num_hours, R.string.snooze_hours, 4, 3600),
        TWELVE_HOURS(R.string.num_hours, R.string.snooze_hours, 12, 3600),
        TWENTY_FOUR_HOURS(R.string.num_hours, R.string.snooze_hours, 24, 3600);
        /**
         * Picks the short or the verbose string resource and replaces its ${duration} placeholder
         * with quantifier, so FOUR_HOURS gets 4 in its text. A null context gives an empty string.
         */
        fun formatSnoozeOption(c: Context?, verbose: Boolean = false): String {
            val src = if (verbose) {
                c?.getString(verboseTextId)
            } else {
                c?.getString(shortTextId)
            }
            val vars: MutableMap<String, String> = HashMap()
            vars["duration"] = quantifier.toString()

            return StrSubstitutor(vars).replace(src ?: "")
        }
    }

    constructor()
    @Throws(JSONException::class)
    constructor(`object`: JSONObject) {
        id = `object`.getInt("id")
        locationEnabled = `object`.getBoolean("location_enabled")
        var snoozeTime: DateTime? = null
        try {
            // Any failure here, such as a missing key or an unparsable time, leaves
            // snoozeExpiration null.
            snoozeTime = DateTime(`object`.getString("snooze_expiration_time"))
        } catch (e: Exception) {
            // do nothing
        }
        snoozeExpiration = snoozeTime
        var pushReg: MobileDevicePushRegistration? = null
        if (`object`.has("push_registration")) {
            pushReg = MobileDevicePushRegistration(`object`.getJSONObject("push_registration"))
        }
        pushRegistration = pushReg
        if (snoozeExpiration != null) {
            // Both times are cut to whole seconds before the compare. An expiry of 12:00:00.900
            // checked at 12:00:00.100 compares equal, so pushSnoozed stays false.
            val rightNow = Instant.now().toDateTime().withMillisOfSecond(0)
            val expiration = snoozeExpiration!!.withMillisOfSecond(0)
            pushSnoozed = expiration != null && expiration > rightNow
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        if (id > 0) {
            result.put("id", id)
        }
        result.put("location_enabled", locationEnabled)
        if (snoozeExpiration != null) {
            result.put("snooze_expiration_time", snoozeExpiration.toString())
        }
        if (pushRegistration != null) {
            // Written under push_registration_attributes, while the constructor reads
            // push_registration.
            result.put("push_registration_attributes", pushRegistration!!.jsonify())
        }
        return result
    }
}
