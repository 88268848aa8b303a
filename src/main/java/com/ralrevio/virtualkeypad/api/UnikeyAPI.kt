package com.ralrevio.virtualkeypad.api

/**
 * Declares no routes of its own; it relies only on VKAPI.
 */
object UnikeyAPI : VKAPI()
