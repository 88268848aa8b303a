/*
 * Sends device-state query and update commands to a gateway through rpuCommandRequestUseCase and
 * reports the settings that come back in lock-status broadcasts. Both configureSettings and
 * getSettings subscribe to the broadcast stream before sending a DEVICE_STATE_QUERY, so the
 * gateway's reply cannot arrive before anything is listening. Broadcasts are kept only when they
 * name the requested uuid and carry a non-empty settings list. A failed state command for that
 * uuid becomes an error on the returned stream. Disposing the returned stream disposes all inner
 * subscriptions through the emitter's cancellable.
 */
package com.nortafen.sdk.residential.legacy

import android.content.Intent
import android.content.IntentFilter
import com.nortafen.sdk.base.broadcast.BroadcastReceiverObservable
import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.residential.hardware.command.GatewayCommandType
import com.nortafen.sdk.residential.hardware.command.RpuCommandRequestUseCase
import com.nortafen.sdk.residential.model.UniKeyMobileDevice
import com.nortafen.sdk.residential.network.common.model.GatewayCommand
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.util.UUID
import javax.inject.Inject

internal class RemoteResidentialUniKeyMobileDevice @Inject constructor(
        private val rpuCommandRequestUseCase: RpuCommandRequestUseCase,
        private val broadcastReceiverObservableFactory: BroadcastReceiverObservable
) : UniKeyMobileDevice {

    /**
     * Completes once the first settings list for the uuid arrives. firstElement then disposes the
     * inner stream, which stops both the broadcast listener and the input subscription. With no
     * settings passed, a query is still sent and the call waits for its reply.
     */
    override fun configureSetting(uuid: UUID, vararg deviceSettings: DeviceSetting): Completable {
        return configureSettings(uuid, Observable.fromArray(*deviceSettings))
                .firstElement()
                .ignoreElement()
    }

    override fun configureSettings(uuid: UUID, settingsFromMobileDevice: Observable<DeviceSetting>): Observable<List<DeviceSetting>> {
        return Observable.create { emitter: ObservableEmitter<List<DeviceSetting>> ->
            Unilog.i("Listening for settings update requests")
            val disposable = CompositeDisposable()
            disposable += createSettingsReceiverObservable(uuid).subscribeBy(
                    onError = emitter::onError,
                    onNext = emitter::onNext)

            // Each incoming setting is sent as its own DEVICE_STATE_UPDATE with a one-element
            // list. An error in the input stream is only logged and does not end the returned
            // stream.
            disposable += settingsFromMobileDevice
                    .subscribeBy(
                            onError = { throwable -> Unilog.e("Error observing settings update requests " + throwable.toString()) },
                            onComplete = { Unilog.i("Finished observing settings update requests") },
                            onNext = { deviceSetting -> rpuCommandRequestUseCase.sendGatewayCommand(uuid, GatewayCommandType.DEVICE_STATE_UPDATE, listOf(deviceSetting)) }
                    )
            // Sent after both subscriptions exist, so the device's current settings arrive as the
            // first emission.
            rpuCommandRequestUseCase.sendGatewayCommand(uuid, GatewayCommandType.DEVICE_STATE_QUERY)

            emitter.setCancellable {
                disposable.dispose()
            }

        }

    }

    /**
     * The first matching settings list becomes the success value; a failure broadcast for the uuid
     * becomes the error.
     */
    override fun getSettings(uuid: UUID): Single<List<DeviceSetting>> {
        return Single.create { emitter ->
            Unilog.i("Retrieving device settings")
            val disposable = CompositeDisposable()
            disposable += createSettingsReceiverObservable(uuid).subscribeBy(
                    onError = emitter::onError,
                    onNext = emitter::onSuccess)
            rpuCommandRequestUseCase.sendGatewayCommand(uuid, GatewayCommandType.DEVICE_STATE_QUERY)

            emitter.setCancellable {
                disposable.dispose()
            }

        }
    }

    /**
     * Returns an observable of the device settings received by broadcast
     * for a device with the specified [uuid].

     * @param uuid The Unique ID of the device to listen for updates on.
     * *
     * @return The observable of the received device settings.
     */
    private fun createSettingsReceiverObservable(uuid: UUID): Observable<List<DeviceSetting>> {
        return broadcastReceiverObservableFactory.create(createSettingsReceiverFilter())
                .filter { intent: Intent ->
                    val isExpectedLock = intent.lockId == uuid
                    // Throwing inside filter ends the stream with that exception, which callers
                    // receive through onError. Any intent matching the filter that lacks a UUID
                    // lock id makes lockId's cast throw, which also ends the stream with an error.
                    if (isExpectedLock) {
                        if (isGatewayCommandFailure(intent)) {
                            throw Exception("Gateway command failed")
                        }
                        // Drops a missing or empty list, which keeps the !! in map from failing.
                        // For example, a success broadcast for this uuid with an empty list is
                        // ignored, and listening continues.
                        return@filter intent.deviceSettings?.isNotEmpty() == true
                    }
                    false
                }.map { intent: Intent -> intent.deviceSettings!! }
    }

    companion object {
        /**
         * Covers success, failure and remote-update status actions, so every kind of reply for a
         * state command reaches the same stream.
         */
        private fun createSettingsReceiverFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.nortafen.kevo.LOCK_STATUS_CHANGE_SUCCESS_BROADCAST")
            intentFilter.addAction("com.nortafen.kevo.LOCK_STATUS_CHANGE_FAIL_BROADCAST")
            intentFilter.addAction("com.nortafen.LOCK_STATUS_REMOTE_UPDATE")
            return intentFilter
        }

        private fun getGatewayCommand(intent: Intent): GatewayCommand? {
            val extras = intent.extras
            val gatewayCommand = extras?.get("EXTRA_COMMAND") as? GatewayCommand?
            return gatewayCommand
        }

        private fun isDeviceStateCommand(command: GatewayCommand): Boolean {
            return command.type in arrayOf(GatewayCommandType.DEVICE_STATE_QUERY, GatewayCommandType.DEVICE_STATE_UPDATE)
        }

        /**
         * Returns true only when EXTRA_COMMAND holds a GatewayCommand of type DEVICE_STATE_QUERY
         * or DEVICE_STATE_UPDATE whose isFailure() is true. It returns false for any other command
         * type or when the extra is missing.
         */
        internal fun isGatewayCommandFailure(intent: Intent): Boolean {
            val pGatewayCommand = getGatewayCommand(intent)
            if (pGatewayCommand != null && isDeviceStateCommand(pGatewayCommand)) {
                val gatewayCommand = getGatewayCommand(intent)
                if (gatewayCommand != null) {
                   return gatewayCommand.isFailure()
                }
            }
            return false
        }

        /**
         * Gets the device settings from the specified [Intent], or null if missing.
         */
        internal val Intent.deviceSettings: List<DeviceSetting>? get() {
            val extras = extras
            // The safe cast checks only that the value is a List. Because of type erasure, element
            // types are not checked at runtime.
            return extras?.get("EXTRA_DEVICE_SETTINGS") as? List<DeviceSetting>?
        }

        /**
         * Gets the [UUID] of the device from the specified [Intent].

         * @throws ClassCastException if the lock id is missing or not a [UUID].
         */
        internal val Intent.lockId: UUID get() {
            val extras = extras
            val uuid = extras?.get("EXTRA_LOCK_ID")
            return uuid as UUID    //throws cce as per method contract
        }
    }

}
