/*
 * Declares the admin HTTP endpoints as a Retrofit interface with RxJava return types. It covers
 * listing organizations and their readers, reading software update information, changing a
 * reader's version or name, and opening a reader session. Paths are relative and are resolved
 * against the base URL of whichever Retrofit instance creates the implementation.
 */
package com.nortafen.sdk.commercial.network.admin;

import com.nortafen.sdk.commercial.network.admin.values.GetOrganizationsResponse;
import com.nortafen.sdk.commercial.network.admin.values.GetReadersResponse;
import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse;
import com.nortafen.sdk.commercial.network.admin.values.PostReaderSessionsResponse;
import com.nortafen.sdk.commercial.network.admin.values.ReaderUpdateRequest;
import com.nortafen.sdk.commercial.network.admin.values.ReaderVersionInfo;
import com.nortafen.sdk.commercial.network.wallet.values.Session;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface AdminClient {
    /**
     * These constants must match the brace placeholders in the paths, or Retrofit rejects the
     * method when it builds the interface.
     */
    String ORGANIZATION_ID = "organizationId";
    String READER_ID = "readerId";

    @GET("organizations/{organizationId}/readers")
    Maybe<GetReadersResponse> getReaders(@Path(AdminClient.ORGANIZATION_ID) final String organizationId);

    @GET("organizations")
    Maybe<GetOrganizationsResponse> getOrganizations();

    @GET("readers/{readerId}/software_updates")
    Single<GetSoftwareUpdateResponse> getSoftwareUpdate(@Path(AdminClient.READER_ID) final String readerId);

    /**
     * This and updateReaderName send a PUT to the same path and differ only in the body type,
     * which selects the fields being changed.
     */
    @PUT("readers/{readerId}")
    Single<ResponseBody> putReaderVersion(@Path(AdminClient.READER_ID) final String readerId,
                             @Body final ReaderVersionInfo readerVersionInfo);

    @PUT("readers/{readerId}")
    Single<ResponseBody> updateReaderName(@Path(AdminClient.READER_ID) final String readerId,
                                         @Body final ReaderUpdateRequest readerUpdateRequest);

    /**
     * The UUID path value is inserted as its toString form, the standard hyphenated text.
     */
    @POST("readers/{readerId}/sessions")
    Single<PostReaderSessionsResponse> pair(@Path(AdminClient.READER_ID) final UUID readerId, @Body final Session session);

}
