/*
 * Posts delayed callbacks on the calling thread's Looper, or on the main Looper when the thread
 * has none.
 */
package com.ralrevio.virtualkeypad.helpers

import android.os.Handler
import android.os.Looper

object ThreadHelper {
    fun handler(): Handler {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        return Handler(looper)
    }

    fun runLater(runnable: () -> Unit, delay: Int) {
        handler().postDelayed({ runnable() }, delay.toLong())
    }
}
