package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.models.Model
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class represents the model for a linked time schedule to a door
 */
class LinkedTimeSchedule : Model() {
    /**
     *The ID assigned to the linked time schedule
     */
    var id: Int? = null
    /**
     * The name of the linked time schedule
     */
    var name: String? = null
    /**
     * Whether or not this linked schedule has been set to control door locking/unlocking behavior
     */
    var doorLocking: Boolean? = null
    /**
     * Whether or not this linked schedule has been set to control door access behavior
     */
    var doorAccess: Boolean? = null
    /**
     * Whether or not the schedule has been set to expire at a specific time
     */
    var temporary: Boolean? = null
    /**
     * The exact [DateTime] at which the linked schedule will expire and no longer affect the associated door
     */
    var expirationDate: DateTime? = null
    /**
     * The list of all associated [SiteSchedule] attached to this linked time schedule
     */
    var schedules: ArrayList<SiteSchedule>? = null
    /**
     * The list of IDs for all associated [SiteSchedule] attached to this linked time schedule
     */
    var timeScheduleIds: ArrayList<Int>? = null
    /**
     * The ID of the associated customer
     */
    var customerId: Int? = null
    /**
     * The ID of the associated [Site]
     */
    var siteId: Int? = null

    /**
     * The default extraction handler for the implemented [Model]
     * used to extract all data contained in the json into an instance of this class
     */
    override fun extract(`object`: JSONObject) {
        // Each field below is set only when its key is present, so absent keys keep the current
        // value and a partial object can be extracted over an existing instance.
        super.extract(`object`)
        if (`object`.has("id")) id = `object`.optInt("id")
        if (`object`.has("customer_id")) customerId = `object`.optInt("customer_id")
        if (`object`.has("site_id")) siteId = `object`.optInt("site_id")
        if (`object`.has("name")) name = `object`.optString("name", null)
        if (`object`.has("door_locking")) doorLocking = `object`.optBoolean("door_locking")
        if (`object`.has("door_access")) doorAccess = `object`.optBoolean("door_access")
        if (`object`.has("temp_schedule")) temporary = `object`.optBoolean("temp_schedule")
        // If parsing returns null, the expiration falls back to the current time rather than
        // staying null.
        if (`object`.has("temp_schedule_expiration")) expirationDate = TimeHelper.parseDateTime( `object`.optString("temp_schedule_expiration"))?:DateTime.now()
        // A new list is built each time the key is present, so earlier ids are replaced, not
        // appended to.
        if (`object`.has("time_schedule_ids")) {
            val array = `object`.getJSONArray("time_schedule_ids")
            timeScheduleIds = ArrayList()
            var i = 0
            val j = array.length()
            while (i < j) {
                timeScheduleIds?.add(array.getInt(i))
                i++
            }
        }

        if (`object`.has("time_schedules")) {
            val array = `object`.getJSONArray("time_schedules")
            schedules = ArrayList()
            var i = 0
            val j = array.length()
            while (i < j) {
                val obj = array.getJSONObject(i)
                val schedule = SiteSchedule()
                schedule.extract(obj)
                schedules?.add(schedule)
                i++
            }
        }
        // This block runs after "time_schedules", so when both keys are present the "schedules"
        // array replaces the list built above.
        if (`object`.has("schedules")) {
            val array = `object`.getJSONArray("schedules")
            schedules = ArrayList()
            var i = 0
            val j = array.length()
            while (i < j) {
                val obj = array.getJSONObject(i)
                val schedule = SiteSchedule()
                schedule.extract(obj)
                schedules?.add(schedule)
                i++
            }
        }
    }

    /**
     * The default method used to determine whether or not the passed in string matches the intrinsic values of the class
     */
    override fun match(term: String): Boolean {
        // The match is case-insensitive; a null name is treated as empty, so it matches only an
        // empty term.
        return name.orEmpty().contains(term, true)
    }

    /**
     * Generates and returns a JSONObject representation of the linked time schedule
     */
    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        val obj = JSONObject()
        // An id of 0 is left out, as is a null id.
        if (id!=0) id?.let { obj.put("id", it) }
        customerId?.let { obj.put("customer_id", it) }
        siteId?.let { obj.put("site_id", it) }
        // Blank or null names are left out of the output.
        if(name?.isNotBlank() == true) name?.let { obj.put("name", name) }
        doorLocking?.let { obj.put("door_locking", it) }
        doorAccess?.let { obj.put("door_access", it) }
        temporary?.let { obj.put("temp_schedule", it) }
        expirationDate?.let { obj.put("temp_schedule_expiration", TimeHelper.formatISOTime(it)) }

        // A null list omits the key entirely, while an empty list still writes an empty array.
        if (timeScheduleIds != null) {
            val schedules = JSONArray()
            timeScheduleIds?.forEach{
                schedules.put(it)
            }
            obj.put("time_schedule_ids", schedules)
        }
        // The fields are nested under "linked_time_schedule" inside whatever the base class
        // produced.
        json.put("linked_time_schedule", obj)
        return json
    }
}
