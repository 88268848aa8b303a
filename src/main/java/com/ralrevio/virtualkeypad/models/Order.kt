/*
 * Fills an order from server JSON, including its billing address and the list of item types.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class Order : Model() {
    enum class Status {
        /**
         * Constant names are lower case so that Status.valueOf can take the server's status string
         * directly.
         */
        pending, processed, received, shipped, expired, unknown
    }

    var id = 0
    var trackingCode: String? = null
    var status = Status.unknown
    var billingAddress = BillingAddress()
    var orderTypes: MutableList<String> = ArrayList()


    override fun extract(`object`: JSONObject) {
        id = `object`.getInt("id")
        try {
            // A status string with no matching constant falls back to unknown instead of failing
            // the whole parse.
            status = Status.valueOf(`object`.getString("status"))
        } catch (e: IllegalArgumentException) {
            status = Status.unknown
        }
        val addressObject = `object`.getJSONObject("billing_address")
        billingAddress = BillingAddress(addressObject)
        // A JSON null tracking code becomes Kotlin null, because optString alone would return the
        // text "null".
        trackingCode = if (`object`.isNull("tracking_code")) {
            null
        } else {
            `object`.optString("tracking_code")
        }
        val typeArray = `object`.getJSONArray("order_item_types")
        // Each type string is appended to the list in array order.
        for (i in 0..typeArray.length() - 1) {
            orderTypes.add(typeArray.getString(i))
        }
    }
}
