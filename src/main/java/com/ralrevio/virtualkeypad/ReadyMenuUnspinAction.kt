/*
 * Stops the spinner on the given view by delegating to SpinnerManager.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.SpinnerManager

fun HikDoorbellViewActivity.unspinAction(v: View) {
    SpinnerManager.unspin(v, true)
}
