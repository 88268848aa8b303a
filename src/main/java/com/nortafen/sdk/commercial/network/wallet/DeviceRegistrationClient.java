/*
 * Registers a device with the server by posting its certificate and device id, and returns the
 * server's PostDeviceResponse.
 */
package com.nortafen.sdk.commercial.network.wallet;

import com.squareup.moshi.Json;
import com.nortafen.sdk.commercial.network.wallet.values.PostDeviceResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DeviceRegistrationClient {

    @POST("devices")
    Single<PostDeviceResponse> createDevice(@Body DeviceRegistrationRequest request);

    /**
     * The device's public certificate and its Android id.
     */
    final class DeviceRegistrationRequest {
        @Json(name = "certificate")
        final String publicCertificate;
        @Json(name = "device_id")
        final String deviceId;

        public DeviceRegistrationRequest(String publicCertificate, String deviceId) {
            this.publicCertificate = publicCertificate;
            this.deviceId = deviceId;
        }
    }
}
