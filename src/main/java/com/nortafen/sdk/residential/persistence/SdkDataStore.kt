/*
 * Storage contract for the SDK's session authentication, lock keys, per-lock permissions and
 * cached shared secrets. Writes are exposed as Completable and reads as Maybe, so a read can
 * finish empty when nothing is stored.
 */
package com.nortafen.sdk.residential.persistence

import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.key.Key
import com.nortafen.sdk.residential.key.Permission
import com.nortafen.sdk.residential.key.network.MultiLockJson

import io.reactivex.Completable
import io.reactivex.Maybe

import java.util.UUID

import retrofit2.Response

interface SdkDataStore : SharedSecretBetweenLockAndMobileDeviceStore {
    fun getStoreSessionAuthenticationCompletable(sessionAuthentication: SessionAuthentication): Completable
    fun getSessionAuthentication(): Maybe<SessionAuthentication>
    fun clearSessionAuthentication()

    fun getStoreKeysCompletable(response: Response<MultiLockJson>): Completable
    fun getKeysMaybe(): Maybe<Collection<Key>>

    /**
     * Permission is looked up by the lock's hardware UUID.
     */
    fun getPermissionForHardwareUUIDMaybe(uuid: UUID): Maybe<Permission>

    fun clearCachedSharedSecrets(lockIds: List<UUID>)
}
