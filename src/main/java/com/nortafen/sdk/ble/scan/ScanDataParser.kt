package com.nortafen.sdk.ble.scan

import android.bluetooth.le.ScanRecord

/**
 * Reads a reader's advertised service data: its first byte is a sequence number the reader
 * raises when it has something new, the rest is the payload (shown as hex).
 */
object ScanDataParser {

    class ScanData(val payload: String, val sequence: Int)

    /** A record without service data gives sequence -1 and no payload. */
    fun parse(scanRecord: ScanRecord?): ScanData {
        val bytes = scanRecord?.serviceData?.values?.firstOrNull()
        if (bytes == null || bytes.isEmpty()) {
            return ScanData("", -1)
        }
        val payload = bytes.drop(1).joinToString("") { "%02x".format(it) }
        return ScanData(payload, bytes[0].toInt() and 0xFF)
    }
}
