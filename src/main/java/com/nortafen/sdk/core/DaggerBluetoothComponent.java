/*
 * Dagger component for Bluetooth dependencies, which hands them out bundled as
 * SessionDependencies. The constructor stores the GATT server callback and then runs initialize.
 * initialize wraps the Context in a constant instance factory and wraps the RxBleClient and
 * KeyStoreSession factories in DoubleCheck, so each is created at most once per component.
 * bluetoothDevice combines the stored callback with those two cached objects.
 */
package com.nortafen.sdk.core;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;
import com.nortafen.sdk.core.keystore.KeyStoreSession;
import com.nortafen.sdk.core.keystore.UpcGattServerCallback;
import com.nortafen.sdk.injection.SessionDependencies;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class DaggerBluetoothComponent {
    private final UpcGattServerCallback upcServer;

    private Provider<Context> contextProvider;
    private Provider<RxBleClient> providesRxBleClientProvider;
    private Provider<KeyStoreSession> providesUserProvider;

    private DaggerBluetoothComponent(UpcGattServerCallback upc, Context context) {
        upcServer = upc;
        initialize(upc, context);
    }

    public static BluetoothComponentBuilder builder() {
        return new BluetoothComponentBuilderImpl();
    }

    @SuppressWarnings("unchecked")
    private void initialize(UpcGattServerCallback upc, Context context) {
        contextProvider = InstanceFactory.create(context);
        // DoubleCheck creates the client lazily on the first bluetoothDevice call and returns that
        // same client on every later call.
        providesRxBleClientProvider = DoubleCheck.provider(RxBleClientFactory.create(contextProvider));
        providesUserProvider = DoubleCheck.provider(UserFactory.create());
    }

    public SessionDependencies bluetoothDevice() {
        return new SessionDependencies(upcServer,
                providesRxBleClientProvider.get(),
                providesUserProvider.get());
    }

    private static final class BluetoothComponentBuilderImpl implements BluetoothComponentBuilder { }
}
