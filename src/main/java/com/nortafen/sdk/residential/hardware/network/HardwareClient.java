/*
 * Declares the two Retrofit POST calls that register hardware: a gateway under its UUID, and a
 * lock from its description.
 */
package com.nortafen.sdk.residential.hardware.network;

import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface HardwareClient {

  /**
   * The UUID's string form fills the {id} path segment. Call<Void> means any response body is
   * discarded, and the leading slash resolves the path from the host root of the base URL.
   */
  @POST("/Rpus/{id}")
  Call<Void> createGateway(@Path("id") UUID id, @Body GatewayInfoJson gatewayInfo);

  @POST("/Locks")
  Call<ResponseBody> createLock(@Body LockInfoJson lockInfo);
}
