package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * number stays -1 and loading stays true until set elsewhere; extract() assigns number but never
 * touches loading.
 */
open class ZWaveDevice : Model() {
    /**
     * Gets or sets the cache status reported for this Z-Wave device.
     *
     * @return the cache status
     */
    var cacheStatus: String = ""

    /**
     * Gets or sets whether this Z-Wave device is still loading.
     *
     * @return true if the device is loading
     */
    var loading = true

    /**
     * Gets or sets the time this Z-Wave was queried.
     *
     * @return the time this Z-Wave was queried
     */
    var lastStatusAt: DateTime? = null

    /**
     * Gets or sets whether this Z-Wave device is metered and reports its power consumption.
     *
     * @return true if the Z-Wave device is metered
     */
    var metered = false

    /**
     * Gets or sets the name.
     *
     * @return the name
     */
    var name: String = ""

    /**
     * Gets or sets the node subtype.
     *
     * @return the node subtype
     */
    var nodeSubtype: String = ""

    /**
     * Gets or sets the node type.
     *
     * @return the node type
     */
    var nodeType: String = ""

    /**
     * Z-Wave device number.
     *
     * @return the Z-Wave device number
     */
    var number: Int = -1

    /**
     * {@inheritDoc}
     */
    override fun extract(o: JSONObject) {
        super.extract(o)

        // optString yields "" when the key is absent, so a missing cache_status leaves changing()
        // false.
        cacheStatus = o.optString("cache_status")
        lastStatusAt = TimeHelper.parseDateTime(parseString(o, "last_status_at"))
        // get() and the getString/getInt calls below throw JSONException on a missing key, leaving
        // fields assigned above already overwritten.
        metered = parseBool(o["metered"])
        name = o.getString("name")
        nodeSubtype = o.getString("node_subtype")
        nodeType = o.getString("node_type")
        number = o.getInt("number")
    }

    /**
     * {@inheritDoc}
     */
    override fun jsonify(): JSONObject {
        val result = super.jsonify()

        result.put("cache_status", cacheStatus)
        result.put("last_status_at", TimeHelper.formatISOTime(lastStatusAt))
        result.put("metered", formatBool(metered))
        result.put("name", name)
        result.put("node_subtype", nodeSubtype)
        result.put("node_type", nodeType)
        result.put("number", number)

        return result
    }

    /**
     * Gets whether this Z-Wave device has been recently queried against the panel, and the status requests are
     * pending.
     */
    open fun changing(): Boolean = "PENDING" == cacheStatus
}
