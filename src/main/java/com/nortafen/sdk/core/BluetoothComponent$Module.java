/*
 * Dagger module that supplies the Bluetooth component's two singletons: an RxBleClient created
 * from the Context, and a KeyStoreSession.
 */
package com.nortafen.sdk.core;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;
import com.nortafen.sdk.core.keystore.KeyStoreSession;
import com.nortafen.sdk.core.keystore.UserListener;

import dagger.Provides;

import java.util.UUID;

import javax.inject.Singleton;

@dagger.Module
public class BluetoothComponent$Module {
    @Provides
    @Singleton
    static RxBleClient providesRxBleClient(Context context) {
        return RxBleClient.create(context);
    }

    @Provides
    @Singleton
    static KeyStoreSession providesUser() {
        // Each session gets a fresh random UUID and an anonymous UserListener with no members; the
        // component's DoubleCheck wrapper keeps one session per component.
        return new KeyStoreSession(UUID.randomUUID(), new UserListener() { });
    }
}
