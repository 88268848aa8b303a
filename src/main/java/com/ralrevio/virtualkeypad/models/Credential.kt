/*
 * Models a credential of kind pin, badge, mobile or unknown that is exchanged with the server as
 * JSON. extract fills the fields from a response, and jsonify writes them back, leaving out empty
 * strings and ids that are not positive. The person and the user codes are not stored. They are
 * looked up on each access, through PersonsManager by personId and through UserCodesManager by id.
 * The nested Type enum holds each kind's label and icon resources and decides, per control system,
 * whether that kind can be used. ParentEntity holds the owning object's type and id.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Open so that subclasses can override userCodes and isEqual; credentials are compared through
 * isEqual rather than equals.
 */
open class Credential : Model {

    /**
     * Stays zero until extracted; jsonify writes the id only when it is above zero.
     */
    var id = 0
    var type = Type.badge
    var securityCode: String? = null
    var userPin: String? = null
    var cardNumber: String? = null
    /**
     * Null whenever the server sends no person, or a person id of zero or below; see the end of
     * extract.
     */
    var personId: Int? = null
    var parentEntity: ParentEntity? = null
    var unikeyCredential: UnikeyCredential? = null

    constructor()

    /**
     * Create a new credential using basic values
     */
    constructor(originalCredential: Credential) {
        // Only id, type, security code, card number and person id are carried over; userPin,
        // parentEntity and unikeyCredential keep their defaults.
        this.id = originalCredential.id
        this.type = originalCredential.type
        this.securityCode = originalCredential.securityCode
        this.cardNumber = originalCredential.cardNumber
        this.personId = originalCredential.personId
    }

    @Throws(JSONException::class)
    constructor(o: JSONObject) : this() {
        super.extract(o)

        // user codes are parsed here but not kept
        val codes = o.optJSONArray("user_codes")
        if (codes != null) {
            val count = codes.length()
            val objects = ArrayList<XRUserCode>()
            for (i in 0 until count) {
                val obj = codes.getJSONObject(i)
                objects.add(XRUserCode(obj))
            }
        }
    }

    /**
     * Resolved from PersonsManager on every access rather than cached, so it follows later changes
     * to that manager.
     */
    val person: Person?
        get() = PersonsManager.persons[personId]

    /**
     * Also resolved on every access, by credential id, from UserCodesManager.
     */
    open val userCodes: List<UserCode>
        get() = UserCodesManager.findUserCodesForCredential(id)

    /**
     * True only when the other credential is non-null, has the same id, and agrees on type,
     * securityCode, cardNumber and personId; userPin and the nested objects are not compared.
     */
    open fun isEqual(credential: Credential?): Boolean {
        if (credential != null && credential.id == id) {
            if (credential.type != type) {
                return false
            }
            if (credential.securityCode != securityCode) {
                return false
            }
            if (credential.cardNumber != cardNumber) {
                return false
            }
            return credential.personId == personId
        }
        return false
    }

    /**
     * Lowercases the localized label of the type with the default locale and checks that the label
     * contains term; term itself is used as given.
     */
    override fun match(term: String) =
            // match against the display text of the credential type
            VirtualKeypadApplication.instance.getString(type.text).lowercase(Locale.getDefault())
                    .contains(term)

