/*
 * Holds the current user's permissions for the selected control system as process-wide nullable
 * values, where null means not yet known. setConnectPermissions fills them from a connect result's
 * "response" object and broadcasts a change when any recognized key is present. getAuthorities
 * then fetches the full authority record and fills only the values still null, so values from the
 * connect result win. The init block registers a ControlSystemsManager change listener that sets
 * all thirteen values back to null, so the next system starts unknown.
 */
package com.ralrevio.virtualkeypad.managers

import android.content.Intent

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.UserAuthoritiesApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.UserCodeAuthority

import org.json.JSONObject

object UserAuthorityManager {
    internal fun setConnectPermissions(result: JSONObject) {
        // A missing or non-object "response" becomes an empty object, so no key matches, nothing
        // is stored and no broadcast is sent.
        val response: JSONObject = result.optJSONObject("response") ?: JSONObject()

        // Set whenever a recognized key is present, even if the stored value does not change, so a
        // broadcast can go out with no real difference.
        var authoritiesChanged = false

        if (response.has(doorAccessFlag)) {
            // optString reads the value as text, so a numeric 1 also grants the permission; any
            // other value, such as 0, stores false rather than null.
            doorAccess = response.optString(doorAccessFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(doorLockUnlockFlag)) {
            doorLockUnlock = response.optString(doorLockUnlockFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(lockdownFlag)) {
            lockdown = response.optString(lockdownFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(profilesFlag)) {
            profiles = response.optString(profilesFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(schedulesFlag)) {
            schedules = response.optString(schedulesFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(userCodesFlag)) {
            user_codes = response.optString(userCodesFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(cancelVerifyFLag)) {
            cancelVerify = response.optString(cancelVerifyFLag) == "1"
            authoritiesChanged = true
        }
        if (response.has(bypassFlag)) {
            bypass = response.optString(bypassFlag) == "1"
            authoritiesChanged = true
        }
        if (response.has(armableAreasFlag)) {
            // The list is built by UserCodeAuthority from the whole response object, not from the
            // single key tested here.
            armableAreas = UserCodeAuthority.extractArmableAreas(response)
            authoritiesChanged = true
        }
        if (response.has(disarmableAreasFlag)) {
            disarmableAreas = UserCodeAuthority.extractDisarmableAreas(response)
            authoritiesChanged = true
        }
        if (response.has(accessibleDoorsFlag)) {
            accessibleDoors = UserCodeAuthority.extractAccessibleDoors(response)
            authoritiesChanged = true
        }

        // One broadcast per call, however many keys matched.
        if (authoritiesChanged) {
            val localIntent = Intent(MenuActivity.AUTHORITY_CHANGED_ACTION)
            VirtualKeypadApplication.getInstance().sendBroadcast(localIntent)
        }
    }

    /**
     * Suspends until the request completes; a null system returns at once and leaves every value
     * unchanged.
     */
    suspend fun getAuthorities(system: ControlSystem?) {
        if (system == null) return
        val parser = APIParser
        try {
            val authority = try {
                // newInstance creates an empty UserCodeAuthority that the parser fills from the
                // awaited response.
                parser.namedSingletonParser.parse(
                    UserAuthoritiesApi.getAuthorities(system.id).await(), UserCodeAuthority::class.java.newInstance())
            } catch (e: Exception) {
                // Request and parse failures are converted by the parser into its error type and
                // caught by the outer handler.
                throw parser.errorFor(e)
            }
            // Values already set from connect permissions take precedence over the fetched ones
            authority.apply {
                // The elvis keeps any non-null current value; for example, doorAccess false from a
                // connect result stays false even if the fetch says true. Some values come from
                // differently named properties, such as profilesProgramming. No broadcast is sent
                // here.
                UserAuthorityManager.doorAccess = UserAuthorityManager.doorAccess ?: this.doorAccess
                UserAuthorityManager.doorLockUnlock = UserAuthorityManager.doorLockUnlock ?: this.doorLockUnlock
                UserAuthorityManager.lockdown = UserAuthorityManager.lockdown ?: this.lockdown
                UserAuthorityManager.profiles = UserAuthorityManager.profiles ?: this.profilesProgramming
                UserAuthorityManager.schedules = UserAuthorityManager.schedules ?: this.schedulesProgramming
                UserAuthorityManager.user_codes = UserAuthorityManager.user_codes ?: this.userCodesProgramming
                UserAuthorityManager.cancelVerify = UserAuthorityManager.cancelVerify ?: this.cancelVerifyAlarm
                UserAuthorityManager.bypass = UserAuthorityManager.bypass ?: this.bypass
                UserAuthorityManager.armableAreas = UserAuthorityManager.armableAreas ?: this.armableAreas
                UserAuthorityManager.disarmableAreas = UserAuthorityManager.disarmableAreas ?: this.disarmableAreas
                UserAuthorityManager.accessibleDoors = UserAuthorityManager.accessibleDoors ?: this.accessibleDoors
                // No connect key exists for sensorReset or lockdownOverride, so only this fetch
                // sets them.
                UserAuthorityManager.sensorReset = UserAuthorityManager.sensorReset ?: this.sensorReset
                UserAuthorityManager.lockdownOverride = UserAuthorityManager.lockdownOverride ?: this.lockdownOverride
            }
        } catch (e: Exception) {
            // Failures while fetching authorities are ignored; current values stay as they are
        }
    }

    /**
     * Registered on first access of the object; the listener ignores both arguments it receives.
     */
    init {
        ControlSystemsManager.onChange { _, _ ->
            bypass = null
            doorAccess = null
            doorLockUnlock = null
            lockdown = null
            profiles = null
            schedules = null
            user_codes = null
            cancelVerify = null
            armableAreas = null
            disarmableAreas = null
            accessibleDoors = null
            sensorReset = null
            lockdownOverride = null
        }
    }

    /**
     * True or false once known; null until a connect result or fetch supplies it after the last
     * reset.
     */
    var doorAccess: Boolean? = null
    var doorLockUnlock: Boolean? = null
    var lockdown: Boolean? = null
    var profiles: Boolean? = null
    var schedules: Boolean? = null
    var user_codes: Boolean? = null
    var cancelVerify: Boolean? = null
    var bypass: Boolean? = null

    /**
     * Numbers of areas and doors; null means unknown, which differs from an empty list.
     */
    var armableAreas: List<Int>? = null
    var disarmableAreas: List<Int>? = null
    var accessibleDoors: List<Int>? = null

    var sensorReset: Boolean? = null
    var lockdownOverride: Boolean? = null

    /**
     * Keys read from the connect response; for the three list keys only their presence is checked
     * here.
     */
    private val doorAccessFlag = "door_access"
    private val doorLockUnlockFlag = "door_lock_unlock"
    private val lockdownFlag = "lockdown"
    private val profilesFlag = "profiles"
    private val schedulesFlag = "schedules"
    private val userCodesFlag = "user_codes"
    private val cancelVerifyFLag = "cancel_verify"
    private val bypassFlag = "bypass"
    private val armableAreasFlag = "user_code_armable_areas"
    private val disarmableAreasFlag = "user_code_disarmable_areas"
    private val accessibleDoorsFlag = "user_code_accessible_doors"
}
