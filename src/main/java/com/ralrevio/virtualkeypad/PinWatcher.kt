package com.ralrevio.virtualkeypad

import android.text.Editable
import android.text.TextWatcher

internal class PinWatcher(private val activity: SiteUserOverviewActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // Called on every edit, so partial and empty PINs also reach userPin.
        activity.userPin = s.toString()
    }
}
