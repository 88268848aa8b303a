/*
 * Forwards a received broadcast to GeofencingService. It logs each extra of the intent, points
 * that same intent at the service and starts it, as a foreground service on Android O and later.
 * Nothing happens when the context or the extras are null, and any exception is logged rather than
 * rethrown.
 */
package com.ralrevio.virtualkeypad.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.services.GeofencingService

class JobIntentServiceReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            intent?.extras?.let { bundle ->
                context?.let { ctx ->
                    bundle.keySet().forEach { key ->
                        val value = intent.extras?.get(key)
                        Log.i(
                            GeofencingService.TAG,
                            "Job Intent Service: ${
                                String.format(
                                    "%s: %s (%s)",
                                    key,
                                    value.toString(),
                                    value?.javaClass?.name
                                )
                            }"
                        )
                    }
                    // Reusing the incoming intent keeps its action and extras, so the service gets
                    // what the broadcast carried.
                    intent.setClass(ctx, GeofencingService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From O on, a service started this way must call startForeground soon
                        // after starting, or the system stops it.
                        ctx.startForegroundService(intent)
                    } else {
                        ctx.startService(intent)
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, GeofencingService.TAG, "Job Intent Service: Error starting service from receiver: ${e.message}", e)
        }
    }
}
