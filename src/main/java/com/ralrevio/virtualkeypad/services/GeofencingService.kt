/*
 * Handles geofence transition intents from Google Play services and checks this device in or out
 * of each triggered fence through GeofenceAPI. Dwell events check in and exit events check out.
 * Each fence's in/out state is stored in DataManager under "geofences", so repeating the same
 * transition makes no server call. After a successful check-out, if the fence has an arming
 * reminder and no related fence is still marked as inside, the service looks up the fence's panel.
 * It then posts either an arming notification with action buttons or a reminder to arm manually.
 * Each start gets a fresh IO scope, and stopSelf(startId) is handed to bkgTryTo as its second
 * block.
 */
package com.ralrevio.virtualkeypad.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.GeofenceAPI
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.PendingIntentHelper
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.logging.Logger.Level.DEBUG
import com.ralrevio.virtualkeypad.logging.Logger.Level.ERROR
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager.Level
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager.Level.ALL
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager.Level.PERIMETER
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.models.ArmedStatus
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.receivers.ArmingReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.apache.commons.lang3.text.StrSubstitutor

/**
 * Background service that checks in or out of the triggered geofences
 * and, on leaving a fence, checks if there's a panel to arm based on
 * checking out of all geo fences mapped to that panel.
 */
class GeofencingService : Service(), ErrorHandler {

    /**
     * Plain Binder with no methods of its own, so binding to the service exposes nothing beyond
     * the connection.
     */
    internal val binder: IBinder = Binder()

    /**
     * Replaced by a new IO scope on every start that carries an intent; stays null until the first
     * such start.
     */
    override var localScope: CoroutineScope? = null

    override var errorLevel = ErrorLevel()

    /**
     * Registers the error handlers for this ErrorHandler: APIError is logged through its own
     * logError, and any other Throwable goes to Logger at ERROR level.
     */
    init {
        handle(APIError::class.java) { 
            it.logError()
            true
        }
        handle(Throwable::class.java) {
            Logger.log(ERROR, TAG, it.message, it)
            true
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * A null intent does no work and still returns START_NOT_STICKY, so the system does not
     * restart the service to redeliver anything.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // Dedicated scope for the work of this start
            localScope = CoroutineScope(Dispatchers.IO)
            if (SettingsManager.debug) {
                Logger.log(DEBUG, TAG, "Received start id " + startId + ": " + intent)
            }
            // Falls back to an empty Bundle so the debug dump below can run when the intent has no
            // extras.
            val extras = intent.extras ?: Bundle()
            val keys = extras.keySet()
            if (SettingsManager.debug) {
                for (key in keys) {
                    val value = extras[key]
                    Log.i(TAG, String.format("%s: %s (%s)", key, value.toString(), value?.javaClass?.name))
                }
            }
            // When the event reports an error, the method returns before startForeground and
            // before any stopSelf call, so nothing is checked in or out.
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            if (geofencingEvent.hasError()) {
                Logger.log(DEBUG, TAG, "Geo Event Error: " + geofencingEvent.errorCode.toString())
                return START_NOT_STICKY
            }
            val builder = NotificationCompat.Builder(this, FCMService.GEOFENCE_ID)
            builder
                    .setContentTitle(getString(R.string.geofence_transition))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
            // Goes to the foreground with a low-priority notification before the network work
            // starts, using JOB_ID as the notification id.
            startForeground(JOB_ID, builder.build())

            // Get the transition type.
            val geofenceTransition = geofencingEvent.geofenceTransition

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences ?: ArrayList()
            // The device id is loaded once and reused for every triggered fence in this event.
            bkgTryTo({ // Get the device once before looping
                val deviceId = MobileDeviceManager.loadThisDevice()
                for (f in triggeringGeofences) {
                    try { // Loop and retry geo fence
                        // Each fence's transition runs inside Retry with a 5000 ms delay between
                        // attempts, so one failing fence does not block the others.
                        Retry {
                            handleTransition(geofenceTransition, f, deviceId, geofencingEvent)
                        }.setDelay { 5000 }.run()
                    } catch (e: MissingError) {
                        // On a MissingError, remove the Google fence for this id
                        GeofencesManager.removeGoogleFence(Integer.parseInt(f.requestId), this@GeofencingService)
                    } catch (t: Throwable) {
                        // Any other failure is logged and the loop moves on to the next fence.
                        Logger.log(ERROR, TAG, t.message, t)
                    }
                }
            }, { stopSelf(startId) })
        }

        return START_NOT_STICKY
    }

