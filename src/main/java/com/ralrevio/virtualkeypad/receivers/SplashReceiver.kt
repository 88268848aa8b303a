/*
 * Turns a broadcast, usually a tapped notification, into a fresh launch of Splash. It copies a
 * chosen set of extras into a new bundle, records a preset account id on ControlSystemsManager,
 * cancels the originating notification and starts Splash with the copied extras.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.Splash
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class SplashReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val mNM = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val extras = intent.extras
        // This is null only when the intent has no extras; if extras exist without the key, getInt
        // yields 0.
        val notificationId = extras?.getInt("notificationId")

        val burgData = Bundle()
        // Keys are copied only when present, so Splash sees a missing key rather than a default
        // value.
        if (extras != null && extras.containsKey("do_bequeath")) {
            burgData.putBoolean("do_bequeath", extras.getBoolean("do_bequeath"))
        }

        if (extras != null && extras.containsKey("burgAccount")) {
            burgData.putInt("burgAccount", extras.getInt("burgAccount"))
        }

        if (extras != null && extras.containsKey("burgName")) {
            burgData.putString("burgName", extras.getString("burgName"))
        }

        if (extras != null && extras.containsKey("burgMessage")) {
            burgData.putString("burgMessage", extras.getString("burgMessage"))
        }

        // The "panel" extra is not forwarded; it is stored as a side effect before Splash starts.
        if (extras != null && extras.containsKey("panel")) {
            ControlSystemsManager.setPresetAccountId(extras.getInt("panel"))
        }

        if (extras != null && extras.containsKey(MenuActivity.PRESET_TAB_KEY)) {
            burgData.putString(MenuActivity.PRESET_TAB_KEY, extras.getString(MenuActivity.PRESET_TAB_KEY))
        }

        if (extras != null && extras.containsKey("SYSTEM_ID")) {
            burgData.putInt("SYSTEM_ID", extras.getInt("SYSTEM_ID"))
        }

        if (notificationId != null) {
            mNM.cancel(notificationId)
        }

        val pushIntent = Intent(context, Splash::class.java)
        // A receiver context is not an activity, so NEW_TASK is needed, and CLEAR_TASK takes
        // effect only alongside NEW_TASK.
        pushIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        pushIntent.putExtras(burgData)
        context.startActivity(pushIntent)
    }
}
