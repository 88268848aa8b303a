/*
 * Sends the device's FCM token to the server with a PUT; the Completable carries only success or
 * failure.
 */
package com.nortafen.sdk.commercial.network.wallet;

import com.nortafen.sdk.commercial.network.wallet.values.FcmToken;

import io.reactivex.Completable;

import retrofit2.http.Body;
import retrofit2.http.PUT;

public interface DeviceNotificationsClient {

    @PUT("devices/notification_token")
    Completable registerFcmToken(@Body FcmToken token);
}
