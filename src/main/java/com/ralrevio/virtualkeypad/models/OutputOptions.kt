/*
 * Holds output option values in optionMap under camelCase keys. extract fills the map from
 * snake_case JSON keys, and toJSONObject maps the same keys back. Six options are required, while
 * arm, burglary, hm_per_out, all_aw_out and sleep_out are copied only when present, so a round
 * trip keeps the same set of keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class OutputOptions : Model() {

    override fun extract(json: JSONObject) {
        super.extract(json)

        // The six required options use getString, so a missing one throws JSONException and stops
        // the parse.
        optionMap["disarmOut"] = json.getString("disarm_out")
        optionMap["exitDly"] = json.getString("exit_dly")
        optionMap["endExit"] = json.getString("end_exit")
        optionMap["entDly"] = json.getString("ent_dly")
        optionMap["fire"] = json.getString("fire")
        optionMap["panicOut"] = json.getString("panic_out")
        // Optional keys that are absent from the JSON are left out of the map rather than stored
        // as empty strings.
        if (json.has("arm")) {
            optionMap["arm"] = json.getString("arm")
        }
        if (json.has("burglary")) {
            optionMap["burglary"] = json.getString("burglary")
        }
        if (json.has("hm_per_out")) {
            optionMap["hmPerOut"] = json.getString("hm_per_out")
        }
        if (json.has("all_aw_out")) {
            optionMap["allAwOut"] = json.getString("all_aw_out")
        }
        if (json.has("sleep_out")) {
            optionMap["sleepOut"] = json.getString("sleep_out")
        }
    }

    /**
     * Values are kept as the strings received, under the camelCase keys that both methods use.
     */
    val optionMap: HashMap<String, String> = HashMap()

    fun toJSONObject(): JSONObject {
        val result = JSONObject()
        try {
            // getValue throws NoSuchElementException when a required key is absent. The
            // JSONException catch below does not handle that, so the map must already hold all six
            // required keys.
            result.put("disarm_out", optionMap.getValue("disarmOut"))
            result.put("exit_dly", optionMap.getValue("exitDly"))
            result.put("end_exit", optionMap.getValue("endExit"))
            result.put("ent_dly", optionMap.getValue("entDly"))
            result.put("fire", optionMap.getValue("fire"))
            result.put("panic_out", optionMap.getValue("panicOut"))
            if (optionMap.containsKey("arm")) {
                result.put("arm", optionMap.getValue("arm"))
            }
            if (optionMap.containsKey("burglary")) {
                result.put("burglary", optionMap.getValue("burglary"))
            }
            if (optionMap.containsKey("hmPerOut")) {
                result.put("hm_per_out", optionMap.getValue("hmPerOut"))
            }
            if (optionMap.containsKey("allAwOut")) {
                result.put("all_aw_out", optionMap.getValue("allAwOut"))
            }
            if (optionMap.containsKey("sleepOut")) {
                result.put("sleep_out", optionMap.getValue("sleepOut"))
            }
        } catch (e: JSONException) {
        }
        return result
    }
}
