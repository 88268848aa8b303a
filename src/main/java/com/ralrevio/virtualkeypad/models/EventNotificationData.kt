/*
 * Holds one event notification's settings and converts them to and from JSON: event type,
 * subcategory, custom actions, a start and end time per weekday, and a set of recipients. extract
 * requires every key and rebuilds the recipient set. jsonify lowercases the type fields and fills
 * missing weekday times with defaults. Recipients are inner-class instances tied to this object,
 * and their equality depends on it.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate", "unused")
class EventNotificationData : Model {
    var eventType: String? = null
    var subCategory: String? = null
    var customActions: List<String> = ArrayList()
    /**
     * Set membership follows the recipient's equals, so a recipient with the same contact and
     * video as an existing one is not added again.
     */
    var recipients = mutableSetOf<EventNotificationDetailRecipient>()

    /**
     * Weekday times are kept as the strings read from JSON; on output a null start becomes 0000
     * and a null end 2359.
     */
    var sundayStart: String? = null
    var sundayEnd: String? = null
    var mondayStart: String? = null
    var mondayEnd: String? = null
    var tuesdayStart: String? = null
    var tuesdayEnd: String? = null
    var wednesdayStart: String? = null
    var wednesdayEnd: String? = null
    var thursdayStart: String? = null
    var thursdayEnd: String? = null
    var fridayStart: String? = null
    var fridayEnd: String? = null
    var saturdayStart: String? = null
    var saturdayEnd: String? = null

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) {
        extract(jsonObject)
    }

    constructor() {}

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        super.extract(o)
        eventType = o.getString("event_type")
        subCategory = o.getString("event_subcategory_id")
        customActions = jsonArrayToStringList(o.getJSONArray("custom_actions"))

        sundayStart = o.getString("sunday_start")
        sundayEnd = o.getString("sunday_end")
        mondayStart = o.getString("monday_start")
        mondayEnd = o.getString("monday_end")
        tuesdayStart = o.getString("tuesday_start")
        tuesdayEnd = o.getString("tuesday_end")
        wednesdayStart = o.getString("wednesday_start")
        wednesdayEnd = o.getString("wednesday_end")
        thursdayStart = o.getString("thursday_start")
        thursdayEnd = o.getString("thursday_end")
        fridayStart = o.getString("friday_start")
        fridayEnd = o.getString("friday_end")
        saturdayStart = o.getString("saturday_start")
        saturdayEnd = o.getString("saturday_end")

        val jsonArray = o.getJSONArray("recipients")
        // Keeps JSON order and drops later entries equal to an earlier one; since all share this
        // as eventData, entries with the same contact_id and video_action_id collapse to the
        // first.
        val recipientSet = LinkedHashSet<EventNotificationDetailRecipient>()
        (0 until jsonArray.length()).forEach { i ->
            val jsonObject = jsonArray.getJSONObject(i)
            val recipient = EventNotificationDetailRecipient(this, jsonObject)

            recipientSet.add(recipient)
        }

        recipients = recipientSet.toMutableSet()
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val object1 = super.jsonify()

        // Lowercasing with the English locale keeps the result independent of the device's default
        // locale.
        object1.put("event_type", eventType?.lowercase(Locale.ENGLISH))
        object1.put("event_subcategory_id", subCategory?.lowercase(Locale.ENGLISH))
        object1.put("custom_actions", stringListToJsonArray(customActions))


        object1.put("sunday_start",sundayStart ?: "0000")
        object1.put("sunday_end", sundayEnd ?: "2359")
        object1.put("monday_start", mondayStart ?: "0000")
        object1.put("monday_end", mondayEnd ?: "2359")
        object1.put("tuesday_start", tuesdayStart ?: "0000")
        object1.put("tuesday_end", tuesdayEnd ?: "2359")
        object1.put("wednesday_start", wednesdayStart ?: "0000")
        object1.put("wednesday_end", wednesdayEnd ?: "2359")
        object1.put("thursday_start", thursdayStart ?: "0000")
        object1.put("thursday_end", thursdayEnd ?: "2359")
        object1.put("friday_start", fridayStart ?: "0000")
        object1.put("friday_end", fridayEnd ?: "2359")
        object1.put("saturday_start", saturdayStart ?: "0000")
        object1.put("saturday_end", saturdayEnd ?: "2359")

        val recipientsArray = JSONArray()
        object1.put("recipients", recipientsArray)

        recipients.forEach { it -> recipientsArray.put(it.jsonify()) }

        return object1
    }

    @Throws(JSONException::class)
    private fun jsonArrayToStringList(jsonArray: JSONArray): List<String> {
        val filteredIds: MutableList<String> = java.util.ArrayList()
        (0 until jsonArray.length()).forEach {
            val id = jsonArray.getString(it)
            filteredIds.add(id)
        }

        return filteredIds
    }

    private fun stringListToJsonArray(list: List<String>): JSONArray {
        val array = JSONArray()
        list.forEach {
            array.put(it)
        }
        return array
    }

    /**
     * The new recipient is bound to this object but not added to recipients; callers must add it.
     */
    fun generateRecipient(contactId: Int) : EventNotificationDetailRecipient {
        val recipient = EventNotificationDetailRecipient(this)
        recipient.contactId = contactId
        return recipient
    }

    /**
     * A null videoAction leaves videoId null.
     */
    fun generateRecipient(videoAction: VideoAction?): EventNotificationDetailRecipient {
        val recipient = EventNotificationDetailRecipient(this)
        recipient.videoId = videoAction?.id
        return recipient
    }

    /**
     * One recipient is a contact or a video action, with text, email and push flags, owned by the
     * enclosing object.
     */
    inner class EventNotificationDetailRecipient : Model {
        val eventData: EventNotificationData

        var contactId = 0

        var text = false

        var email = false

        var push = false

        var videoId: Int? = null

        constructor(eventData: EventNotificationData) {
            this.eventData = eventData
        }

        constructor(eventData: EventNotificationData, jsonObject: JSONObject) : this(eventData) {
            extract(jsonObject)
        }

        override fun extract(`object`: JSONObject) {
            contactId = `object`.optInt("contact_id", 0)
            text = parseBool(`object`, "text")
            email = parseBool(`object`, "email")
            push = parseBool(`object`, "push")
            // optInt gives 0 for an absent key, and the check below turns zero or negative ids
            // into null.
            videoId = `object`.optInt("video_action_id")

            if ((videoId ?: 0) <= 0) {
                videoId = null
            }
        }

        @Throws(JSONException::class)
        override fun jsonify(): JSONObject {
            val recipientObject = JSONObject()
            // contact_id is sent as a string and only when positive, and video_action_id only when
            // positive. So contactId 0 with videoId 7 yields the three flags plus video_action_id
            // 7.
            if (contactId > 0) {
                recipientObject.put("contact_id", contactId.toString())
            }

            recipientObject.put("text", text)
            recipientObject.put("email", email)
            recipientObject.put("push", push)
            if ((videoId ?: 0) > 0) {
                recipientObject.put("video_action_id", videoId)
            }

            return recipientObject
        }

        /**
         * Only contactId, videoId and the owner are compared; recipients that differ only in text,
         * email or push count as duplicates.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as EventNotificationDetailRecipient

            if (other.contactId != this.contactId) return false
            return if (other.videoId != this.videoId) false
            else other.eventData == this.eventData
        }

        override fun hashCode(): Int {
            // contactId 5 gives 5 plus the owner's hash; contactId 0 with videoId 9 gives 9 plus
            // it. Equal recipients share both ids, so they hash alike.
            var hash: Int = contactId
            if (hash <= 0) {
                hash = videoId ?: 0
            }

            hash += eventData.hashCode()
            return hash
        }
    }
}
