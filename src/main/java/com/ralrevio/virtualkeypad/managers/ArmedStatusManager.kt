package com.ralrevio.virtualkeypad.managers

import android.content.Intent

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.ArmedStatusAPI
import com.ralrevio.virtualkeypad.api.ArmingAPI
import com.ralrevio.virtualkeypad.api.ArmingError
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.api.UserCodeError
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.APArmedStatus
import com.ralrevio.virtualkeypad.models.AreaArmedStatus
import com.ralrevio.virtualkeypad.models.ArmedStatus
import com.ralrevio.virtualkeypad.models.ArmingOption
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.GuestArmedStatus
import com.ralrevio.virtualkeypad.models.HAArmedStatus
import com.ralrevio.virtualkeypad.models.HSAArmedStatus
import com.ralrevio.virtualkeypad.models.SingledArmedStatus

import org.jetbrains.anko.bundleOf
import org.json.JSONException

/**
 * Manages the armed status of the currently selected panel: fetching it, as well as actually
 * changing the current armed state.
 */
object ArmedStatusManager {
    /**
     * Returns whether or not this system supports instant arming for the given option.
     *
     * Both the system's capabilities.instantArming and the option itself must allow it.
     */
    fun supportsInstant(system: ControlSystem?, option: ArmingOption?): Boolean {
        // A null option, or a system with no capabilities, gives false.
        return option != null && (system?.capabilities?.instantArming ?: false) && option.canArmInstant()
    }


    /**
     * Provides arming levels used by the different armed modes
     */
    enum class Level(internal val getLevels: () -> String): Armable {
        /**
         * Read at call time from the last fetched status. This is an empty string when no status
         * has been fetched yet.
         */
        ALL({ armedStatus?.levels ?: "" }),
        PERIMETER({ "1" }),
        SLEEP({ "1,2" });

        /**
         * Arm and disarm use the same level string for every Level.
         */
        override fun armLevels()    : String = getLevels()
        override fun disarmLevels() : String = getLevels()
    }
    /**
     * Provides arming types used by various panels
     */
    enum class Mode(val armType: String) {
        FORCE("force"),
        BYPASS("bypass"),
        REFUSE("refuse")
    }

    /**
     * Provides arming / disarmed versions of levels used
     */
    interface Armable {
        fun armLevels() : String
        fun disarmLevels() : String
    }

    var ARM_DISARM_SUCCESSFUL = "com.ralrevio.joule:ARM_DISARM_SUCCESSFUL"
        private set

    var armedStatus: ArmedStatus? = null
    var armedStatusPromise: Promissory<ArmedStatus>? = null

    /** Arming system type of the current system's panel, as last reported */
    var armingSystem: String? = null

    /**
     * Changing systems or logging out drops the cached status and pending fetch, so one panel's or
     * user's status is never served for another.
     */
    init {
        ControlSystemsManager.onChange { _, _ -> clear() }
        LoginManager.onLogout { clear() }
    }

    fun clear() {
        armedStatus = null
        armedStatusPromise?.clear()
        armedStatusPromise = null
    }

    suspend fun getArmedStatus(legacyId: String, panelId: Int) : ArmedStatus{
        // Concurrent callers share one fetch. Once a promise exists, later calls reuse its result
        // whatever legacyId and panelId they pass, until clear() runs.
        if (armedStatusPromise == null) {
            armedStatusPromise = Promissory {
                fetchArmedStatus(legacyId, panelId)
            }
        }
        return armedStatusPromise?.get()!!
    }

    /**
     * Fetches and parses the current system's armed status.
     *
     * If the response's arming_system is AREA and the current system is a single area panel, it
     * will return a SingledArmedStatus. If it is HSAWG, it will return a GuestArmedStatus.
     * Otherwise, it will create the appropriate internal type based on the arming_system attribute
     * of the response and return that.
     *
     * In addition, for HSAWG and AREA systems, the user's authorities are fetched.
     *
     * @returns The parsed arming status model
     * @throws UserCodeError if no user code is available
     * @throws ArmingError if the response could not be parsed
     */
    private suspend fun fetchArmedStatus(legacyId: String, panelId: Int) : ArmedStatus {
        // The current usercode is used first. Fetching the code for panelId is only a fallback.
        val uc = ControlSystemsManager.currentUsercode ?: ControlSystemsManager.getUsercode(panelId)
        uc ?: throw UserCodeError(R.string.invalid_usercode)

        return fetchArmedStatus(legacyId, panelId, uc)

    }

    suspend fun fetchArmedStatus(legacyId: String, panelId: Int, code: String): ArmedStatus {
        try {
            val response = APIParser.parseResponse {
                JobStatusManager.waitOnJob(ArmedStatusAPI.getArmedStatus(legacyId, panelId, code))
            }
            try {

                return setArmedStatus(legacyId, response, panelId)
            } catch (e: JSONException) {
                throw ArmingError(response, e)
            }

        } catch (e: RejectionError) {
            // A rejection is turned into the error type chosen by APIParser.
            throw APIParser.errorFor(e)
        }
    }

