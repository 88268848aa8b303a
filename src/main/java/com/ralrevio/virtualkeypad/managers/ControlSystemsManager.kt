/*
 * Keeps the control systems that the logged-in users can reach, tracks which one is current, and
 * stores per-system settings through DataManager. Lists are loaded per accessible user id through
 * promises, which calls getSystemsByUser. That method pages through loadSystemList, filters the
 * results, fetches onboarding for DIY systems and replaces the shared systems map. Assigning
 * currentSystem clears SiteManager.currentSite, notifies listeners with the old and new values
 * before storing the new one, and resets connected. setSystem(id) only looks in systems, so get or
 * getAll must have filled it first; otherwise it falls back to forgetPanels.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.ControlSystemAPI
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemCapabilities
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.OnboardingAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.util.concurrent.ConcurrentLinkedQueue

object ControlSystemsManager {
    const val SYSTEM_ID = "SYSTEM_ID"

    enum class Event { CONNECT, DISCONNECT, EVENT_CHANGE }

    /**
     * Keyed by a user's accessibleId, and each key is resolved by getSystemsByUser. get(reload =
     * true) and forgetPanels both clear it.
     */
    val promises = Polyssory<Int, List<ControlSystem>> {
        it ->
        getSystemsByUser(it)
    }
    /**
     * Each listener receives the previous and the new current system; onChange adds to this queue.
     */
    var listeners : ConcurrentLinkedQueue<(ControlSystem?, ControlSystem?) -> Unit> = ConcurrentLinkedQueue()
    /**
     * Names the entry in the "defaults" bundle that holds the default panel id; init assigns the
     * same value again.
     */
    private var key = "defaultSystem"

    var currentSystem: ControlSystem? = null
        set(value) {
            // The site is cleared before the equality check, so assigning the system that is
            // already current still drops the current site.
            if(SiteManager.currentSite != null) {
                SiteManager.currentSite = null
            }
            if(field == value) return;
            // A fresh Exception is passed only so the log records the caller's stack.
            Logger.log(Logger.Level.DEBUG, "SystemChanged", "System set from ${field?.id} : ${value?.id}", Exception())
            // Listeners run before field is updated, so they still see the old system here; a
            // throwing listener is logged and the remaining ones still run.
            listeners.forEach {
                try {
                    it.invoke(field, value)
                }catch(e: Throwable) {
                    Logger.log(Logger.Level.ERROR, "Error", e.message, e)
                }
            }
            field = value
            // Reached only on a real change, so reassigning the same system keeps the connection
            // flag.
            connected = false
        }

    /**
     * Fires the listeners with an arbitrary pair without touching currentSystem, the site or
     * connected.
     */
    fun manualBootKickListeners(oldSystem: ControlSystem?, newSystem: ControlSystem?) {
        listeners.forEach {
            try {
                it.invoke(oldSystem, newSystem)
            }catch(e: Throwable) {
                Logger.log(Logger.Level.ERROR, "Error", e.message, e)
            }
        }
    }

    /**
     * -1 means no preset; both values are read and reset by getAndClearPreset.
     */
    var presetId = -1
    var presetAccount = -1

    var currentUsercode: String? = null
    var systems: Map<Int, ControlSystem>? = null
    var connected = false
    /**
     * The explicit JVM names keep these functions from clashing with the getters and setter
     * generated for the properties of the same names.
     */
    @JvmName("currentSystemOf") fun getCurrentSystem() = currentSystem
    @JvmName("systemsOf") fun getSystems() = systems
    @JvmName("connectedOf") fun getConnected() = connected
    @JvmName("usercodeOf") fun setCurrentUsercode(code: String?) { currentUsercode = code }
    /**
     * Same JVM-name reason: the default getter names would collide with getUsercode, getPanelName
     * and getDefaultPanel.
     */
    val usercode @JvmName("usercodeValue") get() = getUsercode()
    val panelName @JvmName("panelNameValue") get() = getPanelName()
    val defaultPanel @JvmName("defaultPanelValue") get() = getDefaultPanel()
    init {
        key = let {
            "defaultSystem"
        }

        // Registered once, when the object is first initialised, so every later change of
        // currentSystem passes through ClearUsercodeOnChange.
        ControlSystemsManager.onChange {
            old, new ->
            ClearUsercodeOnChange(old, new)
        }

        LoginManager.onLogout {
            ClearCredentialsOnState(it)
        }

        key = let {
            "defaultSystem"
        }
    }

    /**
     * Clearing first makes the following promises.get load the current user's list again.
     */
    suspend fun get(reload: Boolean = false): List<ControlSystem> {
        if(reload) promises.clear()
        val user = UserManager.get()
        return promises.get(user.accessibleId)
    }

    /**
     * Loads every logged-in user's list concurrently, bypassing promises. Because each load
     * replaces systems, the map afterwards holds whichever user's list finished last.
     */
    suspend fun getAll(): Map<AppUser, List<ControlSystem>> {
        val users = LoginManager.users
        val copy = mutableMapOf<AppUser,List<ControlSystem>>()
        awaitAll(*users.map {
            suspend {
                val list = getSystemsByUser(it.accessibleId)
                copy[it] = list
            }
        }.toTypedArray())
        return copy

    }

    private suspend fun getSystemsByUser(id: Int): List<ControlSystem> {
        // An id with no matching user returns an empty list and leaves systems untouched.
        val user = LoginManager.users.find { it.accessibleId == id } ?: return listOf()
        // A page that comes back null counts as empty.
        val pager = Pager<ControlSystem>({ page -> loadSystemList(id, user, page) ?: listOf() }, SystemIdSelector)
        val all = pager.loadAll()
        // A system is kept only if siteId is below zero and its servicesManager enables arming or
        // the full app. For example, siteId -1 with armingAppEnabled true is kept, siteId 5 is
        // dropped, and a null servicesManager is dropped.
        val systems = all.filter {
            it.siteId < 0 && (it.servicesManager?.armingAppEnabled == true || it.servicesManager?.fullAppEnabled == true)
        }
        // Onboarding for DIY systems is fetched in parallel on IO, and awaitAll waits for all of
        // it, so attributes are set before the map is published. A failure leaves default
        // attributes.
        systems.filter { it.isDIY }.map { sys ->
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val onboarding = getOnboarding(sys)
                    sys.attributes = onboarding
                }catch(e: Throwable) {
                    sys.attributes = OnboardingAttributes()
                }
            }
        }.awaitAll()
        // Replaces the shared map keyed by id; with duplicate ids the later entry wins.
        this.systems = systems.map { it.id to it }.toMap()
        return systems
    }

    suspend fun getOnboarding(c: ControlSystem): OnboardingAttributes {
        try {
            // Fetch and parse errors are converted by errorFor and then caught by the outer catch.
            // Callers therefore get default attributes instead of an exception.
            val onboarding = try {
                APIParser.namedSingletonParser.parse(fetchOnboarding(c).await(), OnboardingAttributes().javaClass.newInstance())
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            c.attributes = onboarding
        }catch (e: Throwable) {
            c.attributes = OnboardingAttributes()
        }
        return c.attributes!!
    }

    suspend fun getCapabilities(c: ControlSystem?): ControlSystemCapabilities {
        // A null system yields default capabilities without a request; unlike getOnboarding,
        // request and parse errors propagate.
        c?: return ControlSystemCapabilities()
        val promise = ControlSystemAPI.getCapabilities(c.id)
        val capabilities = try {
            APIParser.namedSingletonParser.parse(promise.await(), ControlSystemCapabilities().javaClass.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        c.capabilities = capabilities
        return c.capabilities!!
    }

    /**
     * JSON building errors become ParseError and API rejections become RejectionError. On success
     * the same instance is returned.
     */
    suspend fun updateOnboarding(c: ControlSystem): ControlSystem {
        try {
            val onboarding = c.attributes!!.jsonify()
            try {
                ControlSystemAPI.updateOnboarding(c.id, onboarding).await()
                return c
            } catch (e: APIError) {
                throw RejectionError(R.string.failed_to_update_panel, e.response)
            }
        } catch (e: JSONException) {
            throw ParseError(R.string.error_updating_system, e)
        }
    }

    suspend fun setSystem(id: Int) {
        // An unknown id, or systems still null, leads to forgetPanels, which also clears the
        // current system.
        val system = systems?.get(id)
        system?.let<ControlSystem, Unit> setSystem@{
            setSystem(it)
        } ?: run {
            forgetPanels()
        }
    }

    suspend fun setSystem(s: ControlSystem) {
        // The system becomes current and listeners fire before capabilities load, so a
        // capabilities failure throws with the switch already made.
        currentSystem = s

        WidgetManager.setSystem(s)

        getCapabilities(s)
    }

    fun onChange(l: (s1: ControlSystem?, s2: ControlSystem?) -> Unit) {
        listeners.add(l)
    }

    suspend fun refresh() {
        withContext(Dispatchers.Default) {
            refreshControlSystems()
        }
    }

    /**
     * A null id returns null. The fetched system is parsed fresh and is not stored in systems.
     */
    suspend fun showSystem(id: Int?): ControlSystem? {
        id ?: return null
        return try {
            APIParser.namedSingletonParser.parse(ControlSystemAPI.show(id).await(), ControlSystem().javaClass.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * Null when there is no current system or no saved code for it.
     */
    fun getUsercode(): String? {
        return currentSystem?.let {
            getUsercode(it.id)
        } ?: null
    }

    fun getUsercode(id: Int): String? {
        return getUsercode(id.toString())
    }

    fun getUsercode(id: String): String? {
        return DataManager.getString("usercodes", id)
    }

    /**
     * Both currentSystem and currentUsercode must be non-null, or this throws.
     */
    fun saveUsercode() {
        DataManager.putString("usercodes", currentSystem!!.id.toString(), currentUsercode!!)
    }

    fun forgetUsercode() {
        // Writing null removes the saved code for this system.
        DataManager.putString("usercodes", currentSystem!!.id.toString(), null)
    }


    fun getDisarmFingerprint(): Boolean {
        // With no current system the flag is read under the key "-1"; a missing entry reads as
        // false.
        return DataManager.getBool("disarmFingerprints",
            (currentSystem?.id ?: -1).toString()
        )
    }

    fun setDisarmFingerprint(toUse: Boolean) {
        DataManager.putBool("disarmFingerprints", (currentSystem?.id
            ?: -1).toString(), toUse)
    }

    fun getDefaultPanel(): Int {
        // Returns -1 when no default has been saved.
        return DataManager.getInt("defaults", key)
    }

    /**
     * A null id is stored as -1. The default site is forgotten so that the panel becomes the only
     * saved default.
     */
    fun saveDefaultPanel(id: Int? = currentSystem?.id) {
        DataManager.putInt("defaults", key, id ?: -1)
        SiteManager.forgetDefaultSite()
    }

    fun forgetDefaultPanel() {
        DataManager.putInt("defaults", key, -1)
    }

    fun setPresetAccountId(accountId: Int) {
        presetAccount = accountId
    }

    fun setPresetSystem(panelId: Int) {
        presetId = panelId
    }

    fun getAndClearPreset(): Int {
        // A preset panel id wins; otherwise the account is looked up. For example, presetId -1 and
        // presetAccount 1234 give the id of the system whose accountNumber is 1234, or -1. Both
        // presets are then reset.
        val found = if(presetId < 0) getSystemByAccountNumber(presetAccount) else presetId
        presetId = -1
        presetAccount = -1
        return found
    }

    fun getSystemByAccountNumber(accountNumber: Int): Int {
        // Returns the first match, or -1 when nothing matches or systems is null.
        return systems?.values?.find { it.panel.accountNumber == accountNumber}?.id ?: -1
    }

    fun forgetPanels() {
        ControlSystemsManager.currentSystem = null
        // An empty map rather than null, so showTutorial then returns true for a DIY user.
        systems = mutableMapOf()
        promises.clear()
    }

    fun getPanelName(): String {
        return currentSystem?.name ?: ""
    }

    fun setPanelName(name: String) {
        // Stored separately from the model; getPanelName returns currentSystem.name, not this
        // value.
        DataManager.putString("panel_names", currentSystem!!.id.toString(), name)
    }

    fun showTutorial(): Boolean {
        return showTutorial(currentSystem)
    }

    fun showTutorial(system: ControlSystem? = currentSystem): Boolean {
        // True only for a DIY user who has no loaded systems, or whose DIY system's onboarding is
        // not COMPLETE. A null systems map does not count as empty.
        if(UserManager.user != null && UserManager.user!!.isDIY) {
            if(systems?.isEmpty() == true) {
                return true
            }
            if (system?.isDIY == true) {
                if(system.attributes?.state != OnboardingAttributes.State.COMPLETE) {
                    return true
                }
            }
        }
        return false
    }

    suspend fun checkKeypadType(): SystemOptionsManager.KEYPAD_TYPE {
        // Only a panel with arming system "HA" and family XT30 whose model, lowercased, is icomsl,
        // cellcomsl or dualcom loads system options and returns their keypad type. Everything else
        // returns NORMAL.
        val isXT30 = currentSystem?.panel?.armingSystem == "HA"
        val hardware = currentSystem?.panel?.hardwareFamily
        if(isXT30 && hardware == ControlSystemPanel.Family.XT30) {
            when(currentSystem?.panel?.hardwareModel?.toLowerCase()) {
                "icomsl" -> {
                    // The options are loaded before keypadType is read, so the value matches this
                    // panel.
                    SystemOptionsManager.get()
                    return SystemOptionsManager.keypadType
                }
                "cellcomsl" -> {
                    SystemOptionsManager.get()
                    return SystemOptionsManager.keypadType
                }
                "dualcom" -> {
                    SystemOptionsManager.get()
                    return SystemOptionsManager.keypadType
                }
            }
        }
        return SystemOptionsManager.KEYPAD_TYPE.NORMAL
    }

    fun isCOMPanelType(system: ControlSystem?): Boolean {
        val hardware = system?.panel?.hardwareModel ?: return false
        // The match is case-sensitive, unlike checkKeypadType. "MiniCellCom" counts here but has
        // no branch there.
        when(hardware) {
            "MiniCellCom" -> return true
            "CellComSL" -> return true
            "DualCom" -> return true
            "iComSL" -> return true
        }
        return false
    }
}
