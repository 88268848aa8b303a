/*
 * Makes the setup view visible if it is not already, then simulates a tap on setupButton so its
 * click listener runs.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View

class ShowSetupAction constructor(private val tab: RingDoorbellTab) : () -> Unit {
    override fun invoke() {
        if (tab.setupView.visibility != View.VISIBLE) {
            tab.uiTryTo {
                tab.showSetupView()
            }
        }
        tab.setupButton.performClick()
    }
}
