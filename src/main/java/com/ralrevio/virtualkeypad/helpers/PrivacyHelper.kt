/*
 * Masks sensitive values in data. A flattened map is checked against a regex built from key paths.
 * JSON objects and arrays are copied, and each key path is handed to JSONHelper. Plain strings are
 * always replaced outright.
 */
package com.ralrevio.virtualkeypad.helpers

import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
object PrivacyHelper {
    /**
     * Each inner array is a path of field names, outermost first. The map form turns the paths
     * into the regex below, and the JSON forms pass them to JSONHelper.redact one at a time.
     */
    private val redactedTerms = arrayOf(
        // User credentials
        arrayOf("username"),
        arrayOf("userName"),
        arrayOf("password"),

        // User API objects
        arrayOf("user", "authentication_token"),
        arrayOf("user", "email"),
        arrayOf("user", "current_password"),
        arrayOf("user", "password"),
        arrayOf("user", "password_confirmation"),
        arrayOf("user", "phone_number"),
        arrayOf("user", "contact_type"),
        arrayOf("user", "last_name"),
        arrayOf("person", "email_address"),
        arrayOf("person", "phone_number"),
        arrayOf("person", "last_name"),
        arrayOf("person", "visible_login"),

        // Customer API objects
        arrayOf("customer"),
        arrayOf("dealer"),
        arrayOf("user_code", "code"),
        arrayOf("control_system", "panels"),
        arrayOf("control_system", "address_1"),
        arrayOf("control_system", "postal_code"),
        arrayOf("control_system", "address_2"),
        arrayOf("control_system", "state"),
        arrayOf("control_system", "city"),
        arrayOf("panels"),

        // Authentication details
        arrayOf("auth_token"),
        arrayOf("auth_user_code"),
        arrayOf("mobile_device", "features_attributes", "push_registration_attributes", "token"),
        arrayOf("mobile_device", "features", "push_registration", "token"),
        arrayOf("mobile_device", "uuid"),

        // Video device configuration
        arrayOf("video_device", "local_username"),
        arrayOf("video_device", "local_password"),
        arrayOf("video_device", "wifi_ssid"),
        arrayOf("video_device", "mac_address"),
        arrayOf("video_device", "serial_number"),

        // Video device stream configuration
        arrayOf("protocols", "auth_token"),
        arrayOf("stream_url"),
        arrayOf("dynamic_stream_url"),
        arrayOf("playback_sub_url"),
        arrayOf("playback_url"),

        // Video device streams
        arrayOf("protocol"),
        arrayOf("stream_url"),
        arrayOf("sub_stream_url"),

        // Location
        arrayOf("latitude"),
        arrayOf("longitude"),

        // Video capabilities
        arrayOf("mac_address"),
        arrayOf("serial_number"),
        arrayOf("wifi_rssi"),
        arrayOf("wifi_ssid")
    )

    /**
     * Segments are joined by a run of brackets and digits and followed by anything. So
     * ["user","email"] becomes user[\]\[\d]*email.* and matches keys such as user[email] or
     * user[0][email]. A one-element path such as password also matches password_confirmation.
     */
    private val redactedPattern = Pattern.compile(
        redactedTerms.map { keyPath ->
            keyPath.joinToString("[\\]\\[\\d]*") + ".*"
        }.joinToString("|"))

    fun redact(source: Map<String, Any?>): Map<String, Any?> {
        // Shallow copy, so the caller's map is untouched and only top-level keys are tested.
        val redacted = HashMap(source)
        val redactedKeys = mutableListOf<String>()

        // matches() needs the whole key to fit, so a key must start with the first segment of some
        // path.
        redacted.keys.forEach { key ->
            if (redactedPattern.matcher(key).matches()) {
                redactedKeys.add(key)
            }
        }

        // Values are overwritten after the scan, and the keys are kept.
        redactedKeys.forEach { key ->
            redacted[key] = "REDACTED"
        }

        return redacted
    }

    fun redact(source: JSONObject): JSONObject {
        val redacted = JSONHelper.copy(source)

        for (redactedTerm in redactedTerms) {
            JSONHelper.redact(redacted, redactedTerm)
        }

        return redacted
    }

    fun redact(source: JSONArray): JSONArray {
        val redacted = JSONHelper.copy(source)

        for (redactedTerm in redactedTerms) {
            JSONHelper.redact(redacted, redactedTerm)
        }

        return redacted
    }

    /**
     * Returns the same marker for every input, null included.
     */
    fun redact(source: String?): String {
        return "REDACTED"
    }
}
