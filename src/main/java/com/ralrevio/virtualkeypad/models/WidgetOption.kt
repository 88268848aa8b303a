/*
 * Holds one widget slot's number, type, name and icon, converts them to and from JSON, clears them
 * with reset, and turns the icon into display text.
 */
package com.ralrevio.virtualkeypad.models

import android.content.Context
import android.view.View

import com.ralrevio.virtualkeypad.helpers.ViewHelper

import org.json.JSONObject

class WidgetOption : Model() {

    enum class TYPE {
        FAVORITE,
        ARMING,
        INSTANT_ARMING,
        UNSET,
    }

    lateinit var layout: View
    var number = ""
    var type = TYPE.UNSET
    var icon = ""
    var name = ""

    override fun jsonify(): JSONObject {
        val json = JSONObject()
        json.put("number", number)
        json.put("type", type)
        json.put("name", name)
        json.put("icon", icon)
        return json
    }

    override fun extract(json: JSONObject) {
        this.number = json.optString("number")
        // A missing type, or one that matches no enum name, throws, while the other keys fall back
        // to empty strings.
        this.type = TYPE.valueOf(json.getString("type"))
        this.name = json.optString("name")
        this.icon = json.optString("icon")
    }

    fun reset() {
        this.number = ""
        this.name = ""
        this.icon = ""
        this.type = TYPE.UNSET
    }

    fun getIconValue(context: Context): String {
        return if (type == TYPE.FAVORITE) {
            context.getString(ViewHelper.getFavoriteIcon(icon))
        } else {
            // Non-favorite icons name a string resource in the app package; an unknown name gives
            // 0, and getString then throws.
            val iconResource = context.resources.getIdentifier(icon, "string", context.packageName)
            context.getString(iconResource)
        }
    }
}
