/*
 * Converts a control system's onboarding progress between this object and server JSON. extract
 * reads an optional id and a spaced lower-case state, and jsonify writes them back nested under
 * control_system_onboarding.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject
import java.util.Locale

class OnboardingAttributes : Model {
    enum class State {
        NOT_STARTED, PANEL_ONLINE, KEYPAD_COMPLETE, SENSORS_COMPLETE, USER_CODE_COMPLETE, COMPLETE
    }

    internal var id: Int? = null
    var state: State? = State.NOT_STARTED

    constructor()

    constructor(`object`: JSONObject) {
        extract(`object`)
    }

    override fun jsonify(): JSONObject {
        val modelObject = JSONObject()
        if (id != null) modelObject.put("id", id)
        // The server expects the state in lower case with spaces, e.g. "not started"
        state?.apply { modelObject.put("state", name.toLowerCase().replace("_", " ")) }
        return JSONObject().put("control_system_onboarding", modelObject)
    }

    override fun extract(`object`: JSONObject) {
        if (`object`.has("id")) id = `object`.getInt("id")
        // Reverses the jsonify format, so "user code complete" becomes USER_CODE_COMPLETE. An
        // unknown name throws IllegalArgumentException, and a missing state throws JSONException.
        state = State.valueOf(`object`.getString("state").toUpperCase(Locale.ROOT).replace(" ", "_"))
    }
}
