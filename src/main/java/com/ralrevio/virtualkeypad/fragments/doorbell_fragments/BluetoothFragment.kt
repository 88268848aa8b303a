/*
 * Base for fragments whose work is exposed as a jdeferred promise: run() creates a fresh deferred
 * and returns its promise, which is resolved with a Bundle or rejected with a Boolean.
 */
package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

abstract class BluetoothFragment : Fragment() {

    companion object {
        val PACKAGE_KEY = "BluetoothProgramming"
        val BLUETOOTH_MAC_KEY = "BluetoothAddress"
        val CAMERA_MAC_KEY = "CAMERA_MAC_KEY"
        val NETWORK_SSID_KEY = "NETWORK_SSID_KEY"
    }

    enum class STEP {
        INSTALL,
        SEARCH,
        WIFI_SELECT,
        WIFI_PROGRAM,
        PROGRAMMING
    }

    /**
     * Uninitialized until run() is called, so reading it earlier throws.
     */
    lateinit var deferred: Deferred<Bundle, Boolean, Void>

    /**
     * Each call replaces deferred, so any promise from an earlier call can no longer be settled
     * through this field.
     */
    fun run(): Promise<Bundle, Boolean, Void> {
        deferred = DeferredObject()
        return deferred.promise()
    }

    open fun showBack(): Boolean {
        return false
    }
}
