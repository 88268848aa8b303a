/*
 * Shows the sync button and hooks it to sync() only if HalManager's services include googleHome;
 * otherwise the button is left untouched.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.HalManager

internal suspend fun SettingsTab.showSyncButtonIfGoogleHome() {
    if (HalManager.getServices().contains("googleHome")) {
        rootView.findViewById<View>(R.id.syncButton).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.syncButton).setOnClickListener { sync() }
    }
}