    private suspend fun setArmedStatus(legacyId: String, response: APIResponse, panelId: Int): ArmedStatus {

        // A body without a "response" object or "arming_system" string throws JSONException, which
        // callers turn into ArmingError.
        val statusResp = response.`object`!!.getJSONObject("response")
        val armingSystemName = statusResp.getString("arming_system")

        val status = when (armingSystemName) {
            "HSAWG" -> {
                // Failing to fetch authorities is ignored, so the armed status is still parsed and
                // returned.
                try {
                    UserAuthorityManager.getAuthorities(ControlSystemsManager.currentSystem)
                } catch (e: Exception) {
                }

                GuestArmedStatus()
            }
            "AREA" -> {
                try {
                    UserAuthorityManager.getAuthorities(ControlSystemsManager.currentSystem)
                } catch (e: Exception) {
                }

                // Only an explicit true picks SingledArmedStatus. A missing system or capability
                // gives AreaArmedStatus.
                if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) SingledArmedStatus()
                else AreaArmedStatus()
            }
            "HA" -> HAArmedStatus()
            "HSA" -> HSAArmedStatus()
            else -> APArmedStatus()
        }

        // Fields are extracted from the body first, and then the identifiers from this request are
        // set.
        status.extract(statusResp)
        status.legacyId = legacyId
        status.panelId = panelId

        val keypadType = ControlSystemsManager.checkKeypadType()

        // Any keypad type other than NORMAL relabels the home action as "stay" for HSA and HA
        // statuses.
        if (keypadType != SystemOptionsManager.KEYPAD_TYPE.NORMAL) {
            if (status is HSAArmedStatus)
                status.setHomeLabel(R.string.stay)
            else if (status is HAArmedStatus)
                status.setHomeLabel(R.string.stay)
        }

        // Shared state is updated only when the response is for the current system's panel.
        // Statuses for other panels are returned but not cached, and armingSystem keeps its old
        // value.
        if (ControlSystemsManager.currentSystem != null &&
                ControlSystemsManager.currentSystem?.panel?.legacyId == legacyId) {
            armingSystem = armingSystemName
            ControlSystemsManager.currentSystem!!.panel!!.armingSystem = this.armingSystem!!
            armedStatus = status
        }

        return status
    }

    /**
     * Convenience method for arming from the UI.  This will provide analytics reporting on the
     * arming attempt.  If instant is omitted, it will default to false.
     */
    suspend fun uiArm(legacyId: String, areas: String, m: Mode, panelId: Int,
              usercode: String = ControlSystemsManager.currentUsercode!!, instant: Boolean = false,
              systemType: String) : ArmedStatus  {

        // Analytics are logged before the request, so failed and rejected attempts are counted
        // too.
        Logger.log(Logger.Level.ANALYTICS, "Arming", "Armed",
                bundleOf(Pair("System_Type", systemType))
        )

        if (instant)
        {
            Logger.log(Logger.Level.ANALYTICS, "Arming", "Armed Instant")
        }
        return arm(legacyId, areas, m, panelId, usercode, instant)
    }

    /**
     * Convenience method for arming from the background.  This will not report analytics.  If
     * instant is omitted, it will default to false.
     */
    suspend fun backgroundArm(legacyId: String, areas: String, m: Mode, panelId: Int,
                      usercode: String = ControlSystemsManager.currentUsercode!!,
                      instant: Boolean = false) : ArmedStatus {
        return arm(legacyId, areas, m, panelId, usercode, instant)
    }

    suspend private fun arm(legacyId: String, areas: String, m: Mode, panelId: Int,
                                    usercode: String, instant: Boolean): ArmedStatus {

        try {
            val response = APIParser.parseResponse {
                JobStatusManager.waitOnJob(ArmingAPI.arm(panelId, areas, m.armType, usercode, instant))
            }

            // The broadcast goes out once the job succeeds and before parsing, so listeners are
            // notified even if parsing then fails with ArmingError.
            VirtualKeypadApplication.getInstance()
                    .sendBroadcast(Intent(ARM_DISARM_SUCCESSFUL))

            try {
                return setArmedStatus(legacyId, response, panelId)

            } catch (e: JSONException) {
                throw ArmingError(response)
            }

        } catch (e: RejectionError) {
            // A rejected request can still carry a status body. The cached status is refreshed
            // from it, but ArmingError is thrown either way. A JSONException while parsing that
            // body escapes instead of ArmingError.
            if (e.response?.`object`?.has("response") == true) {
               setArmedStatus(legacyId, e.response!!, panelId)
            }
            throw ArmingError(e.response)
        }
    }

    /**
     * Convenience method for disarming from the UI.  This will provide analytics reporting on the
     * disarming attempt.
     */
    suspend fun uiDisarm(armable: Armable = Level.ALL, systemType: String) : ArmedStatus {
        Logger.log(Logger.Level.ANALYTICS, "Arming", "Disarmed",
                bundleOf(Pair("System_Type", systemType))
        )
        return disarm(armable)
    }

    /**
     * Convenience method for disarming from the background.  This will not report analytics.
     */
    suspend fun backgroundDisarm(armable: Armable = Level.ALL) : ArmedStatus {
        return disarm(armable)
    }

    suspend private fun disarm(armable: Armable) : ArmedStatus {
        val levels = armable.disarmLevels()

        // Disarm always targets the current system and throws if there is none or it has no panel.
        val legacyId = ControlSystemsManager.currentSystem!!.panel!!.legacyId
        val panelId = ControlSystemsManager.currentSystem!!.id

        try {
            val response = APIParser.parseResponse {
                JobStatusManager.waitOnJob(ArmingAPI.disarm(panelId, levels))
            }

            VirtualKeypadApplication.getInstance()
                    .sendBroadcast(Intent(ARM_DISARM_SUCCESSFUL))

            try {
                return setArmedStatus(legacyId, response, panelId)
            } catch (e: JSONException) {
                throw ArmingError(response)
            }

        } catch (e: RejectionError) {

            if (e.response?.`object`?.has("response") == true) {
               setArmedStatus(legacyId, e.response!!, panelId)
            }

            throw ArmingError(e.response)
        }
    }
}