    @Throws(JSONException::class)
    public override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        id = `object`.getInt("id")
        // valueOf is case-sensitive, so a credential_type such as "Badge", or any name that is not
        // a constant, becomes Type.unknown instead of throwing.
        type = try {
            Type.valueOf(`object`.getString("credential_type"))
        } catch (e: Exception) {
            Type.unknown
        }
        // isNull is true both for a missing key and for a JSON null, so either case gives null
        // rather than the text "null".
        securityCode = if (`object`.isNull("security_code")) null else `object`.optString("security_code", null)
        userPin = if (`object`.isNull("user_pin")) null else `object`.optString("user_pin", null)
        // Unlike securityCode and userPin, cardNumber keeps its previous value when the key is
        // missing or null.
        if (!`object`.isNull("card_number")) {
            cardNumber = `object`.optString("card_number", null)
        }
        // optInt gives 0 when person_id is missing or not a number; the check at the end of this
        // method turns 0 or a negative value into null.
        personId = `object`.optInt("person_id")
        // If parent_entity is present but is not an object, optJSONObject returns null and the
        // resulting ParentEntity stays empty.
        if (`object`.has("parent_entity")) {
            parentEntity = ParentEntity(`object`.optJSONObject("parent_entity"))
        }
        if (`object`.has("unikey_credential")) {
            unikeyCredential = UnikeyCredential(`object`.optJSONObject("unikey_credential"))
        }
        if ((personId ?: 0) <= 0) {
            personId = null
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val obj = super.jsonify()
        obj.put("credential_type", type.name)
        if (id > 0) {
            obj.put("id", id)
        }
        if (personId != null && personId!! > 0) {
            obj.put("person_id", personId)
        }
        // Null and empty strings are both left out, both here and for userPin and cardNumber
        // below.
        if (securityCode != null) {
            if (securityCode!!.isNotEmpty()) {
                obj.put("security_code", securityCode)
            }
        }
        if (userPin != null && userPin!!.isNotEmpty()) {
            obj.put("user_pin", userPin)
        }
        if (cardNumber != null && cardNumber!!.isNotEmpty()) {
            obj.put("card_number", cardNumber)
        }
        if (parentEntity != null) {
            obj.put("parent_entity", parentEntity!!.jsonify())
        }
        return obj
    }

    /**
     * text and icon are string resource ids; doShow is false only for unknown.
     */
    enum class Type(val text: Int, val icon: Int, val doShow: Boolean = true) {
        pin(R.string.code, R.string.dmpicon_thinline_keypad) {
            override fun supported(c: ControlSystem?): Boolean {
                val familys = arrayOf(ControlSystemPanel.Family.XR550, ControlSystemPanel.Family.XT30)
                // Only the XR550 and XT30 families qualify; a null system or a null panel gives
                // false.
                return familys.contains(c?.panel?.hardwareFamily)
            }
        },
        badge(R.string.credential, R.string.dmpicon_badge) {
            override fun supported(c: ControlSystem?): Boolean {
                // True for every family except VIDEO_ONLY, including when the system or its panel
                // is null, because null is not equal to VIDEO_ONLY.
                return c?.panel?.hardwareFamily != ControlSystemPanel.Family.VIDEO_ONLY
            }
        },
        mobile(R.string.mobile, R.string.dmpicon_mobile_credentail) {
            override fun supported(c: ControlSystem?): Boolean {
                // Requires a panel that is not a COM type and Unikey availability for the current
                // customer.
                return !ControlSystemsManager.isCOMPanelType(c) && UnikeyManager.available(LoginManager.currentCustomer)
            }
        },
        unknown(R.string.unknown, R.string.cancel, false) {
            override fun supported(c: ControlSystem?): Boolean {
                return false
            }
        };

        /**
         * Each constant supplies its own rule for the given control system, which may be null.
         */
        abstract fun supported(c: ControlSystem?): Boolean
    }

    /**
     * parent_entity{'type': ..., 'id': ...}
     */
    class ParentEntity : Model {
        var type: String? = null
        var id: Int? = null

        constructor()

        constructor(type: String?, id: Int?) : this() {
            this.type = type
            this.id = id
        }

        /**
         * A null object leaves both type and id null.
         */
        constructor(o: JSONObject?) : this() {
            if (o != null) {
                extract(o)
            }
        }

        override fun extract(o: JSONObject) {
            // A missing type becomes an empty string and a missing id becomes 0, so an extracted
            // entity has no null fields.
            type = o.optString("type", "")
            id = o.optInt("id")
        }

        @Throws(JSONException::class)
        override fun jsonify(): JSONObject {
            val ret = JSONObject()
            ret.put("type", type)
            ret.put("id", id)
            return ret
        }
    }
}
