/*
 * Keeps the session account, device certificate, per-lock shared secrets and key data on the
 * device, and exposes them as RxJava sources. It reads keys by walking rows from UniKeyDatabase
 * and builds Key, Hardware, User and Permission objects from each row. Lock shared secrets are
 * read through a small in-memory LruCache that sits in front of the database. Writes and clears of
 * a secret first drop that lock's cache entry, so the next read reloads it from the database.
 * Clearing the session wipes the account store, the database and the cache together.
 */
package com.nortafen.sdk.residential.persistence

import android.util.LruCache

import com.nortafen.sdk.commercial.persistence.AccountStore
import com.nortafen.sdk.common.persistence.UniKeyDatabase
import com.nortafen.sdk.common.persistence.getStringAtColumnNamed
import com.nortafen.sdk.common.rxadapter.Notification
import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.key.Hardware
import com.nortafen.sdk.residential.key.Key
import com.nortafen.sdk.residential.key.KeySchedule
import com.nortafen.sdk.residential.key.UpdatableKeyInfo
import com.nortafen.sdk.residential.key.User
import com.nortafen.sdk.residential.key.network.MultiLockJson
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import com.nortafen.sdk.residential.persistence.impl.Lock
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore
import com.nortafen.sdk.residential.persistence.impl.Permission
import com.nortafen.sdk.support.logging.Unilog

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import net.sqlcipher.Cursor

import retrofit2.Response

/**
 * Implementation of SdkDataStore, which stores key information on device.
 */
@Singleton
internal open class DefaultSdkDataStore
/**
 * Because the class is a singleton, every caller shares the same secret cache. That cache stays
 * consistent only if all secret writes go through this store.
 */
