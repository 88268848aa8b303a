/*
 * Adds protocol operations to a reader's value data: a one-shot bolt-position query and a firmware
 * upgrade reported as a stream of states. Both register listeners with the callback manager when
 * subscribed, act only on events for this reader's id, and remove the listeners on dispose. The
 * upgrade waits for the update single and emits FIRMWARE_DOWNLOADED. It then registers listeners
 * on the main thread and ends either with IMAGE_VERIFIED and completion, or with an error. An
 * error comes from Bluetooth turning off, a disconnect, or a failed-image callback.
 */
package com.nortafen.sdk.commercial.model

import com.nortafen.sdk.commercial.ReaderService
import com.nortafen.sdk.commercial.network.admin.values.Organization
import com.nortafen.sdk.commercial.values.ReaderValue
import com.nortafen.sdk.common.rxadapter.Notification
import com.nortafen.sdk.support.protocol.callback.LockBoltPositionCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeBeginCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeFailedCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeImageVerifiedCallback
import com.nortafen.sdk.support.protocol.callback.LockUpgradeProgressCallback
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineDisconnectCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeImageVerifiedResult
import com.nortafen.sdk.support.protocol.model.BoltPosition
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.util.Assert

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.UUID

import javax.inject.Inject

/**
 * The ReaderValue getters all forward to the wrapped reader. The injected observable is treated as
 * the Bluetooth-turning-off signal.
 */
