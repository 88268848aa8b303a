/*
 * Holds the editable settings of a site profile: a name, a manager-first setting, an auth type and
 * a lockdown flag. The copy constructor and isEqual both cover exactly these four fields, so a
 * copy can be compared with its source. The options getter turns the lockdown flag and the auth
 * type into a map of named boolean flags.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.SiteProfileEditActivity
import com.ralrevio.virtualkeypad.models.Model

import java.util.HashMap

class UiProfile() : Model() {
    var name: String = ""
    var managerFirst: SiteProfile.ManagerFirstSetting = SiteProfile.ManagerFirstSetting.OFF
    var authType: SiteProfileEditActivity.AuthType = SiteProfileEditActivity.AuthType.CARD
    var lockdownEnabled: Boolean = false

    constructor(other: UiProfile) : this() {
        name = other.name
        lockdownEnabled = other.lockdownEnabled
        authType = other.authType
        managerFirst = other.managerFirst
    }

    fun isEqual(other: UiProfile): Boolean {
        return (name == other.name
            && lockdownEnabled == other.lockdownEnabled
            && authType == other.authType
            && managerFirst == other.managerFirst)
    }

    /**
     * A new map is built on every read. The three lockdown keys all follow lockdownEnabled, and
     * five keys are always true. At most one of cardPPin and dualAuth is true; for example,
     * authType CARD leaves both false.
     */
    val options: HashMap<String, Boolean>
        get() {
            val options = HashMap<String, Boolean>()
            options["snsrReset"] = lockdownEnabled
            options["lckdwn"] = lockdownEnabled
            options["lkdnOvrrd"] = lockdownEnabled
            options["dLckUlck"] = true
            options["doorAccss"] = true
            options["outputsOn"] = true
            options["userCodes"] = true
            options["scheds"] = true
            options["cardPPin"] = authType == SiteProfileEditActivity.AuthType.CARDPPIN
            options["dualAuth"] = authType == SiteProfileEditActivity.AuthType.DUALAUTHORITY
            return options
        }
}
