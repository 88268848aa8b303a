package com.nortafen.sdk.residential.persistence

import com.nortafen.sdk.common.rxadapter.Notification
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.UUID

/**
 * The Base64 shared secret the phone holds for each lock or reader.
 */
interface SharedSecretBetweenLockAndMobileDeviceStore {
    fun getClearSharedSecretBetweenLockAndMobileDeviceSingle(lockId: UUID): Single<Notification>
    fun getSharedSecretBetweenLockAndMobileDeviceMaybe(lockId: UUID): Maybe<String>
    fun getStoreSharedSecretBetweenLockAndMobileDeviceSingle(lockId: UUID, secret: String): Single<Notification>
}
