/*
 * Request that posts a lock history certificate to the server for one lock. The lock id and the
 * Base64 certificate are taken from a LockHistoryCertResult when the request is built.
 * createConnection() then wraps the certificate in a JSON body and opens an authenticated POST to
 * that lock's history path.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.request;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.legacy.request.UniKeyRequest;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLockHistoryRequest extends UniKeyRequest<JSONObject> {

    private final String lockId;

    private final String base64Certificate;


    /**
     * Both fields must be present. A LockHistoryCertResult with a null lock id or a null encoded
     * certificate throws NullPointerException here, before any connection exists.
     */
    protected PostLockHistoryRequest( final LockHistoryCertResult lic ) {
        this.lockId = Objects.requireNonNull( lic.getLockId() );
        this.base64Certificate = Objects.requireNonNull( lic.getBase64EncodedLockHistoryCert() );
    }

    @Override
    public UniKeyConnection createConnection( Context context ) {
        // The body stays null if JSON building fails. In that case the connection is still
        // created, just with a null body.
        String jsonCert = null;
        try {
            final JSONObject json = new JSONObject()
                    .put( "certificate", base64Certificate );
            jsonCert = json.toString();
        }
        catch ( JSONException e ) {
            Unilog.e( e, "Error occurred while attempting to put the LIC in a JSON object!" );
        }

        // request type 1 is a POST
        return new UniKeyConnection(
                context,
                String.format( "/Locks/%s/History", lockId ),
                jsonCert,
                UniKeyConnection.HTTP_REQUEST_POST,
                new AuthenticatedHeaderProvider( requestConfig, context ),
                requestConfig );
    }

    @Override
    public String getSuccessBroadcast() {
        // Returns null, and getFailureBroadcast() also returns null, so neither outcome of this
        // request names a broadcast.
        return null;
    }

    @Override
    public String getFailureBroadcast() {
        return null;
    }
}
