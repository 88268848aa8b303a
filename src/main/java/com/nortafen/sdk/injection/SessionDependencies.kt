/*
 * Injected holder of three session dependencies; the parameters are not kept as properties, so the
 * instance holds none of them.
 */
package com.nortafen.sdk.injection

import com.polidea.rxandroidble2.RxBleClient
import com.nortafen.sdk.core.keystore.KeyStoreSession
import com.nortafen.sdk.core.keystore.UpcGattServerCallback

import javax.inject.Inject

internal class SessionDependencies @Inject constructor(
        unikeyProtocolCertificatesServer: UpcGattServerCallback,
        bleClient: RxBleClient,
        user: KeyStoreSession
)
