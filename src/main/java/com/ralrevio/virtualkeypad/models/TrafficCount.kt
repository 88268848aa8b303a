/*
 * One traffic reading, a count and its report time; extract throws if either key is missing or the
 * time won't parse.
 */
package com.ralrevio.virtualkeypad.models

import org.joda.time.DateTime
import org.json.JSONObject

@Suppress("PropertyName")
class TrafficCount : Model() {
    var count: Int = 0
    var reportedAt: DateTime = DateTime()

    override fun extract(json: JSONObject) {
        super.extract(json)

        count = json.getInt("count")
        reportedAt = DateTime.parse(json.getString("reported_at"))
    }
}
