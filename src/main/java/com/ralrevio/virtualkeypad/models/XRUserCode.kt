/*
 * Holds one user code with its PIN, up to four profile slots and temporary-code dates, and
 * converts it to and from JSON. extract reads the JSON fields and always ends by calling validate.
 * validate rebuilds the compacted profiles list and combines the date and time strings into
 * expiration. jsonify writes from that list and from expiration, so changes to the profile fields,
 * tempDate or expiretime reach JSON only after validate has run. When isTempCode is null,
 * oldTemporary decides whether the code is temporary by looking up its linked profiles in
 * ProfileManager.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.ProfileManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

open class XRUserCode : UserCode {
    var userPin: String? = null
    var profile1: String? = ""
    var profile2: String? = ""
    var profile3: String? = ""
    var profile4: String? = ""
    var profiles: MutableList<String> = ArrayList()
    /**
     * Null means no temp_user key was read. In that case temporariness comes from the linked
     * profiles, and jsonify writes the expiretime/temp_date form instead of temp_user.
     */
    var isTempCode: Boolean? = null
    var tempDate = ""
    var startDate: DateTime? = null
    var expiretime = ""
    var expiration: Date? = null

    constructor()

    constructor(originalCode: XRUserCode) : this() {
        number = originalCode.number
        name = originalCode.name
        code = originalCode.code
        sendToLocks = originalCode.sendToLocks
        credentialId = originalCode.credentialId
        doDelete = originalCode.doDelete
        isFromInvalid = originalCode.isFromInvalid
        userPin = originalCode.userPin
        profile1 = originalCode.profile1
        profile2 = originalCode.profile2
        profile3 = originalCode.profile3
        profile4 = originalCode.profile4
        // A list of its own, so a later validate() or edit on either code leaves the other as it
        // was.
        profiles = ArrayList(originalCode.profiles)
        isTempCode = originalCode.isTempCode
        tempDate = originalCode.tempDate
        startDate = originalCode.startDate
        expiretime = originalCode.expiretime
        expiration = originalCode.expiration
        active = originalCode.active
    }

    // Converts JSONObject to code
    @Throws(JSONException::class)
    constructor(`object`: JSONObject) : this() {
        extract(`object`)
    }

    /**
     * Rebuilds the list from the non-empty profile fields. Empty slots are skipped, which compacts
     * the list.
     */
    override fun validate() {
        // Populate the list of linked profiles
        profiles = ArrayList()
        // Non-empty slots keep their order. With profile1 empty and profile2 "5", the list becomes
        // ["5"], and jsonify later writes "5" under profile1.
        if (!profile1.isNullOrEmpty())
            profiles.add(profile1!!)
        if (!profile2.isNullOrEmpty())
            profiles.add(profile2!!)
        if (!profile3.isNullOrEmpty())
            profiles.add(profile3!!)
        if (!profile4.isNullOrEmpty())
            profiles.add(profile4!!)

        // Parse the date and time
        try {
            // The calendar day and seconds come from tempDate, and only the hour and minute come
            // from expiretime. If tempDate fails to parse, expiration keeps its previous value. If
            // only expiretime fails, expiration keeps tempDate's own time.
            expiration = df.parse(tempDate)
            val dt = df.parse(expiretime)
            expiration!!.hours = dt.hours
            expiration!!.minutes = dt.minutes
        } catch (e: ParseException) {
            // do nothing
        }


    }

    // Temporary code based on presence of included profiles with temp codes
    override fun oldTemporary(): Boolean {
        // Any explicit temp_user flag turns off the profile-based rule and gives false, even when
        // the flag was "Y".
        if (isTempCode != null) {
            return false
        }
        for (profNumber in profiles) {
            // Each entry must be a numeric string, because toInt throws NumberFormatException
            // otherwise.
            val num = profNumber?.toInt()
            for (profile in ProfileManager.profiles) {
                if (num == null || profile.number != num)
                    continue
                if (profile.temporary())
                    return true
                // Only the first profile with this number is checked. A non-temporary match moves
                // on to the next linked number.
                break
            }
        }
        return false
    }

    fun formatExpiration(): String {
        // Codes with an explicit temp flag always get an empty string here, because oldTemporary
        // is then false.
        if (oldTemporary() && expiration != null)
            return df.format(expiration!!)
        return ""
    }

    /*
     *  Equality
     */
    override fun isEqual(oldCode: UserCode): Boolean {
        // Only another XRUserCode can be equal. profiles is compared by contents in order, and the
        // dates by their own equals.
        return when(oldCode) {
            is XRUserCode -> {
                if (oldCode.number != number)
                    false
                else if (oldCode.name != name)
                    false
                else if (oldCode.code != code)
                    false
                else if (oldCode.sendToLocks != sendToLocks)
                    false
                else if (oldCode.credentialId != credentialId)
                    false
                else if (oldCode.doDelete != doDelete)
                    false
                else if (oldCode.userPin != userPin)
                    false
                else if (oldCode.profile1 != profile1)
                    false
                else if (oldCode.profile2 != profile2)
                    false
                else if (oldCode.profile3 != profile3)
                    false
                else if (oldCode.profile4 != profile4)
                    false
                else if (oldCode.profiles != profiles)
                    false
                else if (oldCode.isTempCode != isTempCode)
                    false
                else if (oldCode.tempDate != tempDate)
                    false
                else if (oldCode.startDate != startDate)
                    false
                else if (oldCode.expiretime != expiretime)
                    false
                else if (oldCode.expiration != expiration)
                    false
                else if (oldCode.active != active)
                    false
                else
                    true
            }
            else -> false
        }
    }

    //Extract
    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        profile1 = parseString(`object`, "profile1")
        profile2 = parseString(`object`, "profile2")
        profile3 = parseString(`object`, "profile3")
        profile4 = parseString(`object`, "profile4")
        // A missing key leaves userPin unchanged rather than clearing it, and the same holds for
        // temp_user and isTempCode.
        if (`object`.has("user_pin")) userPin = parseString(`object`, "user_pin")

        if (`object`.has("temp_user"))
            // Any value other than the string "Y" gives false, including "y" or a non-string
            // value.
            isTempCode = `object`.get("temp_user") == "Y"
        try {
            // getString throws when temp_date or expiretime is missing, and that skips every later
            // read in this block. The catch swallows it, so the unread fields keep their previous
            // values.
            tempDate = `object`.getString("temp_date")
            expiretime = `object`.getString("expiretime")
            val startDateString = `object`.optString("start_date", "")
            if (startDateString.isNotBlank()) {
                try {
                    // The df pattern is tried first, then the six-digit day-month-year form. If
                    // both fail, the outer catch leaves startDate unchanged.
                    startDate = DateTime(df.parse(`object`.getString("start_date")))
                } catch (e: Exception) {
                    startDate = DateTime(ddmmyyFormatter.parse(`object`.getString("start_date")))
                }
            }
        } catch (ignored: Exception) {
            //suppress exception
        }

        // Validate data
        validate()
    }


    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val `object` = super.jsonify()

        // Profiles are recorded as defined profile codes
        for (i in 0..3) {
            // Slots past the end of the compacted list are written as empty strings, so all four
            // profile keys are always present.
            val item: String? = try {
                profiles[i]
            } catch (e: IndexOutOfBoundsException) {
                ""
            }

            `object`.put("profile" + (i + 1), item)
        }

        // User PIN
        if (userPin != null && !userPin!!.isBlank())
            `object`.put("user_pin", userPin)

        // Set data based on whether temp code or not
        if (isTempCode == null) {
            // Both keys get the same full timestamp. It is empty unless the linked profiles make
            // the code temporary and expiration is set.
            val formattedExpiration = formatExpiration()
            `object`.put("expiretime", formattedExpiration)
            `object`.put("temp_date", formattedExpiration)
        } else {
            // isTempCode is non-null in this branch, so isTempCode != false means true. A
            // non-temporary code therefore sends empty start and end dates. expiretime is blanked
            // because temp_date carries the full time.
            `object`.put("temp_user", if (isTempCode == true) "Y" else "N")
            `object`.put("start_date", if (isTempCode != false && startDate != null) df.format(startDate!!.toDate()) else "")
            `object`.put("temp_date", if (isTempCode != false && expiration != null) df.format(expiration!!) else "")
            `object`.put("expiretime", "")
        }

        return `object`
    }

    /**
     * True when any linked number maps to a profile with a non-null linkedId. Numbers with no
     * matching profile are skipped, and non-numeric entries throw NumberFormatException.
     */
    val isLinked: Boolean
        get() {
            // If two profiles share a number, the last one in profiles wins.
            val profileMap = ProfileManager.profiles.associateBy { it.number }
            for (profNumber in profiles) {
                val profile = profileMap.get(profNumber?.toInt())
                if (profile?.linkedId != null)
                    return true
            }
            return false
        }

    companion object {

        /**
         * The quoted 'Z' is a literal character, so times are parsed and printed in the JVM's
         * default time zone rather than converted to UTC. Both formatters are shared by every
         * instance.
         */
        private val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        private val ddmmyyFormatter = SimpleDateFormat("ddMMyy")

    }

}
