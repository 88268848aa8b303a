/*
 * Site model that reads its fields from JSON and finds its billing control system, either from an
 * embedded object or from the systems map.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.SecurityUnit
import org.json.JSONObject

class Site : SecurityUnit() {

    private var embeddedBillingSystem: ControlSystem? = null
    override var name: String = ""
        get() {
            // A non-null DataManager string under "site_names" keyed by this id overrides the
            // stored name.
            return DataManager.getString("site_names", id.toString()) ?: field
        }

    override var id: Int = 0
    override var customerId: Int = 0
    var billingSystemId: Int? = null
    var lockdownInitiated: Boolean = false
    var systems: Map<Int, ControlSystem> = mapOf()

    /**
     * The embedded object wins; otherwise the first system flagged as billing, or null if none is.
     */
    val billingSystem: ControlSystem?
        get() = embeddedBillingSystem ?: systems.values.firstOrNull { it.isBillingSystem == true }

    override fun extract(o: JSONObject) {

        super.extract(o)
        // Keys are read in order, and any missing or mistyped one throws, leaving the later fields
        // at their previous values.
        try {
            id = o.getInt("id")
            name = o.getString("name")
            customerId = o.getInt("customer_id")
            lockdownInitiated = o.getBoolean("lockdown_initiated")
            billingSystemId = o.getInt("billing_control_system_id")


            if (o.has("billing_control_system")) {
                embeddedBillingSystem = ControlSystem(o.getJSONObject("billing_control_system"))
            }
        } catch (e: Exception) {
            return
        }

    }
}
