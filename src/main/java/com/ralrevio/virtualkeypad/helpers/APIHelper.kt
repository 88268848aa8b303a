/*
 * Turns a failed APIResponse into error text a user can read, either as one string or as a map
 * from field name to messages. When the response is missing, has status 0 or has no JSON object,
 * it uses the network-error string or the caller's fallback string resource. It also makes random
 * UUID strings and JPEG request bodies.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.APIResponse
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

object APIHelper {
    /**
     * This key holds general, non-field errors in the map built by errorMap.
     */
    var ERROR = "error"
        private set

    /**
     * Checks run in order: a null response, then status 0, then a missing JSON object, then a
     * single message key, then an "errors" structure. The first check that yields text wins.
     */
    fun errorFor(r: APIResponse?, fallbackId: Int): String {
        val fallback = VirtualKeypadApplication.instance.getString(fallbackId)

        // if our response is null can't be sure what happened so just go with the generic error
        if (r == null) return fallback
        // if the status code is 0 treat this as generic network error
        else if (r.statusCode == 0) return VirtualKeypadApplication.instance.getString(
            R.string.error_network_error
        )
        // if we have no object to read then just use the fallback
        else if (r.`object` == null) return fallback

        // Takes the first of these keys that is present, in this order: errorString, error,
        // error_message, message, Message.
        r.`object`?.optString("errorString", null)?.let { return it }
        r.`object`?.optString("error", null)?.let { return it }
        r.`object`?.optString("error_message", null)?.let { return it }
        r.`object`?.optString("message", null)?.let { return it }
        r.`object`?.optString("Message", null)?.let { return it }

        try {
            val result = StringBuilder()

            // get throws JSONException when "errors" is absent, and the catch below then returns
            // the fallback.
            when (val errors = r.`object`?.get("errors")) {
                is JSONObject -> {
                    val fieldIter = errors.keys()

                    while (fieldIter.hasNext()) {
                        val field = fieldIter.next()

                        when (val items = errors.get(field)) {
                            is JSONArray -> {
                                for (i in 0 until (items.length())) {
                                    val item = items.getString(i)

                                    // For example, {"errors":{"email":["is taken","is invalid"]}}
                                    // gives "email: is taken\nemail: is invalid\n".
                                    result.append("$field: $item").append("\n")
                                }
                            }
                            else -> result.append(items.toString())
                        }
                    }
                }
                is JSONArray -> {
                    for (i in 0 until (errors.length())) {
                        val error = errors.getJSONObject(i)

                        result.append(error.getString("message")).append("\n")
                    }
                }
            }

            // The trailing newline after the last entry is kept.
            return result.toString()
        } catch (ex: JSONException) {
            return fallback
        }
    }

    /**
     * Works like errorFor, but gives a map instead. The key is checked in order: "error", then
     * "error_message", then "errors". A general message goes under ERROR, while "errors" is split
     * per field by mappify. If none of these keys is present, the map is empty.
     */
    fun errorMap(r: APIResponse?, fallbackId: Int): Map<String, List<String>> {
        val result: MutableMap<String, List<String>> = HashMap()

        if (r == null) {
            val errors: MutableList<String> = ArrayList()
            errors.add(VirtualKeypadApplication.instance.getString(fallbackId))
            result[ERROR] = errors
            return result
        } else if (r.statusCode == 0) {
            val errors: MutableList<String> = ArrayList()
            errors.add(VirtualKeypadApplication.instance.getString(R.string.error_network_error))
            result[ERROR] = errors
            return result
        } else if (r.`object` == null) {
            val errors: MutableList<String> = ArrayList()
            errors.add(VirtualKeypadApplication.instance.getString(fallbackId))
            result[ERROR] = errors
            return result
        }

        // If reading the value as a string fails, the fallback text is stored under ERROR instead.
        if (r.`object`?.has("error") == true) {
            val errors: MutableList<String> = ArrayList()
            try {
                errors.add(r.`object`!!.getString("error"))
                result[ERROR] = errors
            } catch (ex: JSONException) {
                errors.add(VirtualKeypadApplication.instance.getString(fallbackId))
                result[ERROR] = errors
            }
            return result
        } else if (r.`object`?.has("error_message") == true) {
            val errors: MutableList<String> = ArrayList()
            try {
                errors.add(r.`object`!!.getString("error_message"))
                result[ERROR] = errors
            } catch (ex: JSONException) {
                errors.add(VirtualKeypadApplication.instance.getString(fallbackId))
                result[ERROR] = errors
            }
            return result
        } else if (r.`object`?.has("errors") == true) return mappify(r)
        // A response whose object has none of the known keys returns an empty map.
        return result
    }

    /**
     * Handles only the object form of "errors". If "errors" is an array, getJSONObject throws and
     * an empty map is returned. For example, {"errors":{"name":["blank"],"age":5}} becomes
     * {name=[blank], age=[5]}.
     */
    private fun mappify(response: APIResponse): Map<String, List<String>> {
        return try {
            val `object` = response.`object`!!.getJSONObject("errors")
            val result: MutableMap<String, List<String>> = HashMap()
            val keys = `object`.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                when (val errors = `object`[key]) {
                    is JSONArray -> {
                        val list: MutableList<String> = ArrayList(errors.length())
                        for (i in 0 until (errors.length())) list.add(errors.getString(i))
                        result[key] = list
                    }
                    else -> {
                        // A value that is not an array becomes a one-item list holding its string
                        // form.
                        result[key] = listOf(errors.toString())
                    }
                }
            }
            result
        } catch (ex: JSONException) {
            HashMap()
        }
    }

    fun makeUUID(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Wraps the raw bytes as a request body with media type image/jpeg.
     */
    fun makeApiImage(content: ByteArray): RequestBody {
        return RequestBody.create(MediaType.parse("image/jpeg"), content)
    }
}
