/*
 * Gathers protocol callback implementations into one Dagger set of BaseCallback and supplies the
 * system Vibrator. The set holds the three bound classes plus whatever other modules add, and it
 * can still be injected when it is empty.
 */
package com.nortafen.sdk.residential.dagger

import android.content.Context
import android.os.Vibrator
import com.nortafen.sdk.residential.protocol.handler.LockActionSuccessCallbackHandler
import com.nortafen.sdk.residential.protocol.handler.PostLegacyEventCallbackHandler
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceClient
import com.nortafen.sdk.support.protocol.callback.BaseCallback
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import dagger.multibindings.Multibinds

@Module
internal abstract class ProtocolCallbackHandlerModule {
    /**
     * Declaring the set lets Dagger satisfy Set<BaseCallback<*>> even when no module contributes
     * an element.
     */
    @Multibinds
    abstract fun multibindsBaseCallback() : Set<BaseCallback<*>>

    @Binds
    @IntoSet
    abstract fun bindsBluetoothServiceClient(
        impl : BluetoothServiceClient
    ) : BaseCallback<*>

    @Binds
    @IntoSet
    abstract fun bindsPostLegacyEventCallbackHandler(
        impl : PostLegacyEventCallbackHandler
    ) : BaseCallback<*>

    @Binds
    @IntoSet
    abstract fun bindsLockActionSuccessCallbackHandler(
        impl : LockActionSuccessCallbackHandler
    ) : BaseCallback<*>

    companion object {
            @Provides
            @JvmStatic
            fun providesVibrationService(context : Context) : Vibrator {
                // The Vibrator is looked up from the injected Context each time this provider
                // runs, because it has no scope.
                return context.getSystemService(Vibrator::class.java)
            }
    }
}
