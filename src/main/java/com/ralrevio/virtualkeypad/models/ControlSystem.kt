package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.DataManager

import java.util.Locale

import org.json.JSONObject

/**
 * A representation of the `ControlSystem` data model present
 * in the back end systems. A control system represents
 * a security panel installed at a site.
 */
class ControlSystem : SecurityUnit {

    /**
     * The ID of the control system within the back end systems.
     */
    override var id: Int = 0

    /**
     * The site ID of the control system within the back end systems.
     */
    var siteId: Int = -1

    /**
     * The ID of the customer that owns the account that this control system is associated
     * with.
     */
    override var customerId: Int = 0

    /**
     * The name of the control system.
     */
    override var name: String = ""
        get() = DataManager.getString("panel_names", id.toString()) ?: field
        /**
         * Setting writes only the backing field; a name stored under "panel_names" for this id
         * still wins when read.
         */
        set

    /**
     * The user's postal code.
     */
    var postalCode = ""

    /**
     * If this control system is a DIY (set up by the user).
     */
    var isDIY: Boolean = false

    /**
     * Is this control system a Site Billing control system.
     */
    var isBillingSystem: Boolean = false

    /**
     * If this control system is in onboarding, this contains the state of the system
     */
    var attributes: OnboardingAttributes? = null

    /**
     * The panel pertaining to the control system.
     */
    var panel = ControlSystemPanel()

    /**
     * The capabilities of this control system.
     */
    var capabilities: ControlSystemCapabilities? = null

    /**
     * The services manager for this control system.
     */
    var servicesManager: ControlSystemServices? = null

    /**
     * The intended usage of the panel
     */
    var intendedUsage = IntendedUsage.UNKNOWN

    /**
     * Initializes an empty control system object.
     */
    constructor()

    /**
     * Initializes a control system using the JSON data provided.
     */
    constructor(o: JSONObject) : this() {
        extract(o)
    }

    override fun extract(o: JSONObject) {
        super.extract(o)

        this.id = o.getInt("id")
        // An absent site_id gives -1, the same as the field default.
        this.siteId = o.optInt("site_id", -1)
        this.customerId = o.optInt("customer_id")
        this.name = o.getString("name")
        this.postalCode = o.optString("postal_code")
        // Only the first panel is used; a missing or empty "panels" array throws JSONException.
        val rawPanel = o.getJSONArray("panels").getJSONObject(0)
        this.panel = ControlSystemPanel(rawPanel)

        // A missing or null services_manager still yields a default ControlSystemServices, so
        // servicesManager is non-null after extract.
        this.servicesManager = if (o.isNull("services_manager")) {
            ControlSystemServices()
        } else {
            ControlSystemServices(o.getJSONObject("services_manager"))
        }

        this.isDIY = o.getBoolean("diy")

        this.isBillingSystem = o.optBoolean("site_billing_control_system")

        // Text such as "door access" maps to DOOR_ACCESS. An absent value gives an empty string,
        // which valueOf rejects, so it becomes UNKNOWN like any unlisted text.
        this.intendedUsage = try {
            IntendedUsage.valueOf(
                o.optString("intended_usage").replace(" ", "_").uppercase(Locale.getDefault())
            )
        } catch (e: IllegalArgumentException) {
            IntendedUsage.UNKNOWN
        }
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()

        o.put("id", id)
        // Read through the getter, so a locally stored name is written instead of the server name.
        o.put("name", name)
        o.put("diy", isDIY)

        return o
    }

    /**
     * Creates attributes on first use, so a state can be set on a system that had none.
     */
    fun setOnboardingState(value: OnboardingAttributes.State) {
        if (attributes == null) {
            attributes = OnboardingAttributes()
        }
        attributes!!.state = value
    }

    enum class IntendedUsage {
        DOOR_ACCESS,
        ELEVATOR,

        UNKNOWN
    }
}
