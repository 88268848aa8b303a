package com.nortafen.sdk.common.compatibility.network;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;

/**
 * The published list of phone models with BLE quirks.
 */
public interface CompatibilityClient {
    @GET("devices.json")
    Single<List<DeviceInfo>> getMobileDeviceCompatibilityList();
}
