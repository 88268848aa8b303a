package com.nortafen.sdk.residential.network.client.locks

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.UUID

/** The lock server's lock resources, for a signed-in session. */
interface LocksClient {

    /** Uploads events a lock reported through this phone. */
    @POST("/Locks/{id}/Events")
    fun submitEvents(@Path("id") lockId: UUID, @Body request: PostLockEventsRequest): Completable
}
