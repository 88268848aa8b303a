/*
 * Callback contract that receives an Event together with a View.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.models.Event

interface ClientEventHandler {
    fun handleClientEvent(e: Event, v: View)
}
