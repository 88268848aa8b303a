/*
 * Holds one lock as Gson parses it from the server's JSON, then copies its scalar fields into a
 * ContentValues row for local storage. Permissions, features and device states stay on the object
 * and are not written to the row. A process-wide flag in the companion is read and cleared in one
 * synchronized step.
 */
package com.nortafen.sdk.residential.network.legacy.model

import android.content.ContentValues
import com.google.gson.annotations.SerializedName
import com.nortafen.sdk.residential.Log
import com.nortafen.sdk.residential.network.common.model.DeviceState

class Lock {
    /**
     * Gson fills these fields through reflection, so the Kotlin defaults of null and 0 remain only
     * when a key is missing from the JSON.
     */
    @SerializedName("id")
    private var id: String? = null
    @SerializedName("name")
    val name: String? = null
    @SerializedName("firmwareVersion")
    val firmwareVersion: String? = null
    @SerializedName("description")
    private val description: String? = null
    @SerializedName("brand")
    val brand: String? = null
    @SerializedName("upgradeStatus")
    val upgradeStatus: String? = null
    @SerializedName("upgradeVersion")
    val upgradeVersion: String? = null
    @SerializedName("hardwareType")
    val hardwareType: Int = 0
    @SerializedName("boltState")
    val boltState: String? = null
    @SerializedName("boltStateTime")
    val boltStateTime: String? = null
    @SerializedName("permissions")
    val permissions: List<Permission>? = null
    @SerializedName("features")
    val features: List<LockFeature>? = null
    @SerializedName("stats")
    val stats: Stats? = null
    @SerializedName("sequenceNumber")
    val sequenceNumber: Long = 0
    @SerializedName("lastHistorySequenceNumber")
    val historySequenceNumber: Long = 0
    @SerializedName("batteryLevel")
    val batteryLevel: Int = 0
    @SerializedName("batteryChargeStatus")
    val batteryChargeStatus: Int = 0
    @SerializedName("mainPowerStatus")
    val mainPowerStatus: Int = 0
    @SerializedName("deviceStates")
    val deviceStates: List<DeviceState>? = null

    /**
     * Column names differ from the JSON keys in places: id goes to "_id" and
     * lastHistorySequenceNumber goes to "historySequenceNumber".
     */
    fun toContentValues(values: ContentValues) {
        Log.verbose(firmwareVersion)
        Log.verbose(upgradeStatus)
        values.put("_id", id)
        values.put("name", name)
        values.put("description", description)
        values.put("brand", brand)
        values.put("upgradeStatus", upgradeStatus)
        values.put("upgradeVersion", upgradeVersion)
        values.put("firmwareVersion", firmwareVersion)
        values.put("boltState", boltState)
        values.put("boltStateTime", boltStateTime)
        values.put("hardwareType", hardwareType)
        values.put("sequenceNumber", sequenceNumber)
        values.put("historySequenceNumber", historySequenceNumber)
        values.put("batteryLevel", batteryLevel)
        values.put("batteryChargeStatus", batteryChargeStatus)
        values.put("mainPowerStatus", mainPowerStatus)
        // stats must be present here. A null stats throws NullPointerException after the other
        // columns have already been put.
        stats!!.toContentValues(values)
    }

    /**
     * Throws IllegalArgumentException when the JSON carried no id.
     */
    fun getId(): String {
        return id ?: throw IllegalArgumentException("Required value was null.")
    }

    companion object {
        // Volatile ensures memory consistency between threads.
        @Volatile private var uncalibratedLockFlag = false
        /**
         * Returns the flag and resets it to false, so a true value reaches only one caller.
         */
        @Synchronized fun checkForUncalibratedLocks(): Boolean {
            var toReturn = uncalibratedLockFlag
            uncalibratedLockFlag = false
            return toReturn
        }
    }
}
