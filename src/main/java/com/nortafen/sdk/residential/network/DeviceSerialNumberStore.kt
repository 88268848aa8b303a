/*
 * Process-wide holder for a device serial string, kept in the app's default SharedPreferences
 * under one fixed key.
 */
package com.nortafen.sdk.residential.network

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object DeviceSerialNumberStore {

    private const val SERIAL_KEY = "Build.SERIAL"
    private lateinit var preferences: SharedPreferences

    /**
     * Must run before any other method, or the lateinit preferences access throws.
     */
    fun initialize(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun isStored() = preferences.contains(SERIAL_KEY)

    fun store(serial: String) {
        preferences.edit().putString(SERIAL_KEY, serial).apply()
    }

    fun getSerialNumber(): String? {
        return preferences.getString(SERIAL_KEY, null)
    }
}
