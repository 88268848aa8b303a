/*
 * Declares the network bindings for this package. It pulls in CommonNetworkModule, binds
 * NetworkUpgradeInfoSource as the UpgradeInfoSource, and supplies the versioned base URL under the
 * name BaseUrl.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.commercial.bluetooth.NetworkUpgradeInfoSource;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.common.dagger.CommonNetworkModule;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

@Module(includes = CommonNetworkModule.class)
public abstract class BaseNetworkModule {

    @Binds
    abstract UniKeyMobileDevice.UpgradeInfoSource provideUpgradeInfoSource(NetworkUpgradeInfoSource implementation);

    @Provides
    @Named("BaseUrl")
    static String provideVersionedBaseUrl(ApplicationInfo applicationInfo) {
        String baseUrl = applicationInfo.getBaseUrl();
        StringBuilder builder = new StringBuilder(baseUrl);
        // A slash is added only when missing, so the result never has a doubled one. A base of
        // "host/api" and a base of "host/api/" both give "host/api/v1/", and an empty base gives
        // "/v1/".
        if (!baseUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("v1");
        builder.append("/");

        return builder.toString();
    }
    
}