class Reader @Inject constructor(
        val reader: ReaderValue,
        private val callbackManager: UniKeyProtocolCallbackManager,

        private val bluetoothDisabledObservable: Observable<Notification>

) : ReaderValue {

    enum class EnrollmentState {
        BEGUN, PAIRED, NOTIFIED_SERVER
    }

    enum class UpgradeState {
        FIRMWARE_DOWNLOADED, BEGUN, PROGRESS, IMAGE_TRANSFERRED, IMAGE_VERIFIED, NOTIFIED_SERVER
    }

    override fun getAvailableUpgradeVersion(): String = reader.availableUpgradeVersion

    override fun getId(): UUID = reader.id

    override fun getName(): String? = reader.name

    override fun getOrganization(): Organization = reader.organization

    override fun getVersion(): String = reader.version

    override fun isUpgradeAvailable(): Boolean = reader.isUpgradeAvailable

    /**
     * Resolves with the hardware info from the first bolt-position result whose uuid equals this
     * reader's id. Results for other readers are ignored, and the Single sets no timeout of its
     * own.
     */
    fun queryBoltState(): Single<HardwareInfo> {
        return Single.create { emitter ->
            @Suppress("PrivatePropertyName")
            val ILockBoltPositionCallback = object : LockBoltPositionCallback {
                override fun onResult(boltPosition: BoltPosition?, uuid: UUID?) {
                    if (uuid == reader.id) {
                        emitter.onSuccess(boltPosition!!.hardwareInfo)
                    }
                }
            }

            callbackManager.addCallback(ILockBoltPositionCallback)

            // This runs on success as well as on dispose, so the listener never outlives the
            // query.
            emitter.setCancellable { callbackManager.removeCallback(ILockBoltPositionCallback) }
        }
    }

    /**
     * Stays null until an image-verified event for this reader arrives. No code here resets it
     * before a later upgrade.
     */
    var upgradedDeviceVersionString: String? = null

    /**
     * concatWith subscribes to the callback stream only after updateSingle succeeds, so no
     * protocol listener exists during the download. If the single errors, the stream ends before
     * any listener is added. The UpgradeInfo value is discarded. A full run emits
     * FIRMWARE_DOWNLOADED, BEGUN, PROGRESS zero or more times, then IMAGE_VERIFIED and completes.
     */
    fun upgrade(updateSingle: Single<UniKeyMobileDevice.UpgradeInfo>, onProgressUpdateListener: ReaderService.OnProgressUpdateListener): Observable<UpgradeState> {
        return updateSingle
                .map { UpgradeState.FIRMWARE_DOWNLOADED }
                .toObservable()
                .concatWith(getRemainingUpgradeStatesObservable(onProgressUpdateListener))
    }

    /**
     * subscribeOn makes the create block run on the Android main thread. That block registers the
     * listeners and the Bluetooth subscription.
     */
    private fun getRemainingUpgradeStatesObservable(onProgressUpdateListener: ReaderService.OnProgressUpdateListener): Observable<UpgradeState> {
        return makeUpgradeCallbacksObservable(onProgressUpdateListener)
                .subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun makeUpgradeCallbacksObservable(onProgressUpdateListener: ReaderService.OnProgressUpdateListener): Observable<UpgradeState> {
        return Observable.create { emitter ->
            adaptUpgradeCallbacksToEmit(emitter, onProgressUpdateListener)
        }
    }

    /**
     * Any onError or onComplete disposes the emitter, which runs the cancellable below and drops
     * later events. The first terminal event therefore wins, for example a disconnect that arrives
     * after verification is ignored.
     */
    private fun adaptUpgradeCallbacksToEmit(emitter: ObservableEmitter<UpgradeState>, onProgressUpdateListener: ReaderService.OnProgressUpdateListener) {
        // Fails the upgrade as soon as Bluetooth is being turned off
        val bluetoothStatusDisposable = bluetoothDisabledObservable.subscribe {
            emitter.onError(LockUpgradeFailedException(LockUpgradeFailedException.Reason.BLUETOOTH_DISABLED))
        }

        @Suppress("PrivatePropertyName")
        val IProtocolMachineDisconnectCallback = object : ProtocolMachineDisconnectCallback {
            override fun onResult(uuid: UUID?) {
                // getId() is reader.id, so events for other readers leave this upgrade untouched.
                if (uuid == getId()) {
                    emitter.onError(LockUpgradeFailedException(LockUpgradeFailedException.Reason.DEVICE_DISCONNECTED))
                }
            }
        }
        callbackManager.addCallback(IProtocolMachineDisconnectCallback)

        @Suppress("PrivatePropertyName")
        val ILockUpgradeBeginCallback = object : LockUpgradeBeginCallback {
            override fun onResult(uuid: UUID?) {
                if (uuid == getId()) {
                    emitter.onNext(UpgradeState.BEGUN)
                }
            }
        }
        callbackManager.addCallback(ILockUpgradeBeginCallback)

        @Suppress("PrivatePropertyName")
        val ILockUpgradeProgressCallback = object : LockUpgradeProgressCallback {
            override fun onResult(uuid: UUID?, progress: Int) {
                if (uuid == getId()) {
                    // The numeric progress is passed only to the listener. The PROGRESS state
                    // carries no value, and the listener is called before the state is emitted.
                    onProgressUpdateListener.onProgressUpdate(progress)
                    emitter.onNext(UpgradeState.PROGRESS)
                }
            }
        }
        callbackManager.addCallback(ILockUpgradeProgressCallback)

        @Suppress("PrivatePropertyName")
        val ILockUpgradeFailedCallback = object : LockUpgradeFailedCallback {
            override fun onResult(uuid: UUID?) {
                if (uuid == getId()) {
                    // Any failed-upgrade event for this reader is reported as IMAGE_NOT_VERIFIED.
                    emitter.onError(LockUpgradeFailedException(LockUpgradeFailedException.Reason.IMAGE_NOT_VERIFIED))
                }
            }
        }
        callbackManager.addCallback(ILockUpgradeFailedCallback)

        @Suppress("PrivatePropertyName")
        val ILockUpgradeImageVerifiedCallback = object : LockUpgradeImageVerifiedCallback {
            override fun onResult(lockUpgradeImageVerifiedResult: LockUpgradeImageVerifiedResult) {
                // This result names the lock by string, so it is compared with UUID.toString(),
                // the lowercase hyphenated form. An id written in another text form would not
                // match.
                if (lockUpgradeImageVerifiedResult.lockId == getId().toString()) {
                    // Copy the version string before the next step
                    upgradedDeviceVersionString = lockUpgradeImageVerifiedResult.deviceVersion

                    Assert.notNull(upgradedDeviceVersionString)

                    emitter.onNext(UpgradeState.IMAGE_VERIFIED)
                    emitter.onComplete() // The image on the device has been verified, so the upgrade is done
                }
            }
        }
        callbackManager.addCallback(ILockUpgradeImageVerifiedCallback)

        // One cleanup path covers downstream dispose and every terminal event. It removes all five
        // listeners and disposes the Bluetooth subscription.
        emitter.setCancellable {
            callbackManager.removeCallback(ILockUpgradeBeginCallback)
            callbackManager.removeCallback(ILockUpgradeProgressCallback)
            callbackManager.removeCallback(ILockUpgradeFailedCallback)
            callbackManager.removeCallback(ILockUpgradeImageVerifiedCallback)
            callbackManager.removeCallback(IProtocolMachineDisconnectCallback)
            bluetoothStatusDisposable.dispose()
        }
    }

}
