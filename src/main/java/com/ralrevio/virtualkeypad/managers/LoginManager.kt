/*
 * LoginManager keeps the process-wide login state: token, email, the user list, customers and the
 * current user. It also runs login, two-factor setup, user switching and logout. Login goes
 * through TfaFragment.tfaValidate, and the resulting users are passed to saveLogin. saveLogin
 * fills the fields, persists email, token and visible email through DataManager, hands the list to
 * authPromise and calls the login listeners. completeLogin then waits on authPromise, re-applies
 * the current user and fetches account data in parallel. logout and changeUser call the logout
 * listeners first, and restoreLogin reads the persisted values back.
 */
package com.ralrevio.virtualkeypad.managers

import android.content.Context
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.Customer
import com.ralrevio.virtualkeypad.models.TfaSession
import com.ralrevio.virtualkeypad.models.TfaSettings
import io.sentry.Sentry
import io.sentry.event.UserBuilder
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentLinkedQueue

object LoginManager {
    var authToken: String? = null

    var users: List<AppUser> = listOf()

    var customers: List<Customer?> = listOf()

    var currentUser: AppUser? = null

    /**
     * Recomputed on every read by matching a customer's id against the current user's
     * accessibleId. It is null when nothing matches.
     */
    val currentCustomer: Customer?
        get() = customers.find { it?.id == currentUser?.accessibleId }

    var email: String? = null

    var visibleEmail: String? = null
        set(it) {
            field = it
            Sentry.getContext().user = UserBuilder().setEmail(visibleEmail).build()
        }

    /**
     * saveLogin and changeUser (with a non-null user) set this to true. logout and the full-logout
     * listener clear it. restoreLogin derives it from the stored email and token.
     */
    var loggedIn = false
    // Set while AdminActivity is open.
    var inAdministration = false
    /**
     * These plain functions repeat the property getters under separate JVM names, because names
     * like getCurrentUser are already taken by the generated accessors. Java callers use
     * currentUserOf and the matching names.
     */
    @JvmName("currentUserOf") fun getCurrentUser() = currentUser
    @JvmName("emailOf") fun getEmail() = email
    @JvmName("authTokenOf") fun getAuthToken() = authToken
    @JvmName("visibleEmailOf") fun getVisibleEmail() = visibleEmail

    /**
     * Listeners run in the order they were added, since the queue iterates first-in first-out. The
     * concurrent queue lets listeners be added while another thread iterates. Login listeners
     * receive the email; logout listeners receive a State.
     */
    var loginListeners = ConcurrentLinkedQueue<(String?) -> Unit>()
    var logoutListeners = ConcurrentLinkedQueue<(State) -> Unit>()

