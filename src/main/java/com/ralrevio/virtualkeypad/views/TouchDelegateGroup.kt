package com.ralrevio.virtualkeypad.views

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

/**
 * Hands a touch to the first of its delegates that takes it, while enabled.
 */
class TouchDelegateGroup(uniqueOwner: View) : TouchDelegate(Rect(), uniqueOwner) {
    private val touchDelegates = mutableListOf<TouchDelegate>()
    private var enabled = true

    fun clearTouchDelegates() {
        touchDelegates.clear()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enabled) return false
        return touchDelegates.any { it.onTouchEvent(event) }
    }
}
