/*
 * Activity base that keeps the screen on while a subclass is resumed.
 */
package com.ralrevio.virtualkeypad

import android.view.WindowManager

abstract class ExtendedActivity: ApplicationActivity() {

    override fun onResume() {
        super.onResume()

        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
