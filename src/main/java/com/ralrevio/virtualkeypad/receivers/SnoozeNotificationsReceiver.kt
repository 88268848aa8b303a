/*
 * Handles a snooze request from a notification. It cancels the notification whose id came in the
 * extras. If a login is active or can be restored, it runs MobileDeviceManager.snoozeNotifications
 * with the given duration through bkgTryTo, after setting localScope to an IO scope. If there is
 * no login or the snooze throws, it posts a notice through FCMService, and tapping that notice
 * leads to SplashReceiver. On success it closes the notification shade.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.services.FCMService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SnoozeNotificationsReceiver: HandlerBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        localScope = CoroutineScope(Dispatchers.IO)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val extras = intent.extras
        // Missing extras give 0, and an id of 0 means there is no notification to cancel.
        val notificationId = extras?.getInt("notificationId", 0) ?: 0
        val duration = extras?.getInt("snooze_duration", 0) ?: 0
        var success = false
        if (notificationId != 0)
            nm.cancel(notificationId)
        val closeIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)

        // restoreLogin is only tried when no login is already active.
        if (!LoginManager.loggedIn && !LoginManager.restoreLogin()) {
            notify(context, R.string.not_logged_in, R.string.error_not_logged_in_generic_hint, notificationId)
        }
        else {
            // success is set before the background work, so the finally block sees false only when
            // the snooze threw.
            success = true
            this@SnoozeNotificationsReceiver.bkgTryTo {
                try {
                    MobileDeviceManager.snoozeNotifications(duration)
                }
                catch (e: Throwable) {
                    success = false
                    notify(
                        context,
                        R.string.unable_to_snooze,
                        R.string.unable_to_snooze_hint,
                        notificationId
                    )
                } finally {
                    if (success) {
                        // Only close the notification shade if the snooze was executed successfully
                        context.sendBroadcast(closeIntent)
                    }
                }
            }
        }
    }

    private fun notify(c: Context, titleId: Int, messageId: Int, id: Int) {
        val targetIntent = Intent(c, SplashReceiver::class.java)

        targetIntent.putExtra("notificationId", id)

        // The notice id doubles as the request code, so notices with different ids get separate
        // PendingIntents instead of sharing one.
        val pi = PendingIntent.getBroadcast(
            c,
            id, targetIntent, 0
        )
        NotificationCompat.BigTextStyle().bigText(c.getString(messageId)).let { style ->
            FCMService.notify(
                c, FCMService.NOTICE_ID, c.getString(titleId), c.getString(messageId),
                id, pi, style, null, true
            )
        }
    }
}
