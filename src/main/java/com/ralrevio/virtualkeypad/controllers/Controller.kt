/*
 * Base ErrorHandler giving subclasses a coroutine scope on Dispatchers.Main and a DefaultLevel
 * error level, both reassignable vars.
 */
package com.ralrevio.virtualkeypad.controllers

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.helpers.DefaultLevel
import com.ralrevio.virtualkeypad.helpers.ErrorLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

open class Controller(parent : ErrorHandler? = null) : ErrorHandler {
    override var localScope: CoroutineScope? = CoroutineScope(Dispatchers.Main)
    override var errorLevel: ErrorLevel = DefaultLevel()
}
