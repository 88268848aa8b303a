/*
 * Base for broadcast receivers that mix in ErrorHandler. Each one starts with no coroutine scope
 * and a DefaultLevel error level, and subclasses may replace both.
 */
package com.ralrevio.virtualkeypad.receivers

import android.content.BroadcastReceiver

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.helpers.DefaultLevel
import com.ralrevio.virtualkeypad.helpers.ErrorLevel

import kotlinx.coroutines.CoroutineScope

abstract class HandlerBroadcastReceiver : BroadcastReceiver(), ErrorHandler {
    override var localScope: CoroutineScope? = null
    override var errorLevel: ErrorLevel = DefaultLevel()
}