    /**
     * Only exit and dwell transitions act, and enter is ignored. The geofence requestId must parse
     * as the integer fence id.
     */
    private suspend fun handleTransition(geofenceTransition: Int, f: Geofence, deviceId: Int, geofencingEvent: GeofencingEvent) {
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            checkOut(Integer.parseInt(f.requestId), deviceId)
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            checkIn(Integer.parseInt(f.requestId), deviceId)
        }
    }

    /**
     * show a notification to arm automatically
     */
    private fun showArmingNotification(a: ArmedStatus, panelName: String, f: com.ralrevio.virtualkeypad.models.Geofence, panelAccount: Int, legacyId: String?, panelId : Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fence id doubles as the notification id. A new reminder for the same fence replaces
        // the old one, and the id is passed to the arming intents.
        val id = f.id
        val message = getString(R.string.smart_arming_reminder_automatic)
        val map = HashMap<String, String?>()
        map["fence"] = f.name
        map["panel"] = panelName
        // StrSubstitutor fills the ${fence} and ${panel} placeholders in the reminder text from
        // the map.
        val reminder = StrSubstitutor(map).replace(message)
        val builder = NotificationCompat.Builder(this, FCMService.GEOFENCE_ID)
        builder
            .setContentTitle(panelName)
            .setContentText(reminder)
            .setSmallIcon(R.drawable.notification_icon)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder))
            .setAutoCancel(true)
            .setContentIntent(PendingIntentHelper.panelIntent(this, panelAccount, id))
        // The actions depend on armingSystem. "AP" shows All and Perimeter, and "AREA" shows only
        // All. Any other value shows Away and Home, which map to ALL and PERIMETER.
        when (a.armingSystem) {
            "AP" -> {
                builder.addAction(R.drawable.arm_all_notification, getString(R.string.all), getArmingIntent(legacyId, ALL, id, panelId))
                builder.addAction(R.drawable.arm_perimeter_notification, getString(R.string.perimeter), getArmingIntent(legacyId, PERIMETER, id, panelId))
            }
            "AREA" -> {
                builder.addAction(R.drawable.arm_all_notification, getString(R.string.all), getArmingIntent(legacyId, ALL, id, panelId))
            }
            else -> {
                builder.addAction(R.drawable.arm_away_notification, getString(R.string.away), getArmingIntent(legacyId, ALL, id, panelId))
                builder.addAction(R.drawable.arm_home_notification, getString(R.string.home), getArmingIntent(legacyId, PERIMETER, id, panelId))
            }
        }
        notificationManager.notify(id, builder.build())
    }

    /**
     * show a notification to instruct the user to open the app, and tap arm
     */
    private fun showManualArmingNotification(account: Int, f: com.ralrevio.virtualkeypad.models.Geofence) {
        // Tapping the reminder opens the same panel screen as the arming notification, keyed by
        // account number and fence id.
        val resultPendingIntent = PendingIntentHelper.panelIntent(this, account, f.id)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, FCMService.GEOFENCE_ID)
        // The text first goes through StringHelper.appReplace, and then ${fence} is filled with
        // the fence name.
        val message = StringHelper.appReplace(this, R.string.smart_arming_reminder_manual)
        val map = HashMap<String, String?>()
        map["fence"] = f.name
        val reminder = StrSubstitutor(map).replace(message)
        builder
            .setContentTitle(getString(R.string.smart_arming_reminder))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(resultPendingIntent)
            .setContentText(reminder)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder))
        // This uses the fence id, the same id the arming notification uses, so the two replace
        // each other for a given fence.
        notificationManager.notify(f.id, builder.build())
    }

    /**
     * Get arming intent for notification
     *
     * @param armable ALL or PERIMETER
     */
    private fun getArmingIntent(legacyId: String?, armable: Level, notificationId: Int, panelId : Int): PendingIntent {
        val armingIntent = Intent(this, ArmingReceiver::class.java)
        armingIntent.putExtra("legacyId", legacyId)
        armingIntent.putExtra("level", armable.toString())
        armingIntent.putExtra("notificationId", notificationId)
        armingIntent.putExtra("panelId", panelId)
        // The request code combines the level and the notification id so each action button gets
        // its own PendingIntent. FLAG_CANCEL_CURRENT replaces an existing one with the same code,
        // and FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getBroadcast(this, armable.hashCode() + notificationId * 2, armingIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_ONE_SHOT)
    }

    @Throws(Throwable::class)
    private suspend fun checkIn(fence: Int, deviceId: Int) {
        // The call is skipped when the stored flag already says inside, so repeated dwell events
        // for the same fence make no API call.
        if (inFence(fence)) {
            return
        }
        // The flag is set only after the API call succeeds, so a failed call leaves the state
        // unchanged for Retry to try again.
        GeofenceAPI.checkIn(deviceId, fence).await()
        markFence(fence, true)
    }

    @Throws(Throwable::class)
    private suspend fun checkOut(fence: Int, deviceId: Int) {
        // This mirrors checkIn: a fence already marked outside returns before any API call or
        // reminder logic.
        if (outSideFence(fence)) { // If we already checked out, just return
            return  // NOP
        }
        GeofenceAPI.checkOut(deviceId, fence).await()
        markFence(fence, false)
        // Fence details are loaded after check-out to read the reminder setting and the linked
        // panel.
        val f = GeofencesManager.show(fence, deviceId)
        // Only logic if reminder is enabled for the fence we exited
        if (!f.armingReminder) {
            return
        }

        // If every fence is checked out, a reminder to arm may be appropriate
        // still, we only care if the fence has a panel that we can arm
        // or disarmed
        var insideSomeFence = false
        // The reminder is suppressed if any membership flag is true; false or null entries count
        // as outside.
        val flags = GeofencesManager.membership(f)
        for (flag in flags.values) {
            if (flag == true) {
                insideSomeFence = true
                break
            }
        }
        // Still inside some fence, so no reminder to arm
        if (insideSomeFence) {
            return
        }

        // Second test... the panel needs to have a linked privileged
        // usercode. This means we can worry about responding to the
        // notification in the background
        val panels = ControlSystemsManager.get()
        val account: ControlSystem?
        val panel = panels.find { it.id == f.panelId } ?: return
        var legacyId = panel.panel.legacyId
        val panelId = panel.id
        account = panel
        var accountNumber = account.panel.accountNumber!!
        // Get code for panel
        var code: String?
        code = ControlSystemsManager.getUsercode(account.id.toString())
        if (code == null) {
            showManualArmingNotification(accountNumber, f)
            return
        }
        try {
            // The arming notification is shown only when the status has at least one level and all
            // levels are disarmed. For example, two disarmed levels show the arming notification,
            // but if one is armed, nothing is posted. Any error while fetching the status falls
            // back to the manual reminder.
            val status = ArmedStatusManager.getArmedStatus(legacyId, panelId)
            if (status.levels.isNotEmpty() && status.allDisarmed()) {
                showArmingNotification(status, account.name, f, accountNumber, legacyId, panelId)
            }
        } catch (t: Throwable) {
            showManualArmingNotification(accountNumber, f)
        }
    }

    private fun inFence(fence: Int): Boolean {
        // The state is a boolean per fence, stored in the "geofences" group of DataManager under
        // the fence id as a string.
        return DataManager.getBool("geofences", fence.toString())
    }

    private fun outSideFence(fence: Int): Boolean {
        // This is the exact negation of inFence, so a fence is always either inside or outside for
        // these checks.
        return !DataManager.getBool("geofences", fence.toString())
    }

    private fun markFence(fence: Int, isIn: Boolean) {
        DataManager.putBool("geofences", fence.toString(), isIn)
    }

    companion object {

        /**
         * Used as the id of the foreground notification posted in onStartCommand.
         */
        var JOB_ID = 1000
            private set
        /**
         * Log tag for both Logger and android.util.Log output from this service.
         */
        internal var TAG = "GeofencingService"
            private set
    }
}
