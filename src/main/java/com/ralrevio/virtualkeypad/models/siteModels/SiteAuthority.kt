/*
 * Builds a user's permissions for one site from JSON: each credential's panels are merged into
 * per-door flags and site-wide capabilities.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model
import org.json.JSONObject

class SiteAuthority : Model() {

    var userId = 0;
    var siteId = 0;

    var credentials = mutableListOf<SiteCredentialAuthority>()

    var canReset = false;
    var canLockdown = false;
    var canOverride = false;
    var accessibleDoors = mutableListOf<Int>()
    val doorPermsAccess = mutableMapOf<Int, Boolean>()
    val doorPermsLockUnlock = mutableMapOf<Int, Boolean>()

    override fun extract(o: JSONObject){
        super.extract(o)

        userId = o.getInt("user_id")
        siteId = o.getInt("site_id")
        var credentials = o.getJSONArray("credentials")

        // Appends to the existing list, so extracting twice accumulates credentials.
        for(i in 0 until credentials.length()){

            this.credentials.add(SiteCredentialAuthority(credentials.getJSONObject(i)))


        }

        for(credential in this.credentials){

            for(panel in credential.panels){

                // A door reachable through several panels appears here once per panel.
                accessibleDoors.addAll(panel.accessibleDoors)

                panel.accessibleDoors.forEach {

                    doorPermsAccess[it] = true

                    // Once any panel grants lock/unlock for a door, the flag stays true: false
                    // then true gives true.
                    doorPermsLockUnlock[it] = doorPermsLockUnlock[it] == true || panel.doorLockUnlock

                }



            }



        }

        // Each capability is true when at least one panel of any credential grants it.
        canLockdown = this.credentials.any { it.panels.any { it.lockdown } }
        canOverride = this.credentials.any { it.panels.any { it.lockdownOverride } }
        canReset = this.credentials.any { it.panels.any { it.sensorReset } }

    }

}
