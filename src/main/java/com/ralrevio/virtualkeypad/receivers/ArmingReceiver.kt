/*
 * Handles a broadcast carrying arming details in its extras and tries to arm a panel in the
 * background. It removes the notification named by those extras, makes sure a login exists, then
 * passes the legacy id, arm levels and stored user code to ArmedStatusManager through uiTryTo.
 * Success and failure are shown as toasts. Failures, including a missing login, post a new
 * notification under the same id.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ArmingReceiver: HandlerBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A fresh IO scope is stored on every broadcast, before the early return for missing
        // extras.
        localScope = CoroutineScope(Dispatchers.IO)
        if (null == intent.extras) {
            return
        }
        val manager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val legacyId: String? = intent.extras!!.getString("legacyId")
        val levelName: String = intent.extras!!.getString("level","")
        // The extra must exactly name a Level constant; the empty default names none, so valueOf
        // throws.
        val level = ArmedStatusManager.Level.valueOf(levelName)
        val id: Int = intent.extras!!.getInt("notificationId")
        val panelId: Int = intent.extras!!.getInt("panelId")
        // This cancels the notification with this id, and any error notification below reuses the
        // id.
        manager.cancel(id)
        // restoreLogin runs only when no login is active.
        if (!LoginManager.loggedIn && !LoginManager.restoreLogin()) {
            notify(
                context,
                R.string.not_logged_in,
                R.string.error_not_logged_in_hint,
                id
            )
            return
        }
        val usercode: String? = ControlSystemsManager.getUsercode(panelId)
        uiTryTo({
            ArmedStatusManager.backgroundArm(
                legacyId!!,
                level.armLevels(),
                ArmedStatusManager.Mode.REFUSE,
                panelId,
                usercode!!
            )
            Toast.makeText(context, R.string.arming_success, Toast.LENGTH_SHORT).show()
        }, { t: Throwable ->
            Toast.makeText(context, R.string.arming_fail, Toast.LENGTH_SHORT).show()
            notify(
                context,
                R.string.unable_to_arm,
                R.string.unable_to_arm_hint,
                id
            )
            true
        }
        , {
        })
    }

    /**
     * Looks up both string resources, then hands the text to the String overload.
     */
    private fun notify(
        c: Context,
        title_key: Int,
        content_key: Int,
        id: Int
    ) {
        val title: String = c.getString(title_key)
        val content: String = c.getString(content_key)

        notify(c, title, content, id)
    }

    /**
     * The Builder constructor without a channel is deprecated, hence the suppression; DEFAULT_ALL
     * requests the default sound, vibration and lights.
     */
    @Suppress("DEPRECATION")
    private fun notify(
        context: Context,
        title: String?,
        content: String?,
        id: Int
    ) {
        val manager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: Notification.Builder = Notification.Builder(context)
        builder.setContentTitle(title).setDefaults(Notification.DEFAULT_ALL)
            .setContentText(content).setSmallIcon(R.drawable.notification_icon)
        manager.notify(id, builder.build())
    }
}
