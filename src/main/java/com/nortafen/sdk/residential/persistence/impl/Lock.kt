/*
 * Mutable, observable model of one lock, built by SDK-internal code and exposed through
 * LockInterface. Setters for status, features, permissions and version each store the value and
 * call notifyChange. The battery and power setters only store their value. merge copies most
 * fields from another Lock with the same id in one step and notifies once. Ordering compares ids
 * as strings.
 */
package com.nortafen.sdk.residential.persistence.impl

import com.nortafen.sdk.residential.Observable
import com.nortafen.sdk.residential.persistence.BatteryChargeStatus
import com.nortafen.sdk.residential.persistence.LockFeatureInterface
import com.nortafen.sdk.residential.persistence.LockInterface
import com.nortafen.sdk.residential.persistence.LockVersionInterface
import com.nortafen.sdk.residential.persistence.MainPowerStatus

import java.util.Locale

open class Lock internal constructor(
    private val id: String,
    private var name: String?,
    brand: String?,
    private var version: LockVersionInterface?,
    private val hardwareType: Int,
    private var activeKeyCount: Int,
    private var availableKeyCount: Int,
    private var pendingKeyCount: Int,
    totalKeyCount: Int,
    private var batteryLevel: Int,
    private var batteryChargeStatus: BatteryChargeStatus,
    private var mainPowerStatus: MainPowerStatus
) : Observable<LockInterface>(), LockInterface {

    /**
     * Lowercased with the device's default locale at construction; merge later copies the other
     * lock's already lowercased value.
     */
    private var brandName: String? = brand?.lowercase(Locale.getDefault())
    private var status: LockStatus? = null
    private var permissions: Set<Permission>? = null
    /**
     * Starts empty, so hasFeatureEnabled returns false for every id until setFeatures is called.
     */
    private var features: Set<LockFeatureInterface> = HashSet()

    override fun getId(): String {
        return id
    }

    override fun getName(): String? {
        return name
    }

    override fun getBrandName(): String? {
        return brandName
    }

    override fun getHardwareType(): Int {
        return hardwareType
    }

    override fun getAvailableKeyCount(): Int {
        return availableKeyCount
    }

    override fun getPendingKeyCount(): Int {
        return pendingKeyCount
    }

    override fun getBatteryLevel(): Int {
        return batteryLevel
    }

    override fun getBatteryChargeStatus(): BatteryChargeStatus {
        return batteryChargeStatus
    }

    override fun getMainPowerStatus(): MainPowerStatus {
        return mainPowerStatus
    }

    override fun getVersion(): LockVersionInterface? {
        return version
    }

    override fun getStatus(): LockStatus? {
        return status
    }

    /**
     * A feature counts only when its type matches and it is available; a matching type with
     * isAvailable false is skipped.
     */
    override fun hasFeatureEnabled(featureId: Int): Boolean {
        for (feature in features) {
            if (featureId == feature.type && feature.isAvailable) {
                return true
            }
        }
        return false
    }

    override fun setStatus(status: LockStatus?) {
        this.status = status
        notifyChange(this)
    }

    override fun getProductName(): String? {
        // Maps hardwareType to a product name; both ebolt types give "ebolt", and any unlisted
        // type gives null.
        return when (hardwareType) {
            LockInterface.KEVO_1 -> "kevo"
            LockInterface.BALDWIN_EVOLVED -> "evolved"
            LockInterface.KEVO_2 -> "kevo2"
            LockInterface.KEVO_CONVERT -> "kevo-convert"
            LockInterface.KEVO_CONTEMPORARY -> "kevo-cnt"
            LockInterface.ERA_TOUCHKEY -> "touchkey"
            LockInterface.AUTOSLIDE -> "autoslide"
            LockInterface.HAVEN_CONNECT -> "connect"
            LockInterface.ANDERSEN_MULTIGLIDE -> "multiglide"
            LockInterface.AT_EBOLT_LOCK,
            LockInterface.AT_EBOLT_KEEP -> "ebolt"
            else -> null
        }
    }

    // RPU feature types 1 and 2
    override fun hasRPU(): Boolean {
        return hasFeatureEnabled(1) ||
                hasFeatureEnabled(2)
    }

    // RPU feature types 16 and 32
    override fun supportsRPU(): Boolean {
        return hasFeatureEnabled(16) ||
                hasFeatureEnabled(32)
    }

    override fun getPermissionForUser(userId: String): Permission? {
        // Returns null until permissions are set or merged in.
        return permissions?.firstOrNull { userId == it.getGranteeId() }
    }

    override fun setFeatures(features: Set<LockFeatureInterface>) {
        this.features = features
        notifyChange(this)
    }

    override fun setPermissions(permissions: Set<Permission>) {
        this.permissions = permissions
        notifyChange(this)
    }

    override fun getPermissions(): Set<Permission>? {
        return this.permissions
    }

    override fun setVersion(version: String) {
        // Keeps the upgrade information of the current version. For example, a prior version with
        // isUpgradeAvailable true and upgradeVersion 5 gives LockVersion(version,
        // "UpgradeAvailable", "5"); with no prior version, both extra arguments are empty strings.
        this.version = LockVersion(
            version,
            if (this.version != null) if (this.version!!.isUpgradeAvailable) "UpgradeAvailable" else "UpgradeNotAvailable" else "",
            if (this.version != null) this.version!!.upgradeVersion.toString() else ""
        )
        notifyChange(this)
    }


    override fun setVersion(versionInterface: LockVersionInterface) {
        this.version = versionInterface
        notifyChange(this)
    }

    /**
     * This setter and the two that follow do not call notifyChange, so observers see these values
     * only after a later notifying call.
     */
    override fun setBatteryLevel(batteryLevel: Int) {
        this.batteryLevel = batteryLevel
    }

    override fun setBatteryChargeStatus(batteryChargeStatus: BatteryChargeStatus) {
        this.batteryChargeStatus = batteryChargeStatus
    }

    override fun setMainPowerStatus(mainPowerStatus: MainPowerStatus) {
        this.mainPowerStatus = mainPowerStatus
    }

    override fun merge(lock: LockInterface?) {
        lock?.let { otherLock ->
            if (id == otherLock.id) {
                // The other lock must be a Lock, otherwise a ClassCastException is thrown; the
                // smart cast lets its private fields be read.
                otherLock as Lock
                // Battery level, charge status, main power status and hardwareType are kept from
                // this lock, not copied.
                features = otherLock.features
                permissions = otherLock.permissions
                status = otherLock.status
                brandName = otherLock.brandName
                name = otherLock.name
                activeKeyCount = otherLock.activeKeyCount
                availableKeyCount = otherLock.availableKeyCount
                pendingKeyCount = otherLock.pendingKeyCount
                version = otherLock.version
                notifyChange(this)
            }
        }
    }

    override fun compareTo(other: LockInterface): Int {
        // Plain String comparison, so "a1" sorts before "b0" and "10" sorts before "9".
        return id.compareTo(other.id)
    }
}
