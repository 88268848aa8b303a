/*
 * Builds a UniKey.Services instance from sixteen dependency providers and implements Dagger's
 * Factory interface. create only wraps the providers. Each get() call asks every provider once, in
 * constructor order, and hands the sixteen values to newInstance, which passes them by position to
 * the UniKey.Services constructor. newInstance can also be called directly when the dependencies
 * are already in hand. The factory keeps no state beyond the providers it was given.
 */
package com.nortafen.sdk.residential;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.residential.auth.AuthenticationService;
import com.nortafen.sdk.residential.hardware.HardwareService;
import com.nortafen.sdk.residential.hardware.RemoteLockService;
import com.nortafen.sdk.residential.key.KeyService;
import com.nortafen.sdk.residential.legacy.AccountManager;
import com.nortafen.sdk.residential.legacy.DataDelegateImpl;
import com.nortafen.sdk.residential.model.UniKeyMobileDevice;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore;
import com.nortafen.sdk.service.CompatibilityService;
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UniKey_Services_Factory implements Factory<UniKey.Services> {
    private final Provider<AuthenticationService> authenticationService;

    private final Provider<HardwareService> hardwareService;

    private final Provider<KeyService> keyService;

    private final Provider<DataDelegateImpl> dataDelegate;

    private final Provider<IBluetoothServiceClient> bluetoothServiceClient;

    private final Provider<PendingCommandsBuilder> pendingCommandsBuilder;

    private final Provider<UniKeyProtocolCallbackManager> callbackManager;

    /**
     * Holds the first of two providers of the same type. Only their position tells them apart, so
     * this one must stay in the eighth slot of every parameter list and call.
     */
    private final Provider<UniKeyMobileDevice> mobileDevice;

    /**
     * Holds the second UniKeyMobileDevice provider, which always occupies the ninth slot. Swapping
     * it with mobileDevice anywhere would still compile but would swap the two devices' roles.
     */
    private final Provider<UniKeyMobileDevice> secondaryMobileDevice;

    private final Provider<LockManager> lockManager;

    private final Provider<LockAndPermissionStore> lockAndPermissionStore;

    private final Provider<AccountManager> accountManager;

    private final Provider<UniKeyDatabase> uniKeyDatabase;

    private final Provider<Database> database;

    private final Provider<CompatibilityService> compatibilityService;

    private final Provider<RemoteLockService> remoteLockService;

    /**
     * Stores the providers without calling any of them. No dependency is resolved until get()
     * runs, so building the factory never triggers construction of the services.
     */
    public UniKey_Services_Factory(Provider<AuthenticationService> authenticationService,
            Provider<HardwareService> hardwareService, Provider<KeyService> keyService,
            Provider<DataDelegateImpl> dataDelegate,
            Provider<IBluetoothServiceClient> bluetoothServiceClient,
            Provider<PendingCommandsBuilder> pendingCommandsBuilder,
            Provider<UniKeyProtocolCallbackManager> callbackManager,
            Provider<UniKeyMobileDevice> mobileDevice,
            Provider<UniKeyMobileDevice> secondaryMobileDevice, Provider<LockManager> lockManager,
            Provider<LockAndPermissionStore> lockAndPermissionStore,
            Provider<AccountManager> accountManager, Provider<UniKeyDatabase> uniKeyDatabase,
            Provider<Database> database, Provider<CompatibilityService> compatibilityService,
            Provider<RemoteLockService> remoteLockService) {
        this.authenticationService = authenticationService;
        this.hardwareService = hardwareService;
        this.keyService = keyService;
        this.dataDelegate = dataDelegate;
        this.bluetoothServiceClient = bluetoothServiceClient;
        this.pendingCommandsBuilder = pendingCommandsBuilder;
        this.callbackManager = callbackManager;
        this.mobileDevice = mobileDevice;
        this.secondaryMobileDevice = secondaryMobileDevice;
        this.lockManager = lockManager;
        this.lockAndPermissionStore = lockAndPermissionStore;
        this.accountManager = accountManager;
        this.uniKeyDatabase = uniKeyDatabase;
        this.database = database;
        this.compatibilityService = compatibilityService;
        this.remoteLockService = remoteLockService;
    }

    @Override
    public UniKey.Services get() {
        // Resolves all sixteen providers left to right on every call. If any provider throws, the
        // exception propagates and no Services object is built. Whether repeated calls return
        // shared or fresh dependencies depends entirely on the providers passed in.
        return newInstance(authenticationService.get(), hardwareService.get(), keyService.get(), dataDelegate.get(), bluetoothServiceClient.get(), pendingCommandsBuilder.get(), callbackManager.get(), mobileDevice.get(), secondaryMobileDevice.get(), lockManager.get(), lockAndPermissionStore.get(), accountManager.get(), uniKeyDatabase.get(), database.get(), compatibilityService.get(), remoteLockService.get());
    }

    /**
     * Takes the same sixteen providers in the same order as the constructor and only wraps them.
     * Nothing is resolved here.
     */
    public static UniKey_Services_Factory create(Provider<AuthenticationService> authenticationService,
            Provider<HardwareService> hardwareService, Provider<KeyService> keyService,
            Provider<DataDelegateImpl> dataDelegate,
            Provider<IBluetoothServiceClient> bluetoothServiceClient,
            Provider<PendingCommandsBuilder> pendingCommandsBuilder,
            Provider<UniKeyProtocolCallbackManager> callbackManager,
            Provider<UniKeyMobileDevice> mobileDevice,
            Provider<UniKeyMobileDevice> secondaryMobileDevice, Provider<LockManager> lockManager,
            Provider<LockAndPermissionStore> lockAndPermissionStore,
            Provider<AccountManager> accountManager, Provider<UniKeyDatabase> uniKeyDatabase,
            Provider<Database> database, Provider<CompatibilityService> compatibilityService,
            Provider<RemoteLockService> remoteLockService) {
        return new UniKey_Services_Factory(authenticationService, hardwareService, keyService, dataDelegate, bluetoothServiceClient, pendingCommandsBuilder, callbackManager, mobileDevice, secondaryMobileDevice, lockManager, lockAndPermissionStore, accountManager, uniKeyDatabase, database, compatibilityService, remoteLockService);
    }

    /**
     * Lets callers that already hold concrete dependencies build Services without providers.
     * Arguments are forwarded strictly by position, so their order must match the UniKey.Services
     * constructor.
     */
    public static UniKey.Services newInstance(AuthenticationService authenticationService,
            HardwareService hardwareService, KeyService keyService, DataDelegateImpl dataDelegate,
            IBluetoothServiceClient bluetoothServiceClient,
            PendingCommandsBuilder pendingCommandsBuilder,
            UniKeyProtocolCallbackManager callbackManager, UniKeyMobileDevice mobileDevice,
            UniKeyMobileDevice secondaryMobileDevice, LockManager lockManager,
            LockAndPermissionStore lockAndPermissionStore, AccountManager accountManager,
            UniKeyDatabase uniKeyDatabase, Database database,
            CompatibilityService compatibilityService, RemoteLockService remoteLockService) {
        // The two UniKeyMobileDevice arguments sit in eighth and ninth position. Because they
        // share a type, the compiler cannot catch a mix-up between them.
        return new UniKey.Services(authenticationService, hardwareService, keyService, dataDelegate, bluetoothServiceClient, pendingCommandsBuilder, callbackManager, mobileDevice, secondaryMobileDevice, lockManager, lockAndPermissionStore, accountManager, uniKeyDatabase, database, compatibilityService, remoteLockService);
    }
}
