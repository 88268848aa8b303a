package com.ralrevio.virtualkeypad

import android.view.View

/**
 * The doorbell view's ready menu: the activity its actions work on, and the step that ends a
 * spinning menu item once its request is done.
 */
class ReadyMenuHandler(val activity: HikDoorbellViewActivity) {
    fun readyMenuSpinDone(v: View): suspend () -> Unit = { activity.unspinAction(v) }
}
