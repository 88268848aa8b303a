/*
 * Manages the user programmable actions of the connected control system and the rules of a site by
 * wrapping the API calls. The system's action list is held in actionsPromise. That cache is
 * cleared when the system changes and before every create, update, delete or refresh, so the
 * following get() does not return the list from before the change. Those list mutations wait on
 * the server job through JobStatusManager and then return a freshly read list. Site rule calls
 * return nothing and skip the request when an id is missing.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.UserProgrammableActionsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.UserProgrammableAction
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule

object UserProgrammableActionsManager {
    var ACTIONS_LIMIT = 20
        private set

    /**
     * A parsing failure is rethrown through APIParser.errorFor, so callers see that mapped error
     * instead of the raw exception.
     */
    val actionsPromise = Promissory<List<UserProgrammableAction>> {
        val promise = UserProgrammableActionsAPI.get()
        try {
            APIParser.v2ArrayParser.parse(promise.await(), UserProgrammableAction::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    init {
        // Cached actions belong to the previous system once the system changes
        ControlSystemsManager.onChange { _, _ -> actionsPromise.clear() }
    }

    /**
     * Elvis binds tighter than &&, so this is false when disconnected, when there is no current
     * system, or when capabilities or userActions is null.
     */
    fun available(): Boolean = ControlSystemsManager.connected && ControlSystemsManager.currentSystem?.capabilities?.userActions ?: false

    suspend fun get(): List<UserProgrammableAction> = actionsPromise.get()

    /**
     * The cache is cleared before the refresh job is awaited, so the get() at the end reads the
     * list after the server refresh.
     */
    suspend fun refresh(): List<UserProgrammableAction> {
        actionsPromise.clear()
        APIParser.parseResponse {
            JobStatusManager.waitOnJob(UserProgrammableActionsAPI.refresh())
        }
        return get()
    }

    suspend fun newTemplate(): UserProgrammableAction {
        val promise = UserProgrammableActionsAPI.newAction()
        val parser = APIParser.namedSingletonParser
        try {
            // The parser fills a new, empty action instance from the response body.
            return parser.parse(promise.await(), UserProgrammableAction::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun uiCreate(action: UserProgrammableAction): List<UserProgrammableAction> {
        Logger.log(Logger.Level.ANALYTICS, "Actions", "Created Custom Action")
        return create(action)
    }

    /**
     * Reached only through uiCreate, which logs the analytics event before calling it.
     */
    private suspend fun create(action: UserProgrammableAction): List<UserProgrammableAction> {
        actionsPromise.clear()
        APIParser.parseResponse {
            JobStatusManager.waitOnJob(UserProgrammableActionsAPI.post(action.jsonify()))
        }
        return get()
    }

    /**
     * With no panelId this returns without a request. No cache is cleared because site rules are
     * not kept in actionsPromise.
     */
    suspend fun createSiteAction(action: SiteRule) {
        val panelId = action.panelId ?: return
        JobStatusManager.waitOnJob(UserProgrammableActionsAPI.create(panelId, action.jsonify()))
    }

    suspend fun update(action: UserProgrammableAction): List<UserProgrammableAction> {
        actionsPromise.clear()
        APIParser.parseResponse {
            JobStatusManager.waitOnJob(UserProgrammableActionsAPI.put(action.number, action.jsonify()))
        }
        return get()
    }

    suspend fun updateSiteAction(action: SiteRule) {
        val panelId = action.panelId ?: return
        // Both the panel id and the rule number are needed. If either is null, the method returns
        // without a request.
        val number = action.number ?: return
        JobStatusManager.waitOnJob(UserProgrammableActionsAPI.update(panelId, number, action.jsonify()))
    }

    suspend fun delete(action: UserProgrammableAction): List<UserProgrammableAction> {
        actionsPromise.clear()
        APIParser.parseResponse {
            JobStatusManager.waitOnJob(UserProgrammableActionsAPI.delete(action.number!!))
        }
        return get()
    }

    suspend fun deleteSiteAction(action: SiteRule) {
        val panelId = action.panelId ?: return
        val number = action.number ?: return
        deleteSiteAction(panelId, number)
    }

    /**
     * Takes raw ids. The SiteRule overload delegates here after its null checks.
     */
    suspend fun deleteSiteAction(panelId: Int, number: Int) {
        JobStatusManager.waitOnJob(UserProgrammableActionsAPI.delete(panelId, number))
    }

    suspend fun refreshRules() {

    }

    suspend fun getSiteRules(siteId: Int?): List<SiteRule> {
        // A null siteId yields an empty list without calling the API.
        val siteId = siteId ?: return emptyList()
        val parser = APIParser.valueArrayParser
        try {
            return parser.parse(UserProgrammableActionsAPI.getSite(siteId).await(), SiteRule::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * By default the panel is the current site's billingSystemId. The method returns null when
     * that value, or the argument passed, is null.
     */
    suspend fun newSiteTemplate(panelId: Int? = SiteManager.currentSite?.billingSystemId): SiteRule? {
        val panelId = panelId ?: return null
        val promise = UserProgrammableActionsAPI.newForPanel(panelId)
        val parser = APIParser.namedSingletonParser
        try {
            return parser.parse(promise.await(), SiteRule::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
}