@Inject
constructor(
    private val accountStore: AccountStore,
    private val uniKeyDatabase: UniKeyDatabase

) : SdkDataStore {
    /**
     * LruCache mapping lock ids to shared secrets
     */
    private val sharedSecretCache = LruCache<UUID, String>(3)

    override fun clearCachedSharedSecrets(lockIds: List<UUID>) {
        // An empty list means "clear everything", not "clear nothing".
        if (lockIds.isEmpty())
            sharedSecretCache.evictAll()
        else
            lockIds.forEach { sharedSecretCache.remove(it) }
    }

    // All three stores are wiped together, so no cached secret can outlive the database it came
    // from.
    override fun clearSessionAuthentication() {
        accountStore.clear()
        uniKeyDatabase.clear()
        sharedSecretCache.evictAll()
    }

    override fun getClearSharedSecretBetweenLockAndMobileDeviceSingle(lockId: UUID) =
            Single.create<Notification> { e ->
                Unilog.i("clearing shared secret between lock and mobile device")
                // The cache entry is dropped even if the database write then fails. A later read
                // then falls back to the database.
                sharedSecretCache.remove(lockId)
                if(uniKeyDatabase.upsertSecret(lockId, null)) {
                    e.onSuccess(Notification)
                } else {
                    e.onError(Throwable("Failed to clear shared secret"))
                }
            }

    // The lock and the permission for a key come from the same joined row. Any row whose
    // permission fails isPermissionActive is skipped. If no row passes, the Maybe still succeeds,
    // with an empty list.
    override fun getKeysMaybe() =
            Maybe.create<Collection<Key>> { e ->
                val keys = mutableListOf<Key>()
                val cursor = uniKeyDatabase.getKeyInfo()
                while (cursor.moveToNext()) {
                    val permission = Permission.fromCursor(cursor)
                    if (!isPermissionActive(permission)) continue;
                    val lock = LockAndPermissionStore.fromCursor(cursor)
                    keys += keyFromCursor(lock, permission, cursor)
                }
                e.onSuccess(keys)
                cursor.close()
            }

    // This passes no parsed permission, so permissionFromCursor takes the id from the
    // "permission_id" column. When no row matches, the Maybe completes empty.
    override fun getPermissionForHardwareUUIDMaybe(uuid: UUID) =
            Maybe.create<com.nortafen.sdk.residential.key.Permission> { e ->
                val cursor = uniKeyDatabase.getPermission(uuid)
                if(cursor.moveToFirst()) {
                    e.onSuccess(permissionFromCursor(cursor, null))
                } else {
                    e.onComplete()
                }
                cursor.close()
            }

    // The session is rebuilt from the stored account plus the certificate held in the database.
    // With no stored account, the Maybe completes empty.
    override fun getSessionAuthentication() =
            Maybe.create<SessionAuthentication> { e ->
                val account = accountStore.get()
                if (account != null) {
                    e.onSuccess(sessionAuthenticationFromAccount(account))
                } else {
                    e.onComplete()
                }
            }

    // The cache is checked first. On a miss, the database is read and any non-null result is
    // written to the cache. With neither source holding a value, the Maybe completes empty. The
    // cache holds three entries, so a fourth lock's secret evicts the least recently used one.
    override fun getSharedSecretBetweenLockAndMobileDeviceMaybe(lockId: UUID) =
            Maybe.create<String> { e ->
                val preExistingSecret = sharedSecretCache.get(lockId)

                val secret = preExistingSecret ?: uniKeyDatabase.getSecret(lockId)?.also {
                    sharedSecretCache.setCacheEntry(lockId, it)
                }

                if (secret != null) {
                    e.onSuccess(secret)
                } else {
                    e.onComplete()
                }
            }

    override fun getStoreKeysCompletable(response: Response<MultiLockJson>) =
            Completable.complete()

    // The account is stored before the device certificate is persisted. If
    // sharedSecretForCreatingAuthToken() or certificate() is null, the !! throws, and
    // Completable.create delivers that as an error. In the certificate case, the account has
    // already been stored by then.
    override fun getStoreSessionAuthenticationCompletable(sessionAuthentication: SessionAuthentication) =
            Completable.create { e->
                val account = Account.unsafeCreateAccount(sessionAuthentication.userId(),
                        "",
                        sessionAuthentication.id(),
                        sessionAuthentication.sharedSecretForCreatingAuthToken()!!)
                accountStore.store(account)
                uniKeyDatabase.persistDevice(sessionAuthentication.certificate()!!)
                e.onComplete()
            }

    override fun getStoreSharedSecretBetweenLockAndMobileDeviceSingle(lockId: UUID,
                                                                      secret: String) =
            Single.create<Notification> { e->
                sharedSecretCache.remove(lockId)
                // The upsert result decides the outcome: true emits the Notification, false emits
                // an error.
                if (uniKeyDatabase.upsertSecret(lockId, secret)) {
                    e.onSuccess(Notification)
                } else {
                    e.onError(Throwable("Failed to store shared secret"))
                }
            }

    // When lock.version is null, both firmware fields are null. The sequence number and bolt state
    // come from columns of the current row.
    private fun hardwareFromCursor(cursor: Cursor, lock: Lock): Hardware {
        val version = lock.version
        return Hardware.builder()
            .firmwareUpdateAvailable(version?.isUpgradeAvailable)
            .firmwareVersion(version?.upgradeVersion?.toString())
            .id(UUID.fromString(lock.id))
            .sequenceNumber(cursor.getInt(cursor.getColumnIndex("sequenceNumber")))
            .state(Hardware.stateFromBoltStateString(
                cursor.getStringAtColumnNamed("boltState")))
            .stateTime(cursor.getStringAtColumnNamed("boltStateTime"))
            .build()
    }

    // Fields come from three sources. Status, type, schedule and people come from the parsed
    // permission. The name comes from the lock. The message, hardware and certificate data are
    // read straight from the cursor row.
    private fun keyFromCursor(lock: Lock,
                              permission: Permission,
                              cursor: Cursor) =
            Key.builder()
                .id(permission.id)
                .updatableKeyInfo(UpdatableKeyInfo.builder()
                    .status(statusFromPermission(permission))
                    .type(typeFromPermission(permission))
                    .schedule(scheduleFromPermission(permission))
                    .keyname(lock.name)
                    .build())
                .message(cursor.getStringAtColumnNamed("message"))
                .grantee(granteeFromPermission(permission))
                .grantor(grantorFromPermission(permission))
                .hardware(hardwareFromCursor(cursor, lock))
                .permission(permissionFromCursor(cursor, permission))
                .build()

    // The permission id comes from the parsed permission when one is given. Otherwise it is read
    // from the row.
    private fun permissionFromCursor(cursor: Cursor, permission: Permission?): com.nortafen.sdk.residential.key.Permission {
        // Use the last column named "certificate" in the cursor.
        var colIdx = -1
        // The scan runs from the right, so when the joined row has more than one "certificate"
        // column, the rightmost one is used.
        for (i in cursor.columnNames.size - 1 downTo 0) {
            if (cursor.columnNames[i] == "certificate") {
                colIdx = i
                break
            }
        }
        return com.nortafen.sdk.residential.key.Permission.builder()
            .certificate(cursor.getString(colIdx))
            .secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice(
                cursor.getStringAtColumnNamed("deviceDbuToken"))
            .secretBetweenMobileDeviceAndHardwareEncryptedForHardware(
                cursor.getStringAtColumnNamed("deviceVerificationToken"))
            .id(if (permission == null) cursor.getStringAtColumnNamed("permission_id") else permission.id)
            .build()

    }

    /**
     * Returns `true` if the permission is in a state wherein associated keys should be considered
     * 'active'
     */
    private fun isPermissionActive(permission: Permission?) =
            (permission?.status ?: "Accepted").let { it == "Accepted" || permission?.status == "Pending" }

    // A missing username means no grantee object at all, even if the other grantee fields are set.
    private fun granteeFromPermission(permission: Permission) =
            if (permission.granteeUsername == null) null else
                User.builder()
                        .id(permission.granteeId)
                        .username(permission.granteeUsername)
                        .firstName(permission.granteeFirstName)
                        .lastName(permission.granteeLastName)
                        .build()

    private fun grantorFromPermission(permission: Permission) =
            if (permission.grantorUsername == null) null else
                User.builder()
                        .id(permission.grantorId)
                        .username(permission.grantorUsername)
                        .firstName(permission.grantorFirstName)
                        .lastName(permission.grantorLastName)
                        .build()

    // A schedule is built only when both start and end are present. If either is null, the key has
    // no schedule.
    private fun scheduleFromPermission(permission: Permission) =
            if (permission.start == null || permission.end == null) null else
                KeySchedule.fromStartEndString(permission.start, permission.end)

    // Any status outside the three listed strings, including null, maps to Revoked. For example,
    // "Expired" becomes Key.Status.Revoked.
    private fun statusFromPermission(permission: Permission) =
            when(permission.status) {
                "Pending" ->
                    Key.Status.Pending
                "Rejected" ->
                    Key.Status.Rejected
                "Accepted" ->
                    Key.Status.Accepted
                else ->
                    Key.Status.Revoked
            }

    // The server strings map to enum names as written here. For example, "Guest" maps to Anytime
    // and "Free" maps to Guest. An unlisted or null type maps to Unknown.
    private fun typeFromPermission(permission: Permission): Key.Type =
            when (permission.type) {
                "Admin" ->
                    Key.Type.Admin
                "Guest" ->
                    Key.Type.Anytime
                "Free" ->
                    Key.Type.Guest
                "TimeLimited" ->
                    Key.Type.Scheduled
                "Owner" ->
                    Key.Type.Owner
                else ->
                    Key.Type.Unknown
            }

    // The certificate is fetched from the database on each call rather than taken from the
    // account.
    protected fun sessionAuthenticationFromAccount(account: Account) =
            SessionAuthentication.builder()
                .certificate(uniKeyDatabase.getIncompleteMobileDeviceCertPair())
                .unencryptedDatabaseKey(account.unencryptedDatabaseKey)
                .id(account.authId)
                .userId(account.userId)
                .sharedSecretForCreatingAuthToken(account.authToken)
                .username(account.username)
                .build()


}
