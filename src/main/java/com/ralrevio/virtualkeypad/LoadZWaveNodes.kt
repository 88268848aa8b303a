/*
 * Suspends until the Z-Wave manager's node fetch finishes, discarding its result.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager

suspend fun loadZWaveNodes() {
    ZWaveDeviceManager.getNodes()
}
