/*
 * Carries one modem schedule entry as a panel id and a Joda DateTime. extract parses the date from
 * the ScheduleDate key, and jsonify writes it back as a minute-precision string.
 */
package com.ralrevio.virtualkeypad.models.modem_schedules

import com.ralrevio.virtualkeypad.models.Model

import org.joda.time.DateTime
import org.json.JSONObject

class Schedule : Model() {
    var panelId: Int=0
    var scheduleDate: DateTime? = null


    override fun extract(o: JSONObject) {
        super.extract(o)
        // getString throws when ScheduleDate is missing, and the DateTime constructor throws on
        // text it cannot parse.
        this.scheduleDate = DateTime(o.getString("ScheduleDate"))
        // A missing PanelId gives 0 rather than throwing.
        this.panelId = o.optInt("PanelId")
    }

    override fun jsonify(): JSONObject {
        val obj = super.jsonify()
        obj.put("ScheduleDate", this.scheduleDate?.toString("YYYY-MM-dd HH:mm"))
        obj.put("PanelId", this.panelId)
        return obj
    }
}
