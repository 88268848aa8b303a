package com.nortafen.sdk.ble.core.filter

import android.bluetooth.le.ScanFilter

/**
 * Hands each scan filter builder a fresh platform builder; open so another provider can be set.
 */
open class ScanFilterBuilderProvider {
    open fun provide(): ScanFilter.Builder = ScanFilter.Builder()
}
