/*
 * Sets up the residential SDK once per process and exposes its services through a single shared
 * holder. initializeServices registers a Bluetooth adapter state receiver at most once. It then
 * builds the dependency graph from the supplied Configuration and stores the resulting Services.
 * Code must call initializeServices before reading services.
 */
package com.nortafen.sdk.residential

import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter
import com.nortafen.sdk.Configuration
import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.common.persistence.UniKeyDatabase
import com.nortafen.sdk.residential.auth.AuthenticationService
import com.nortafen.sdk.residential.hardware.HardwareService
import com.nortafen.sdk.residential.hardware.RemoteLockService
import com.nortafen.sdk.residential.key.KeyService
import com.nortafen.sdk.residential.legacy.AccountManager
import com.nortafen.sdk.residential.legacy.DataDelegateImpl
import com.nortafen.sdk.residential.model.UniKeyMobileDevice
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore
import com.nortafen.sdk.service.CompatibilityService
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceBroadcastReceiver
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder
import javax.inject.Inject
import javax.inject.Named
import kotlin.jvm.JvmStatic

/**
 * Main class for interacting with the UniKey library.
 */
object UniKey {
    /**
     * Reading this before initializeServices has run throws UninitializedPropertyAccessException.
     * Each later call to initializeServices replaces it with a freshly built graph.
     */
    lateinit var services: Services
        private set

    /**
     * Non-null once a receiver is registered, so repeated initialization never registers a second
     * one. Nothing in this object unregisters it.
     */
    private var bluetoothStateReceiver: BluetoothServiceBroadcastReceiver? = null

    @Suppress("unused")
    @JvmStatic
    fun initializeServices(configuration: Configuration) {
        // Both the receiver and the graph use the application context, so neither is tied to a
        // shorter-lived Activity or Service context passed in.
        val context = configuration.context.applicationContext

        // On a second call this block is skipped, but the services graph below is still rebuilt.
        if (bluetoothStateReceiver == null) {
            val receiver = BluetoothServiceBroadcastReceiver()
            context.registerReceiver(
                receiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            bluetoothStateReceiver = receiver
        }

        val applicationInfo = configuration.applicationInfo
        // The builder receives the base URL and the GATT service UUIDs taken from the same
        // applicationInfo that it is also given whole.
        services =
            DaggerResidentialSdkComponent.builder()
                .saltGenerator(makeSaltGenerator(context))
                .configuration(configuration)
                .context(context)
                .baseUrl(applicationInfo.baseUrl)
                .uuid(applicationInfo.gattServiceUUIDs)
                .applicationInfo(applicationInfo)
                .build()
                .services()
    }

    /**
     * The instances the component graph provides. The two UniKeyMobileDevice entries are told
     * apart only by their LOCAL and REMOTE qualifiers.
     */
    class Services @Inject constructor(
        val authenticationService: AuthenticationService,
        val hardwareService: HardwareService,
        val keyService: KeyService,
        val dataDelegate: DataDelegateImpl,
        val bluetoothClient: IBluetoothServiceClient,
        val pendingCommandsBuilder: PendingCommandsBuilder,
        val callbackManager: UniKeyProtocolCallbackManager,
        @Named("LOCAL") val unikeyMobileDevice: UniKeyMobileDevice,
        @Named("REMOTE") val remoteUnikeyMobileDevice: UniKeyMobileDevice,
        val lockManager: LockManager,
        val lockAndPermissionStore: LockAndPermissionStore,
        val accountManager: AccountManager,
        val uniKeyDatabase: UniKeyDatabase,
        val database: Database,
        val compatibilityService: CompatibilityService,
        val remoteLockService: RemoteLockService
    )
}
