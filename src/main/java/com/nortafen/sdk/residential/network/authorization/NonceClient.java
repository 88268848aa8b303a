package com.nortafen.sdk.residential.network.authorization;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Asks the server for a fresh nonce; it comes back in the X-unikey-nonce header.
 */
public interface NonceClient {
    @GET("nonce")
    Call<Void> createNonce();
}