    /**
     * The block calls the authenticate endpoint and parses the user list, turning any failure into
     * an APIParser error. It then loads customers and the visible email, and picks currentUser by
     * matching the email of the user UserManager returns. The block's value is the user list.
     */
    var authPromise = Promissory {
        users = try {
            APIParser.v2ArrayParser.parse(LoginAuthenticate()().await(), AppUser::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        val user = UserManager.get()
        val person = PersonsManager.get(user.personId)
        customers = UserManager.fetchCustomerInformation(users)
        visibleEmail = person.visibleEmail
        DataManager.putString("login", "visible_email", visibleEmail)
        currentUser = users.find { it.email == user.email }
        users
    }

    init {
        // Registered before the token-clearing listener below, so LoginFullLogoutListener always
        // runs first on every logout.
        onLogout(LoginFullLogoutListener)
        onLogout {
            // changeUser passes State(false) and logout passes State(true). Only the State that
            // reports isFullLogout clears the token and replaces authPromise.
            if (it.isFullLogout) {
                authToken = null
                loggedIn = false
                // Only a full logout rebuilds the promise, so the
                // next login fetches fresh users instead of reusing the old list.
                authPromise = Promissory {
                    users = try {
                        APIParser.v2ArrayParser.parse(LoginAuthenticate()().await(), AppUser::class.java)
                    } catch (e: Exception) {
                        throw APIParser.errorFor(e)
                    }
                    val user = UserManager.get()
                    val person = PersonsManager.get(user.personId)
                    customers = UserManager.fetchCustomerInformation(users)
                    visibleEmail = person.visibleEmail
                    DataManager.putString("login", "visible_email", visibleEmail)
                    currentUser = users.find { it.email == user.email }
                    users
                }
            }
        }
    }

    /**
     * The real request is made through the session maker inside tfaValidate. Whatever tfaValidate
     * returns is cast to the user list.
     */
    @Throws(TfaFragment.TFAValidationError::class)
    suspend fun login(email: String, password: String, activity: ApplicationActivity, caller: TfaFragment.CALLER = TfaFragment.CALLER.login): List<AppUser> {
        return TfaFragment.tfaValidate(
            activity,
            LoginSessionMaker(email, password),
            caller
        ) as List<AppUser>
    }

    /**
     * Status 201 or 209 means a second factor is required, so a TfaSession is returned with the
     * typed email attached. Any other parsed response is read as the user list. The return type is
     * Any? so the caller can tell the two cases apart.
     */
    internal suspend fun login(email: String, password: String, tfaOption: TfaSession.TFA_OPTION? = null): Any? {
        val response = APIParser.parse { LoginResponse(email, password, tfaOption)() }
        return if (response.statusCode == HttpURLConnection.HTTP_CREATED || response.statusCode == 209) {
            try {
                APIParser.plainSingletonParser.parse(response, TfaSession()).apply {
                    fullEmailAddress = email
                }
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        } else try {
            APIParser.v2ArrayParser.parse(response, AppUser::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun combineUsers(theirToken: String?) {
        // Does nothing when no token is given.
        theirToken?.also { APIParser.parse { LoginCombineUsers(it)() } }
    }

    suspend fun fetch2faSettings() =
        try {
            // Parses the response into a fresh TfaSettings object.
            APIParser.plainSingletonParser.parse(LoginFetch2faSettings()().await(), TfaSettings())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    @Throws(TfaFragment.TFAValidationError::class)
    suspend fun set2faSettings(
        settings: TfaSettings,
        activity: ApplicationActivity,
        sessionToken: String? = null
    ): List<AppUser>? {
        return TfaFragment.tfaValidate(
            activity,
            Set2faSessionMaker(settings, sessionToken),
            TfaFragment.CALLER.settings
        ) as List<AppUser>?
    }
    /**
     * Without a sessionToken the settings are updated for the logged-in account through
     * updateTfaSettings. With a token they go through LoginSet2faSettings for a pending login. A
     * 204 response returns null because no verification step follows. A 201 response returns a
     * TfaSession that takes the stored email property, not a parameter.
     */
    internal suspend fun set2faSettings(settings: TfaSettings,
                               sessionToken: String? = null): TfaSession? {
        val response = when {
            sessionToken == null -> APIParser.parse { updateTfaSettings(settings) }
            else -> APIParser.parse { LoginSet2faSettings(settings, sessionToken)() }
        }
        return when (response.statusCode) {
            HttpURLConnection.HTTP_NO_CONTENT -> null
            HttpURLConnection.HTTP_CREATED -> {
                try {
                    APIParser.plainSingletonParser.parse(
                        response,
                        TfaSession()
                    ).apply {
                        fullEmailAddress = email
                        // Marks the session as coming from a settings update whenever no
                        // pending-login token was supplied.
                        fromUpdate = sessionToken == null
                    }
                } catch (e: Exception) {
                    throw APIParser.errorFor(e)
                }
            }
            else -> null
        }
    }

    /**
     * Both the session uuid and the code must be present. Otherwise a plain Exception is thrown
     * before any request is sent.
     */
    suspend fun validate2fa(tfaSession: TfaSession, code: String?): List<AppUser> {
        val sessionToken = tfaSession.uuid ?: throw Exception()
        val verificationCode = code ?: throw Exception()
        return try {
            APIParser.v2ArrayParser.parse(
                submitTfaCode(
                    sessionToken,
                    verificationCode
                ).await(),
                AppUser::class.java
            )
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * The server answers with a fresh user list. saveLogin then replaces the login while keeping
     * the current user's email selected.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val users = try {
            APIParser.v2ArrayParser.parse(LoginChangePassword(oldPassword, newPassword)().await(), AppUser::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        saveLogin(currentUser?.email, users)
    }

    suspend fun saveLogin(e: String?, us: List<AppUser>) {
        users = us
        authPromise.set(us)
        // Falls back to the first user when no email matches. An empty list makes first() throw,
        // leaving fields set only up to this point.
        val user = users.find { it.email == e } ?: users.first()
        currentUser = user
        email = user.email
        authToken = user.authToken
        loggedIn = true
        // The visible email comes from the person record of whichever user UserManager.aboutWho
        // resolves for this login.
        visibleEmail = PersonsManager.get(UserManager.aboutWho(user).personId).visibleEmail
        customers = UserManager.fetchCustomerInformation(users)

        DataManager.putString("login", "visible_email", visibleEmail)
        DataManager.putString("login", "email", email)
        DataManager.putString("login", "token", authToken)
        // Called only after every value has been persisted, so listeners can read stored login
        // data.
        loginListeners.forEach { it(email) }
    }

    fun changeUser(newUser: AppUser?) {
        // Logout listeners run with State(false) even when newUser is null. A null user then
        // leaves all fields as they were.
        val state = State(false)
        logoutListeners.forEach { it(state) }
        newUser?.also {
            currentUser = it
            email = it.email
            authToken = it.authToken
            loggedIn = true
            DataManager.putString("login", "email", email)
            DataManager.putString("login", "token", authToken)
            // visibleEmail and customers are not touched here; completeLogin recomputes customers
            // afterwards.
            loginListeners.forEach { listener -> listener(email) }
        }
    }

    fun restoreLogin(): Boolean {
        visibleEmail = DataManager.getString("login", "visible_email")
        email = DataManager.getString("login", "email")
        authToken = DataManager.getString("login", "token")
        // Only email, token and visible email are restored. users and currentUser stay as they are
        // until authPromise or saveLogin fills them.
        loggedIn = email != null && authToken != null
        return loggedIn
    }

    /**
     * The reminder flag is stored per email. For a null email it reads as false, and setting it
     * does nothing.
     */
    fun getIgnoreEmailPromptReminder(email: String?) = email?.run { DataManager.getBool("ignoreEmailPrompts", email) } ?: false
    fun setIgnoreEmailPromptReminder(email: String?) { email?.run { DataManager.putBool("ignoreEmailPrompts", email, true) } }

    /**
     * Returns false without notifying anyone when not logged in. Only the token is cleared from
     * storage, so the stored email survives but restoreLogin will return false.
     */
    fun logout(): Boolean {
        val state = State(true)
        return if (loggedIn) {
            authToken = null
            DataManager.putString("login", "token", authToken)
            loggedIn = false
            logoutListeners.forEach { it(state) }
            true
        } else {
            false
        }
    }

    suspend fun completeLogin(context: Context) {
        // Waits for the user list first, because changeUser and the switch methods rely on
        // currentUser and users being filled.
        authPromise.get()
        changeUser(currentUser)
        // The five fetches for users, control systems, sites, dealer info and the mobile device
        // are started together through awaitAll.
        awaitAll(
            { LoginCompleteUsers()() },
            { LoginCompleteControlSystems()() },
            { LoginCompleteSites()() },
            { LoginCompleteDealerInfo()() },
            { LoginCompleteMobileDevice()() }
        )
        // customers is recomputed after the fetches, and the Unikey check below depends on the new
        // list.
        customers = UserManager.fetchCustomerInformation(users)
        if (UnikeyManager.available(customers)) {
            UnikeyManager.initialize(context)
        }
        GeofencesManager.start(context)
    }

    suspend fun completeLogin(context: Context, systemId: Int?) {
        // The switch happens before completeLogin, so the data fetches use the chosen user's
        // token.
        systemId?.also { switchToSystemUser(it) }
        completeLogin(context)
    }

    suspend fun completeLoginS(context: Context, siteId: Int?) {
        siteId?.also { switchToSiteUser(it) }
        completeLogin(context)
    }

    suspend fun completeLogin(context: Context, accountNumber: Int?, accountName: String?) {
        if (accountNumber != null && accountName != null) {
            switchToSystemUser(accountNumber, accountName)
        }
        completeLogin(context)
    }

    // Tries each login until one can show the system; otherwise the previous user is restored.
    suspend fun switchToSystemUser(systemId: Int?) {
        val oldUser = currentUser
        // Users are tried in ascending accessibleId order. A user counts as a success when
        // showSystem returns without an APIError. Any other exception propagates and leaves that
        // user active.
        for (user in authPromise.get().sortedBy { it.accessibleId }) {
            try {
                changeUser(user)
                ControlSystemsManager.showSystem(systemId)
                return
            } catch (error: APIError) {
                // try the next login
            }
        }
        changeUser(oldUser)
    }

    // Tries each login until one can show the site; otherwise the previous user is restored.
    suspend fun switchToSiteUser(siteId: Int?) {
        val oldUser = currentUser
        for (user in authPromise.get().sortedBy { it.accessibleId }) {
            try {
                changeUser(user)
                // The site is looked up under the trial user's own accessibleId.
                SiteManager.show(user.accessibleId, siteId)
                return
            } catch (error: APIError) {
                // try the next login
            }
        }
        changeUser(oldUser)
    }

    // Switches through the logins until one has a system with the given account number and name.
    suspend fun switchToSystemUser(accountNumber: Int, accountName: String?) {
        // The fallback is the login whose email matches the stored one. When none matches, a
        // failed search leaves the last user tried active.
        val oldUser = authPromise.get().find { it.email == email }
        val logins = authPromise.get()
        val loginQueue = logins.iterator()
        for (user in logins) {
            changeUser(loginQueue.next())
            // Logins are tried in list order, and the switch stops at the first one whose systems
            // include a panel with this account number and a system with this exact name.
            if (ControlSystemsManager.get().any {
                    it.panel.accountNumber == accountNumber && it.name == accountName
                }) {
                return
            }
        }
        if (oldUser != null) {
            changeUser(oldUser)
        }
    }

    /**
     * Listeners are never removed, so each one stays registered for the life of the process.
     */
    fun onLogin(l: (e: String?) -> Unit) {
        loginListeners.add(l)
    }

    fun onLogout(l: (s: State) -> Unit) {
        logoutListeners.add(l)
    }
}
