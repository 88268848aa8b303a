/*
 * Fills a client event from JSON. id and data_bigInt are required, site_id is optional, and the
 * numeric category is matched against the Category ids.
 */
package com.ralrevio.virtualkeypad.models

import java.util.NoSuchElementException

import org.json.JSONObject

class ClientEvent : Model() {
    var id: Int = 0
    var dataBigInt: Long = 0
    var siteId: Int? = null
    var category: Category = Category.UNKNOWN

    enum class Category(val id: Int) {
        INVALID_CODE(1),

        UNKNOWN(-1)
    }

    override fun extract(json: JSONObject) {
        super.extract(json)
        id = json.getInt("id")
        dataBigInt = json.getLong("data_bigInt")
        if (json.has("site_id")) {
            siteId = json.optInt("site_id")
        }
        try {
            // A missing category or one with no match throws, and the event falls back to UNKNOWN;
            // for example, 7 maps to UNKNOWN.
            category = Category.values().first { it.id == json.getInt("category") }
        } catch (e: Exception) {
            category = Category.UNKNOWN
        }

    }
}
