package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import com.ralrevio.virtualkeypad.managers.EventNotificationDetailsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.managers.VideoActionManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.siteModels.SiteRule
import org.jetbrains.anko.startActivity

class SiteRuleEditActivity : ApplicationActivity() {
    lateinit var rule: SiteRule
    lateinit var action: String
    lateinit var systems: Map<Int, ControlSystem>

    companion object {

        // Unlike create, errors from load or startActivity are not caught here, so they reach the
        // caller after the dialog is cancelled.
        suspend fun edit(context: Context, rule: SiteRule) {
            val progress = ProgressDialog(context)
            progress.show()

            try {
                load()
                context.startActivity<SiteRuleEditActivity>("rule" to rule, "action" to "edit")
            } finally {
                progress.cancel()
            }
        }

        suspend fun create(activity: Activity) {
            val progress = ProgressDialog(activity)
            progress.show()

            try {
                load()
                val rule = UserProgrammableActionsManager.newSiteTemplate()
                // A null template falls back to a blank SiteRule so the editor still opens.
                activity.startActivity<SiteRuleEditActivity>("rule" to (rule ?: SiteRule()), "action" to "create")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                progress.cancel()
            }
        }

        // Loads everything the editor needs, all in parallel
        suspend fun load() {
            val loaders = mutableListOf<suspend () -> Unit>()
            loaders.add { loadPartitions() }
            loaders.add { loadZones() }
            loaders.add { loadOutputs() }
            loaders.add { loadScenes() }
            loaders.add { loadUsers() }
            loaders.add { loadSchedules() }
            loaders.add { loadHolidays() }
            loaders.add { loadSites() }
            awaitAll(*loaders.toTypedArray())
        }

        suspend fun delete(siteRule: SiteRule) {
            // Rules without a panel id or number are skipped silently.
            if (siteRule.panelId == null || siteRule.number == null)
                return
            // Notifications for the current site's systems are loaded before the search below
            // reads the list.
            EventNotificationDetailsManager.getAll(SiteManager.currentSite?.systems?.keys)
            //delete the event notification that triggers this rule's custom action, if it exists
            val notification = EventNotificationDetailsManager.eventNotificationDetails.find { it.panelId == siteRule.panelId && it.eventNotificationData.customActions.contains(siteRule.number.toString()) }
            // Only the first matching notification is handled, and only when its id is above zero.
            if (notification != null && notification.id > 0) {
                //delete its video actions first
                notification.eventNotificationData.recipients
                        .filter { it.videoId != null }
                        .let { videoActionRecipients ->
                            VideoActionManager.get(LoginManager.currentUser?.accessibleId)
                            VideoActionManager.videoActions
                                    .filter { va -> videoActionRecipients.any { vr -> vr.videoId != null && va.id == vr.videoId } }
                                    .forEach { if (it.id > 0) VideoActionManager.destroy(LoginManager.currentUser?.accessibleId, it.id) }
                        }
                EventNotificationDetailsManager.destroy(siteRule.panelId, notification.id)
            }
            // This runs whether or not a matching notification was found.
            deleteCustomActionAndZone(siteRule)
        }
    }
}
