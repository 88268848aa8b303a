/*
 * Creates the Retrofit service interfaces the SDK calls, each from a named Retrofit instance that
 * this module expects CommonApiClientModule or another included module to supply. Each provider is
 * @Reusable, so Dagger may hand out a cached client but does not promise a single instance.
 */
package com.nortafen.sdk.commercial.dagger.swapablemodules

import com.nortafen.sdk.commercial.network.admin.AdminClient
import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient
import com.nortafen.sdk.commercial.network.wallet.DeviceNotificationsClient
import com.nortafen.sdk.commercial.network.wallet.DeviceRegistrationClient
import com.nortafen.sdk.common.dagger.swapablemodules.CommonApiClientModule

import dagger.Module
import dagger.Provides
import dagger.Reusable

import javax.inject.Named

import retrofit2.Retrofit

@Module(includes = [CommonApiClientModule::class])
class ApiClientModule {

    @Reusable
    @Provides
    fun provideDeviceCredentialClient(@Named("commQualifier") retrofit: Retrofit): DeviceCredentialClient
            = retrofit.create(DeviceCredentialClient::class.java)

    @Reusable
    @Provides
    fun provideDeviceNotificationsClient(@Named("commQualifier") retrofit: Retrofit): DeviceNotificationsClient
            = retrofit.create(DeviceNotificationsClient::class.java)

    @Reusable
    @Provides
    fun provideDeviceRegistrationClient(@Named("unauth") retrofit: Retrofit): DeviceRegistrationClient
            = retrofit.create(DeviceRegistrationClient::class.java)

    @Reusable
    @Provides
    fun provideOrganizationClient(@Named("commQualifier") retrofit: Retrofit): AdminClient
            = retrofit.create(AdminClient::class.java)
}
