/*
 * Hands a hot spot and the receiver Int to HotSpotManager.make.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.HotSpotManager
import com.ralrevio.virtualkeypad.models.HotSpot

suspend fun Int.makeHotSpot(spot: HotSpot) = HotSpotManager.make(this, spot)
