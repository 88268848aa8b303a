/*
 * Passes an event id to SharedVideoAPI.getEventUrl and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

suspend internal fun fetchEventUrl(eventId: Long) = SharedVideoAPI.getEventUrl(eventId)
