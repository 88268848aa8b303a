/*
 * Adds panel, id, credential, operation and remote-parameter data to the base user code, reading
 * and writing it through JSON. extract lets the base class parse first, then reads panel fields,
 * the active flag and dates, silently ignoring date parse failures. jsonify adds the operation,
 * number, numbered profile keys, active flag and a joined remote_params string.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.XRUserCode
import org.joda.time.DateTime
import org.json.JSONObject
import java.text.SimpleDateFormat

class SiteUserCode() : XRUserCode() {

    /**
     * Starts as a badge credential; the credential override returns this same object.
     */
    var pCredential: SiteCredential = SiteCredential().apply { type = Credential.Type.badge }
    override val credential: Credential
        get() = pCredential

    var id: Int? = null
    var panelId: Int? = null
    var remoteParams: MutableMap<String, Any> = mutableMapOf()
    var operation: OPERATIONS = OPERATIONS.NONE

    /**
     * Copies any user code by round-tripping it through its JSON form.
     */
    constructor(u: XRUserCode) : this() {
        extract(u.jsonify())
    }

    // copy constructor
    constructor(u: SiteUserCode) : this() {
        id = u.id
        panelId = u.panelId
        // The credential object is shared with u, not duplicated.
        pCredential = u.pCredential
        // Calls the base extract so the date fields can be copied directly below instead of being
        // parsed again.
        super.extract(u.jsonify())
        active = u.active
        startDate = u.startDate
        tempDate = u.tempDate
        expiration = u.expiration
    }

    constructor(o: JSONObject) : this() {
        this.extract(o)
    }

    override fun extract(`object`: JSONObject) {
        with(`object`) {
            super.extract(`object`)
            // optInt yields 0, not null, when the key is missing.
            panelId = optInt("panel_id")
            id = optInt("id")
            active = optString("active") == "Y"

            try {
                if (optString("start_date", "").isNotBlank())
                    // Keeps only the text before the last '.'; if there is no '.', the cut throws,
                    // the catch swallows it, and startDate is left unchanged.
                    startDate = DateTime(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(getString("start_date").subSequence(0, getString("start_date").lastIndexOf(".")).toString()))
            } catch (e: Exception) {}

            try {
                if (tempDate.isNotBlank())
                    // Parsed from tempDate as it stands after the base extract.
                    expiration = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tempDate)
            } catch (e: Exception) {}
        }
    }

    override fun jsonify(): JSONObject {
        val job = super.jsonify()
        job.put("operation", operation.jsonify())

        job.put("panel_id", panelId)

        // A null or blank number is sent as JSON null.
        if (number != null && !number!!.isBlank())
            job.put("number", number)
        else
            job.put("number", JSONObject.NULL)

        for (i in 0..(profiles.size - 1)) {
            var dmpProfile: String = try {
                profiles[i]
            } catch (e: IndexOutOfBoundsException) {
                ""
            }
            // Profiles become "profile1", "profile2" and so on, one for each list entry.
            job.put("profile" + (i + 1), dmpProfile)
        }

        // A null active value is sent as "N".
        job.put("active", if (active == true) "Y" else "N")

        if (!remoteParams.isEmpty()) {
            // Joined as key=value pairs with '&', so {a=1, b=2} becomes "a=1&b=2"; the key is left
            // out entirely when the map is empty.
            job.put("remote_params", remoteParams.keys.joinToString("&", transform = { it + "=" + remoteParams[it] }))
        }

        return job
    }

    override fun oldTemporary(): Boolean {
        // A null isTempCode counts as false.
        return this.isTempCode == true
    }
}
