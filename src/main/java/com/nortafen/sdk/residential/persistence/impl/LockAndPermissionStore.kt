/*
 * Turns the Locks, Permissions and LockFeatures tables into lock objects. getLocks first reads
 * every Permissions and LockFeatures row into maps keyed by lock id. It then walks the Locks rows,
 * builds each lock with fromCursor and attaches the matching sets. The private cursor helpers give
 * null or a default when a column is absent or holds SQL NULL, so rows that lack some columns
 * still load.
 */
package com.nortafen.sdk.residential.persistence.impl

import android.database.Cursor
import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.residential.persistence.BatteryChargeStatus
import com.nortafen.sdk.residential.persistence.LockFeatureInterface
import com.nortafen.sdk.residential.persistence.LockInterface
import com.nortafen.sdk.residential.persistence.MainPowerStatus

/**
 * Builds locks from the Locks table, each with its permissions and features.
 */
object LockAndPermissionStore {

    /**
     * Reads the lock at the cursor's current row (a Locks row, or a row joined with it).
     */
    @JvmStatic
    fun fromCursor(cursor: Cursor): Lock {
        // lock_id is read before _id, so a joined row that carries lock_id yields that value, and
        // a row with neither value throws a NullPointerException. batteryLevel falls back to -1,
        // while the other counts fall back to 0.
        val lock = Lock(
            cursor.string("lock_id") ?: cursor.string("_id")!!,
            cursor.string("name"),
            cursor.string("brand"),
            LockVersion(cursor.string("firmwareVersion"), cursor.string("upgradeStatus"), cursor.string("upgradeVersion")),
            cursor.int("hardwareType"),
            cursor.int("activePermissions"),
            cursor.int("availableKeyCount"),
            cursor.int("pendingPermissions"),
            cursor.int("totalKeyCount"),
            cursor.int("batteryLevel", -1),
            BatteryChargeStatus.fromRawValue(cursor.int("batteryChargeStatus")),
            MainPowerStatus.fromRawValue(cursor.int("mainPowerStatus"))
        )
        // The bolt state and its time are read as text, and either may be null.
        lock.setStatus(LockStatus(Hardware.stateFromBoltStateString(cursor.string("boltState")), cursor.string("boltStateTime")))
        return lock
    }

    @JvmStatic
    fun getLocks(database: Database): Set<LockInterface> {
        val permissions = HashMap<String, MutableSet<Permission>>()
        // A null query result leaves the map empty, and use closes the cursor even if reading
        // throws.
        database.query("Permissions", null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val permission = Permission.fromCursor(cursor)
                // Permissions with a null lock id are skipped and never reach any lock.
                permissions.getOrPut(permission.lockId ?: continue) { HashSet() }.add(permission)
            }
        }
        val features = HashMap<String, MutableSet<LockFeatureInterface>>()
        database.query("LockFeatures", null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val lockId = cursor.string("lock_id") ?: continue
                // Only "YES" in any letter case counts as available, so "yes" gives true, while
                // "NO" or NULL gives false.
                features.getOrPut(lockId) { HashSet() }.add(
                    LockFeature(cursor.int("feature"), "YES".equals(cursor.string("available"), ignoreCase = true))
                )
            }
        }
        val locks = HashSet<LockInterface>()
        database.query("Locks", null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val lock = fromCursor(cursor)
                // A lock with no permission or feature rows gets empty sets rather than null.
                lock.setPermissions(permissions[lock.getId()] ?: emptySet())
                lock.setFeatures(features[lock.getId()] ?: emptySet())
                locks.add(lock)
            }
        }
        return locks
    }

    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }

    private fun Cursor.int(column: String, default: Int = 0): Int =
        getColumnIndex(column).let { if (it < 0 || isNull(it)) default else getInt(it) }
}
