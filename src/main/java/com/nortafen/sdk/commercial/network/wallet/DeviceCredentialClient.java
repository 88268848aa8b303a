/*
 * Describes the wallet credential HTTP calls for Retrofit with RxJava return types: linking a
 * credential, listing credentials and listing one credential's permissions. The default methods
 * unwrap the response envelopes into their item lists.
 */
package com.nortafen.sdk.commercial.network.wallet;

import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredentialCreateRequest;
import com.nortafen.sdk.commercial.network.wallet.values.GetCredentialsResponse;
import com.nortafen.sdk.commercial.network.wallet.values.GetPermissionsResponse;
import com.nortafen.sdk.commercial.network.wallet.values.Permission;
import com.nortafen.sdk.commercial.network.wallet.values.PostCredentialsResponse;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DeviceCredentialClient {

    @POST("credentials")
    Single<PostCredentialsResponse> postCredentials(@Body DeviceCredentialCreateRequest request);

    /**
     * Because this is a Maybe, it can complete without a value, and getCredentials then completes
     * empty too, since map is skipped.
     */
    @GET("credentials")
    Maybe<GetCredentialsResponse> getCredentialsResponse();

    @GET("credentials/{credentialId}/permissions")
    Single<GetPermissionsResponse> getPermissionsResponse(@Path("credentialId") String credentialId);

    default Maybe<List<DeviceCredential>> getCredentials() {
        return getCredentialsResponse().map(GetCredentialsResponse::getItems);
    }

    default Single<List<Permission>> getPermissions(String credentialId) {
        // An error from the request passes through map unchanged as the Single's error.
        return getPermissionsResponse(credentialId).map(GetPermissionsResponse::getItems);
    }
}
