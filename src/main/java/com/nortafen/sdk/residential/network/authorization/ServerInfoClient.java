/*
 * Retrofit interface whose get call fetches the server_info resource as a ServerInfoJson.
 */
package com.nortafen.sdk.residential.network.authorization;

import com.nortafen.sdk.residential.auth.network.ServerInfoJson;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ServerInfoClient {
    @GET("server_info")
    Call<ServerInfoJson> get();
}
