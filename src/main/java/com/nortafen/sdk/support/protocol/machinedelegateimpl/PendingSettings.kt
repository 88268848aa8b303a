package com.nortafen.sdk.support.protocol.machinedelegateimpl

import com.nortafen.sdk.common.DeviceSetting

/**
 * Settings the user changed that wait for the next connection to a reader. Once finished, the
 * connection sends no more of them.
 */
open class PendingSettings {

    private val settings = ArrayList<DeviceSetting>()
    private var finished = false

    @Synchronized
    fun add(setting: DeviceSetting) {
        settings.add(setting)
    }

    @Synchronized
    fun get(): List<DeviceSetting> = ArrayList(settings)

    @Synchronized
    fun clear() = settings.clear()

    @Synchronized
    fun empty(): Boolean = settings.isEmpty()

    @Synchronized
    fun finish() {
        finished = true
    }

    @Synchronized
    fun isFinished(): Boolean = finished
}
