/*
 * Starts a service only when the app process looks like it is in the foreground. If it does not,
 * it logs a warning instead. Any exception from the start is logged and never reaches the caller.
 */
package com.nortafen.sdk.common.ext

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import com.nortafen.sdk.support.logging.Unilog

private fun Context.isAppInForeground(): Boolean {
    // On API 29+ no check is made and the app is treated as being in the foreground.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        val am: ActivityManager = getSystemService(ActivityManager::class.java)
        val processInfo = am.runningAppProcesses?.find {
            it.pid == Process.myPid()
        }

        // A process missing from the list falls back to IMPORTANCE_GONE, which ranks below
        // foreground, so it counts as background.
        val importance = processInfo?.importance
            ?: RunningAppProcessInfo.IMPORTANCE_GONE

        // Lower importance values mean more important states, so only foreground or higher passes.
        val isForeground = importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (!isForeground) {
            return false
        }
    }

    return true
}


internal fun Context.startServiceSafe(intent: Intent) {
    try {
        if (isAppInForeground()) {
            startService(intent)
        } else {
            Unilog.w("Cannot start service: $intent")
        }
    } catch (e: Throwable) {
        Unilog.e(e)
    }
}
