package com.nortafen.sdk.commercial.model

import com.nortafen.sdk.commercial.ReaderService
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID

/**
 * The phone as a credential: which command it sends to the next reader it meets, and whether
 * touch-to-open is on.
 */
interface UniKeyMobileDevice : DataDelegate {

    fun connectToHardwareDevice(hardwareDeviceId: UUID)

    fun disableTTO()

    fun enableTTO()

    fun setPendingLockCommandAsConfigure(mobileDeviceId: UUID): PendingSettings

    fun setPendingLockCommandAsLockStatusQuery(reader: Reader): Single<HardwareInfo>

    fun setPendingLockCommandAsLockUnlock()

    fun setPendingLockCommandAsPair()

    fun setPendingLockCommandAsUpdate(reader: Reader, progressListener: ReaderService.OnProgressUpdateListener?): Observable<Reader.UpgradeState>

    fun stopScanning()

    /**
     * A firmware image for a reader: the image, its signed header and its version.
     */
    class UpgradeInfo(val upgradeImage: ByteArray, val upgradeHeader: ByteArray, val upgradeVersion: String)

    interface UpgradeInfoSource {
        fun makeUpgradeInfoSingle(readerId: String): Single<UpgradeInfo>
    }
}
