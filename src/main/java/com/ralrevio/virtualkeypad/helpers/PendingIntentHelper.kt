/*
 * Builds the broadcast PendingIntent that carries a panel number and a notification id to
 * SplashReceiver. The panel also serves as the request code, so each panel gets a distinct
 * PendingIntent.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralrevio.virtualkeypad.receivers.SplashReceiver

object PendingIntentHelper {
  fun panelIntent(c: Context, panel: Int, notificationId: Int): PendingIntent {
    val destroyIntent = Intent(c, SplashReceiver::class.java)
    destroyIntent.putExtra("panel", panel)
    destroyIntent.putExtra("notificationId", notificationId)
    return PendingIntent.getBroadcast(c, panel, destroyIntent, 0)
  }
}
