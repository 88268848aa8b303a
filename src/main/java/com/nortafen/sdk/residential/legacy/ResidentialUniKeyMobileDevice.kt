/*
 * Reads and writes lock settings over Bluetooth as Rx streams. Each public method fills a
 * PendingSettings from DataDelegateImpl. configureSettingsObservable then installs a
 * SetSettingsCommand on the shared PendingCommandsBuilder, registers protocol callbacks with
 * UniKeyProtocolCallbackManager and starts a scan for the lock UUID. Settings lists from the
 * callbacks become onNext, and disconnects, connection failures and command timeouts become
 * errors. Termination or disposal removes the callbacks, finishes the pending settings, stops
 * scanning and restores the default pending command.
 */
package com.nortafen.sdk.residential.legacy

import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.common.RetryWithDelay
import com.nortafen.sdk.residential.RUniKey
import com.nortafen.sdk.residential.model.UniKeyMobileDevice
import com.nortafen.sdk.residential.protocol.SettingsIdleTimeoutException
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.CommandTimeoutCallback
import com.nortafen.sdk.support.protocol.callback.EstablishConnectionFailureCallback
import com.nortafen.sdk.support.protocol.callback.LockSettingsUpdateCallback
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineDisconnectCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.machinedelegateimpl.LockSettingsQueryResultCallback
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder
import com.nortafen.sdk.support.protocol.model.commands.SetSettingsCommand
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ResidentialUniKeyMobileDevice @Inject() constructor(
  private val pendingCommandsBuilder: PendingCommandsBuilder,
  private val bluetoothServiceClient: IBluetoothServiceClient,
  private val dataDelegate: DataDelegateImpl,
  private val callbackManager: UniKeyProtocolCallbackManager
) : UniKeyMobileDevice {

  /**
   * Gets a set of lock settings. Emits one list of settings and then completes
   */
  override fun getSettings(uuid: UUID): Single<List<DeviceSetting>> {
    // No settings are added, so the command carries no changes. On error, RetryWithDelay
    // resubscribes and the whole scan and callback setup runs again. take(1) ends the stream at
    // the first list, so singleOrError emits it and disposal runs the cleanup.
    return buildPendingSettings(emptyList())
        .let { settings ->
          configureSettingsObservable(uuid, settings)
          // Retry if something fails
        }
        .retryWhen(RetryWithDelay(2, 500))
        .take(1)
        .singleOrError()
  }

  /**
   * Configures one setting
   */
  override fun configureSetting(uuid: UUID, vararg deviceSettings: DeviceSetting): Completable {
    // Completes at the first emitted list and drops its contents. firstElement disposes upstream,
    // which triggers cleanup. Unlike the other two methods, this one does not retry.
    val settings = buildPendingSettings(deviceSettings.asList())

    return configureSettingsObservable(uuid, settings)
      .firstElement()
      .ignoreElement()
  }

  /**
   * Copies the settings into a fresh PendingSettings in order; an empty list gives an empty one.
   */
  private fun buildPendingSettings(list: List<DeviceSetting>): PendingSettings {
    return dataDelegate.makeNewPendingSettings().apply {
      list.forEach {
        add(it)
      }
    }
  }

  /**
   * Configures a set of settings from an Observable list
   */
  override fun configureSettings(
    uuid: UUID,
    settingsFromMobileDevice: Observable<DeviceSetting>
  ): Observable<List<DeviceSetting>> {
    // Each subscription to configureSettingsObservable sets another SetSettingsCommand around this
    // same settings object. Settings added by the source therefore reach every command that wraps
    // it.
    val settings = dataDelegate.makeNewPendingSettings()
    pendingCommandsBuilder.setTargetCommands(SetSettingsCommand(settings))

    // Settings are added as the source emits them, even after the command has been sent. Errors
    // from the source are passed on to the caller.
    val sourceErrors = CompletableSubject.create()
    // The source is subscribed as soon as this method is called, before anyone subscribes to the
    // result. It is disposed only in doFinally, so it lives until the returned stream ends or is
    // disposed.
    val sourceSubscription = settingsFromMobileDevice
        .subscribeBy(
            onError = { sourceErrors.onError(it) },
            onNext = { settings.add(it) }
        )

    // A retry reuses the same settings object, so settings added so far carry across attempts.
    // sourceErrors is never completed, so the merge lets source errors end the stream but adds no
    // completion. Results arrive on the Android main thread.
    return configureSettingsObservable(uuid, settings)
        // Retry if something fails
        .retryWhen(RetryWithDelay(2, 1000))
        .mergeWith(sourceErrors)
        .doFinally { sourceSubscription.dispose() }
        .observeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Builds an observable for the provided pendingSettings. If disposed, the pending command is reset to the default command
   */
  private fun configureSettingsObservable(
    uuid: UUID,
    pendingSettings: PendingSettings
  ): Observable<List<DeviceSetting>> {
    // The body runs once per subscription, so every retry registers fresh callbacks and starts a
    // new scan.
    return Observable.create<List<DeviceSetting>> {
      // Set a new command from the pending settings
      pendingCommandsBuilder
          .setTargetCommands(SetSettingsCommand(pendingSettings))

      val lockSettingsQueryResultCallback = object : LockSettingsQueryResultCallback {
        override fun onResult(settings: MutableList<DeviceSetting>) {
          // Query results and update results both go onto this one stream, and callers cannot tell
          // them apart.
          it.onNext(settings)
        }
      }

      val lockSettingsUpdateCallback = object : LockSettingsUpdateCallback {
        override fun onResult(settings: MutableList<DeviceSetting>) {
          it.onNext(settings)
        }
      }

      val disconnectCallback = object : ProtocolMachineDisconnectCallback {
        override fun onResult(callbackUuid: UUID?) {
          Unilog.e("Settings Configuration Observable is disposed: ${it.isDisposed}")
          Unilog.e("Settings Configuration Observable - UUID: $uuid")
          Unilog.e("Settings Configuration Observable - Callback UUID: $callbackUuid")

          // Disconnect callbacks are shared, so the UUID is checked. A disconnect from another
          // device, or one after disposal, is only logged.
          if (callbackUuid == uuid && !it.isDisposed) {
            Unilog.i("Disconnected from device $uuid!")
            it.onError(IllegalStateException("Disconnected before disposed for: $callbackUuid"))
          }
        }
      }

      val connectionFailureCallback = object : EstablishConnectionFailureCallback {
        override fun onResult(result: Void?) {
          // Unlike the disconnect callback, this one does not check the UUID, so any reported
          // connection failure ends this stream.
          it.onError(CouldNotEstabalishConnectionException())
        }
      }

      val commandTimeoutCallback = object : CommandTimeoutCallback {
        override fun onResult(result: Unit) {
          it.onError(SettingsIdleTimeoutException())
        }
      }

      // Listen for disconnects, connection failures and timeouts
      callbackManager.addCallback(disconnectCallback)
      callbackManager.addCallback(connectionFailureCallback)
      callbackManager.addCallback(commandTimeoutCallback)

      // Listen for settings results
      callbackManager.addCallback(lockSettingsUpdateCallback)
      callbackManager.addCallback(lockSettingsQueryResultCallback)

      // Our Settings command is now built, scan for the device
      bluetoothServiceClient.startScan(uuid)

      // RxJava's create emitter disposes itself after onError, so this cleanup runs after each
      // failure, before a retry resubscribes, as well as on explicit disposal.
      it.setCancellable {
        // No longer care about the result or disconnects
        callbackManager.removeCallback(disconnectCallback)
        callbackManager.removeCallback(connectionFailureCallback)
        callbackManager.removeCallback(commandTimeoutCallback)

        callbackManager.removeCallback(lockSettingsUpdateCallback)
        callbackManager.removeCallback(lockSettingsQueryResultCallback)

        pendingSettings.finish()
        bluetoothServiceClient.stopScan()

        // Runs last, after the scan has stopped, so the builder no longer holds this stream's
        // settings command.
        RUniKey.setPendingCommandAsDefaultCommand()
      }
    }
  }
}
