/*
 * Holds a dealer's contact details, social links, logos and two boolean flags, all parsed from
 * JSON. extract requires every string key. It then blanks out any value that arrived as the text
 * "null", so the derived properties can test each field with isNotEmpty alone. address builds a
 * multi-line postal address for display. addressUrl builds a single-line form in which whitespace
 * is collapsed.
 */
package com.ralrevio.virtualkeypad.models

import org.apache.commons.lang3.text.StrBuilder
import org.json.JSONException
import org.json.JSONObject

class DealerInfo : Model() {

    var id = 0
    var address1 = ""
    var address2 = ""
    var city = ""
    var country = ""
    var email = ""
    var facebook = ""
    var name = ""
    var phone1 = ""
    var phone2 = ""
    var postalCode = ""
    var state = ""
    var twitter = ""
    var website = ""
    var logo = ""
    var darkLogo = ""
    var referEnabled: Boolean = false
    var storeUserCodes: Boolean = false

    /**
     * Example: address1 "1 Main", address2 "Suite 2", city "Springfield", state "MO" and
     * postalCode "65802" give three lines: "1 Main", "Suite 2" and "Springfield, MO, 65802".
     * address2 appears only when address1 is also present.
     */
    val address: String
        get() {
            val str = StrBuilder()
            if (address1.isNotEmpty()) {
                // appendln ends the line with a new line, so the street parts sit on their own
                // lines above the city line.
                str.appendln(address1)
            }
            if (address1.isNotEmpty() && address2.isNotEmpty()) {
                str.appendln(address2)
            }
            if (city.isNotEmpty()) {
                str.append(city)
            }
            if (city.isNotEmpty() && state.isNotEmpty()) {
                str.append(", ")
            }
            if (state.isNotEmpty()) {
                str.append(state)
            }
            if (postalCode.isNotEmpty()) {
                str.append(", ").append(postalCode)
            }
            return str.toString()
        }

    val addressUrl: String
        get() {
            // The parts are joined with no separator other than a comma between city and state;
            // address2 and country are not used.
            val str = StrBuilder()
            if (address1.isNotEmpty()) {
                str.append(address1)
            }
            if (city.isNotEmpty()) {
                str.append(city)
            }
            if (city.isNotEmpty() && state.isNotEmpty()) {
                str.append(",")
            }
            if (state.isNotEmpty()) {
                str.append(state)
            }
            if (postalCode.isNotEmpty()) {
                str.append(postalCode)
            }
            // Any run of whitespace, including line breaks inside a field, becomes one space.
            return str.toString().replace("\\s+".toRegex(), " ")
        }

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        super.extract(o)
        // id falls back to 0 when it is missing, while the getString calls below throw
        // JSONException on any missing key.
        id = o.optInt("id")
        address1 = o.getString("address_1")
        address2 = o.getString("address_2")
        city = o.getString("city")
        country = o.getString("country")
        email = o.getString("email")
        name = o.getString("name")
        website = o.getString("website")
        phone1 = o.getString("phone_1")
        phone2 = o.getString("phone_2")
        facebook = o.getString("facebook")
        postalCode = o.getString("postal_code")
        state = o.getString("state")
        twitter = o.getString("twitter")
        logo = o.getString("logo")
        // darkLogo is taken from the website_logo key.
        darkLogo = o.getString("website_logo")
        // store_user_codes must be present because get throws on a missing key; customer_referral
        // goes through the parseBool overload that takes the object and the key.
        storeUserCodes = parseBool(o.get("store_user_codes"))
        referEnabled = parseBool(o, "customer_referral")

        // treat the literal string "null" as empty
        if ("null" == address1) {
            // getString turns a JSON null into the text "null", which would otherwise show up in
            // address and addressUrl.
            address1 = ""
        }
        if ("null" == address2) {
            address2 = ""
        }
        if ("null" == city) {
            city = ""
        }
        if ("null" == country) {
            country = ""
        }
        if ("null" == email) {
            email = ""
        }
        if ("null" == name) {
            name = ""
        }
        if ("null" == website) {
            website = ""
        }
        if ("null" == phone1) {
            phone1 = ""
        }
        if ("null" == phone2) {
            phone2 = ""
        }
        if ("null" == facebook) {
            facebook = ""
        }
        if ("null" == postalCode) {
            postalCode = ""
        }
        if ("null" == state) {
            state = ""
        }
        if ("null" == twitter) {
            twitter = ""
        }
        if ("null" == logo) {
            logo = ""
        }
        if ("null" == darkLogo) {
            darkLogo = ""
        }
    }

}
