/*
 * Declares the dependency graph for the commercial SDK. The listed modules supply the bindings,
 * and the Builder accepts four runtime values as bound instances. The component exposes
 * UniKey.Services and the UpdateServerPublicCertificate use case as its entry points. The
 * @Singleton scope lets singleton-annotated classes such as DeviceCredentialService be created
 * once per component instance.
 */
package com.nortafen.sdk.commercial;

import android.content.Context;

import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.commercial.dagger.modules.AuthNetworkModule;
import com.nortafen.sdk.commercial.dagger.modules.BluetoothModule;
import com.nortafen.sdk.commercial.dagger.modules.DataModule;
import com.nortafen.sdk.commercial.dagger.modules.ProtocolCallbackHandlerModule;
import com.nortafen.sdk.commercial.dagger.modules.UnauthNetworkModule;
import com.nortafen.sdk.commercial.dagger.modules.UseCaseModule;
import com.nortafen.sdk.commercial.dagger.swapablemodules.ApiClientModule;
import com.nortafen.sdk.commercial.dagger.swapablemodules.CommunicationModule;
import com.nortafen.sdk.commercial.dagger.swapablemodules.SyncedDataModule;
import com.nortafen.sdk.common.dagger.CommonCompatibilityModule;
import com.nortafen.sdk.common.dagger.CommonSDKModule;
import com.nortafen.sdk.common.dagger.WorkManagerModule;
import com.nortafen.sdk.common.usecase.UpdateServerPublicCertificate;
import com.nortafen.sdk.residential.persistence.DefaultSdkDataStore;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.LockManagerImpl;
import com.nortafen.sdk.residential.persistence.SdkDataStore;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

import kotlin.jvm.functions.Function0;

@Component(modules = {
        CommonSDKModule.class,
        BluetoothModule.class,
        DataModule.class,
        AuthNetworkModule.class,
        ApiClientModule.class,
        CommunicationModule.class,
        UnauthNetworkModule.class,
        SyncedDataModule.class,
        SdkComponent.Module.class,
        UseCaseModule.class,
        CommonCompatibilityModule.class,
        ProtocolCallbackHandlerModule.class,
        WorkManagerModule.class
})
@Singleton
interface SdkComponent {
    UniKey.Services services();

    UpdateServerPublicCertificate updateServerPublicCertificateUseCase();

    // Each @BindsInstance setter adds its argument to the graph directly; Dagger's build throws if
    // any non-nullable instance was never set.
    @Component.Builder
    interface Builder {

        @BindsInstance Builder applicationInfo(ApplicationInfo applicationInfo);

        @BindsInstance Builder configuration(Configuration configuration);

        /**
         * The salt generator is bound by its plain Function0<String> type, so every injection site
         * asking for that type receives this function.
         */
        @BindsInstance Builder saltGenerator(Function0<String> saltGenerator);

        /**
         * This Context is the one handed to classes such as DeviceCredentialService, which reads
         * the device ID through its content resolver.
         */
        @BindsInstance Builder context(Context context);

        SdkComponent build();
    }

    // This module is listed in the component's own modules. Its @Binds methods map the
    // SdkDataStore and LockManager interfaces to concrete classes, so those classes must
    // themselves be injectable.
    @dagger.Module
    abstract class Module {
        @Binds
        abstract SdkDataStore bindsSdkDataStore(DefaultSdkDataStore uniKeyDataStore);

        @Binds
        abstract LockManager bindsLockManager(LockManagerImpl uniKeyLockManager);
    }
}
