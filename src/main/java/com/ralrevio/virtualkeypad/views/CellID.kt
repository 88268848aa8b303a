/*
 * Identifies one list row by a type tag and an integer id, so rows can be compared, hashed and
 * saved as JSON. The Model constructor picks the tag from the item's runtime class, copies that
 * item's number or id, and keeps the item's match function for search. The other constructors take
 * the tag and id directly and leave the matcher accepting every term. Equality and hashing use
 * only type and id, so the include flag and matcher travel with a cell without affecting lookups,
 * and jsonify and Factory.extract round-trip type, id and include.
 */
package com.ralrevio.virtualkeypad.views

import com.ralrevio.virtualkeypad.models.Appliance
import com.ralrevio.virtualkeypad.models.ArmedStatus
import com.ralrevio.virtualkeypad.models.BarrierOperator
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.Geofence
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.Light
import com.ralrevio.virtualkeypad.models.Lock
import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.models.Output
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.Profile
import com.ralrevio.virtualkeypad.models.RecordEvent
import com.ralrevio.virtualkeypad.models.Room
import com.ralrevio.virtualkeypad.models.Thermostat
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.XRSchedule
import com.ralrevio.virtualkeypad.models.XTArmingSchedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule
import com.ralrevio.virtualkeypad.models.XTOutputSchedule
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.sections.UnikeyCredentialsSection

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class CellID : Serializable {
    var type: Type
    var id: Int = 0
    /**
     * Persisted by jsonify and extract but ignored by equals and hashCode.
     */
    var include: Boolean = false
    /**
     * Defaults to accepting any term; among the constructors only the Model one replaces it, and
     * it is never written to JSON.
     */
    var matcher : (String) -> Boolean = {true}

    /**
     * Branches are tested in order and the first matching class wins, so a model that is an
     * instance of more than one listed class gets the earlier tag. An unmatched model becomes
     * UNSET with id 0 but still keeps its matcher.
     */
    constructor(item: Model){
        matcher = { item.match(it) }
        if (item is SiteDoor) {
            type = Type.SITE_DOOR
            id = item.id
        } else if (item is Favorite) {
            type = Type.FAVORITE
            id = item.number
        } else if (item is Door) {
            type = Type.DOOR
            id = item.number
        } else if (item is Lock) {
            type = Type.LOCK
            id = item.number
        } else if (item is ArmedStatus) {
            type = Type.ARMING
            id = item.panelId
        } else if (item is VideoChannel) {
            type = Type.CHANNEL
            id = item.id
        } else if (item is Light) {
            type = Type.LIGHT
            id = item.number
        } else if (item is BarrierOperator) {
            type = Type.BARRIER_OPERATOR
            id = item.number
        } else if (item is Thermostat) {
            type = Type.THERMOSTAT
            id = item.number
        } else if (item is Geofence) {
            type = Type.GEOFENCE
            id = item.id
        } else if (item is UserCode) {
            type = Type.USER_CODE
            // A null number gives -1; a non-numeric string makes parseInt throw
            // NumberFormatException, so the constructor fails.
            id = if (item.number != null) Integer.parseInt(item.number!!) else -1
        } else if (item is Person) {
            type = Type.PERSON
            // Throws NullPointerException when the person's id is null; the same holds for the
            // other !! ids below.
            id = item.id!!
        } else if (item is Profile) {
            type = Type.PROFILE
            id = item.number
        } else if (item is LinkedProfile) {
            // LinkedProfile and LinkedTimeSchedule share the LINKED tag, so one of each with the
            // same id produce equal cells.
            type = Type.LINKED
            id = item.id!!
        } else if (item is LinkedTimeSchedule) {
            type = Type.LINKED
            id = item.id!!
        } else if (item is XRSchedule) {
            type = Type.XR_SCHEDULE
            id = item.number
        } else if (item is XTArmingSchedule) {
            type = Type.ARMING_SCHEDULE
            id = item.number
        } else if (item is XTOutputSchedule) {
            type = Type.OUTPUT_SCHEDULE
            id = item.number
        } else if (item is XTFavoriteSchedule) {
            type = Type.FAVORITE_SCHEDULE
            id = item.number
        } else if (item is Room) {
            type = Type.ROOM
            id = item.id
        } else if (item is Output) {
            type = Type.OUTPUT
            id = item.number
        } else if (item is ThirdPartyVideoChannel) {
            type = Type.SHARED_CHANNEL
            id = item.id
        } else if (item is SiteRule) {
            type = Type.SITE_RULE
            id = item.id
        } else if (item is UserProgrammableAction) {
            type = Type.USER_ACTION
            id = item.number!!
        } else if (item is HikDoorbell) {
            type = Type.HIK_DOORBELL
            id = item.id
        } else if (item is RecordEvent) {
            type = Type.RECORD_EVENT
            id = item.groupId
        } else if (item is Appliance) {
            type = Type.APPLIANCE
            id = item.number
        } else if (item is UnikeyCredentialsSection.CredentialItem) {
            type = Type.CREDENTIAL_ITEM
            // Uses the hash of the item's id, so two items whose ids hash alike get equal cells.
            id = item.id.hashCode()
        } else if (item is Credential) {
            type = Type.CREDENTIAL
            id = item.id
        } else {
            type = Type.UNSET
        }

    }

    /**
     * Reads the id by casting item to the class for the given type, so a mismatched item throws
     * ClassCastException. LOCK, BARRIER_OPERATOR and LIGHT all read through ZWaveDevice, and every
     * type not listed gets id 0.
     */
    constructor(type: Type, item: Any) {
        val number = when (type) {
            Type.FAVORITE -> (item as Favorite).number
            Type.DOOR -> (item as Door).number
            Type.LOCK, Type.BARRIER_OPERATOR, Type.LIGHT -> (item as ZWaveDevice).number
            Type.ARMING -> (item as ArmedStatus).panelId
            Type.CHANNEL -> (item as VideoChannel).id
            Type.THERMOSTAT -> (item as Thermostat).number
            Type.APPLIANCE -> (item as Appliance).number
            else -> 0
        }
        this.type = type
        this.id = number
    }

    constructor(type: Type, id: Int, include: Boolean) {
        this.type = type
        this.id = id
        this.include = include
    }

    constructor(type: Type, id: Int) {
        this.type = type
        this.id = id
    }

    /**
     * Tests a search term against the stored matcher.
     */
    fun match(term: String) = matcher(term)


    enum class Type {
        FAVORITE, DOOR, LOCK, BARRIER_OPERATOR, LIGHT, UNSET, ARMING, CHANNEL, THERMOSTAT, GEOFENCE, USER_CODE, PERSON, PROFILE, LINKED, XR_SCHEDULE, ARMING_SCHEDULE, OUTPUT_SCHEDULE, FAVORITE_SCHEDULE, ROOM, OUTPUT, OUTPUT_ACTION, SECTION, HIKVISION_NVR, OPENEYE_DVR, USER_ACTION, HIK_DOORBELL, RECORD_EVENT, APPLIANCE, SHARED_CHANNEL, SITE_RULE, SITE_DOOR, CREDENTIAL, CREDENTIAL_ITEM
    }

    /**
     * Writes the enum name under "type" so extract can restore it with Type.valueOf; the matcher
     * is not saved.
     */
    @Throws(JSONException::class)
    fun jsonify(): JSONObject {
        val json = JSONObject()
        json.put("type", type.toString())
        json.put("id", id)
        json.put("include", include)
        return json
    }

    companion object Factory {

        /**
         * Rebuilds a cell through the three-argument constructor, so its matcher accepts every
         * term. An unknown type name makes valueOf throw IllegalArgumentException, and a missing
         * key makes the getters throw JSONException.
         */
        @Throws(JSONException::class)
        fun extract(json: JSONObject): CellID {
            return CellID(Type.valueOf(json.getString("type")), json.getInt("id"), json.getBoolean("include"))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same class, so a subclass instance never equals a CellID.
        if (other?.javaClass != javaClass) return false
        other as CellID
        // Compares only type and id; include and matcher are ignored.
        if (other.type != type || other.id != id) return false
        return true
    }

    override fun hashCode(): Int {
        // Consistent with equals because it uses the same two fields; the Int sum wraps on
        // overflow rather than failing.
        return type.hashCode() + id
    }

}
