/*
 * Holds one API call's request details, reply and timing, and formats them for logs and text
 * output. APIRequest fills body, object or array, statusCode and endTime. log joins describeStart
 * and describeEnd under the tag "API-<uuid>", passing query parameters and bodies through
 * PrivacyHelper.redact. text prints the full URL and params as stored and redacts the body.
 */
package com.ralrevio.virtualkeypad.api

import android.net.Uri
import com.ralrevio.virtualkeypad.helpers.PrivacyHelper
import com.ralrevio.virtualkeypad.logging.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class APIResponse {
    companion object {
        /**
         * Shared by all instances; it prints only the time of day, e.g. 14:03:07.512.
         */
        private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    }

    // Request
    var uuid: UUID
    var method: String? = null
    var url: String? = null
    var params: String? = null

    // Response
    var statusCode = 0
    var headers: Map<String, String>? = null
    var `object`: JSONObject? = null
    var array: JSONArray? = null
    var body: String? = null
    var startTime: Date? = null
    var endTime: Date? = null
    /**
     * Empty by default, so describeEnd's data branch is reached only when bytes are set and no
     * object, array or body is present.
     */
    var data: ByteArray = ByteArray(0)

    constructor() {
        uuid = UUID.randomUUID()
    }

    /**
     * Lets a caller reuse a known id, so several log lines share one "API-<uuid>" tag.
     */
    constructor(id: UUID) {
        uuid = id
    }

    // Status
    val isSuccess: Boolean
        get() = 1 <= statusCode && 399 >= statusCode

    // region Methods

    fun logStart() {
        Logger.log(Logger.Level.VERBOSE, "API-${uuid}",  describeStart())
    }

    fun log() {
        Logger.log(Logger.Level.VERBOSE, "API-${uuid}",  describeStart() + "\n" + describeEnd())
    }

    /**
     * For a url ending "/appliance_statuses/5" the last segment "5" is all digits, so the one
     * before it is used: "POST appliance_statuses", with " 200" appended once endTime is set.
     */
    fun description(): String {
        val str = url!!
        var parts = str.split(Regex("/"))
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        var lastPart = parts[parts.size - 1]
        // Trailing empty segments were already dropped, so a trailing slash does not make this
        // match an empty segment.
        val isCaseId = lastPart.matches(Regex("[0-9]*"))
        // Matches only lowercase hexadecimal UUIDs in the 8-4-4-4-12 layout.
        val isUuid = lastPart.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-["
                    + "0-9a-f]{4}-[0-9a-f]{12}"))
        if (isCaseId || isUuid) {
            lastPart = parts[parts.size - 2]
        }
        return if (endTime == null) {
            "$method $lastPart"
        } else {
            "$method $lastPart $statusCode"
        }
    }

    fun describeStart(): String {
        val str = StringBuilder()

        // The URL line leaves out port and query; query parameters are listed separately after
        // redaction.
        val uri = Uri.parse(this.url)

        str.append("Method: $method").append("\n")
        str.append("URL: ${uri.scheme}://${uri.host}${uri.path}")
            .append("\n")
        // Any exception while reading the query, such as from a non-hierarchical URI, is swallowed
        // and the URL Params line is left out.
        try {
            val params = mutableMapOf<String, String?>()
            for (key in uri.queryParameterNames)
                params[key] = uri.getQueryParameter(key)
            str.append("URL Params: " + PrivacyHelper.redact(params).toMutableMap().toString()).append("\n")
        } catch (e: Exception) {
        }

        // Params
        if (this.params != null && this.params!!.isNotEmpty()) {
            str.append("Params: " + this.params).append("\n")
        }

        // Start Time

        str.append("Start Time: " + sdf.format(startTime))

        return str.toString()
    }

    fun describeEnd(): String {
        val str = StringBuilder()

        // End Time
        str.append("End Time: " + sdf.format(endTime)).append("\n")

        // Status Code
        str.append("Status Code: $statusCode").append("\n")

        // Headers
        if (headers != null && headers!!.isNotEmpty()) {
            // Entries print as "key:value" joined by ", ".
            val headers =
                "Headers: " + if (headers == null) null else headers!!.map { e -> e.key + ":" + e.value }.joinToString()
            str.append(headers).append("\n")
        }

        // Body
        when {
            // The body is chosen in this order: object, array, text, raw data. Since APIRequest
            // keeps body set alongside any parsed JSON, the redacted JSON form wins when both
            // exist.
            this.`object` != null -> { // Object
                val body = "Body: ${PrivacyHelper.redact(this.`object`!!)}"
                str.append(body).append("\n")
            }
            this.array != null -> { // Array
                val body = "Body: ${PrivacyHelper.redact(this.array!!)}"
                str.append(body).append("\n")
            }
            body != null -> { // String
                val body = "Body: ${PrivacyHelper.redact(body)}"
                str.append(body).append("\n")
            }
            data.isNotEmpty() -> {
                // Only the byte count is printed, with no trailing newline.
                str.append("Body: Data ${data.size}b")
            }
        }

        return str.toString()
    }

    /**
     * Unlike log, this always prints Params and Headers, showing "null" when they are unset, and
     * prints End Time only when it is set.
     */
    fun text(): String {
        var str = ""

        str += "Method: $method" + "\n" // Method
        str += "URL: $url" + "\n" // URL
        str += "Params: $params" + "\n" // Params

        // Start Time
        str += "Start Time: ${sdf.format(startTime)}" + "\n"
        // End Time
        if (endTime != null) {
            str += "End Time: ${sdf.format(endTime)}" + "\n"
        }
        // Status Code
        str += "Status Code: $statusCode" + "\n"
        // Headers
        str += "Headers: " + (if (headers == null) null else headers!!.map { e ->
            e.key + ":" + e.value
        }.joinToString()) + "\n"
        // Body
        if (`object` != null) { // Object
            // The body goes straight after the Headers line with no "Body:" label.
            str += PrivacyHelper.redact(`object`!!)
        } else if (array != null) { // Array
            str += PrivacyHelper.redact(array!!)
        } else { // String
            str += PrivacyHelper.redact(body)
        }

        return str
    }

    // endregion Methods
}
