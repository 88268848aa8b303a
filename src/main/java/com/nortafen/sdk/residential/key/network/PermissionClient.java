/*
 * Declares the Retrofit call that fetches every lock, with its permissions, for one user under a
 * caller-chosen API version path.
 */
package com.nortafen.sdk.residential.key.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * Retrofit interface used to get the permissions from the server.
 */
public interface PermissionClient {

  String ETAG_HEADER = "Etag";
  String GCM_HEADER = "X-unikey-ndt";

  /**
   * Both header values are passed on each call, and Retrofit leaves out a header whose value is
   * null.
   */
  @GET("{apiVersion}/Users/{userId}/Locks")
  Call<MultiLockJson> getPermissions(
      @Header(ETAG_HEADER) String etag,
      @Header(GCM_HEADER) String gcm,
      @Path("apiVersion") String apiVersion,
      @Path("userId") String userId
  );
}
