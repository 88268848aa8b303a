/*
 * Changes the type of one permission on a lock with an authenticated PUT whose body is a JSON
 * object holding only the new type. Subclasses may send the same body elsewhere by overriding
 * getEndPoint, and the success and failure actions are fixed constants derived from NAME and sent
 * by the base handleSuccess and handleFailure.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;

import java.util.UUID;

import org.json.JSONObject;

public abstract class LockChangeAdminEkeyPermissionRequest
    extends UniKeyRequest<JSONObject>
{
    public static final String NAME = "LockChangeAdminEkeyPermissionRequest";
    /**
     * Evaluated once at class load; BROADCAST_ROOT is a compile-time constant, so it is already
     * set when these are built.
     */
    public static final String SUCCESS_BROADCAST = createSuccessBroadcastString(NAME);
    public static final String FAILURE_BROADCAST = createFailureBroadcastString(NAME);

    protected String mLockID;
    protected String mPermissionID;
    protected String mPermissionType;

    public LockChangeAdminEkeyPermissionRequest(UUID lockId, String permissionId, String permissionType)
    {
        // A null lockId throws NullPointerException here, at construction, not when the request
        // runs.
        mLockID = lockId.toString();
        mPermissionID = permissionId;
        mPermissionType = permissionType;
    }

    @Override
    public UniKeyConnection createConnection(Context context)
    {
        UniKeyConnection connection = null;

        try
        {
            JSONObject object = new JSONObject();
            object.put("type", mPermissionType);

            String payload = object.toString();

            // getEndPoint is called here, so an override in a subclass takes effect for the PUT.
            connection =
                new UniKeyConnection(context, getEndPoint(), payload, UniKeyConnection.HTTP_REQUEST_PUT,
                                     new AuthenticatedHeaderProvider(requestConfig, context), requestConfig);
        }
        catch (Exception ex)
        {
        }

        // Stays null if building the body or the connection throws, which NetworkRequestCallable
        // treats as nothing to send, with no broadcast.
        return connection;
    }

    protected String getEndPoint()
    {
        // With permission id "p1" the path is /Locks/<lock UUID>/Permissions/p1, the same path
        // LockChangeNameRequest uses with a different body.
        return "/Locks/" + mLockID + "/Permissions/" + mPermissionID;
    }

    @Override
    public String getFailureBroadcast()
    {
        return FAILURE_BROADCAST;
    }

    @Override
    public String getSuccessBroadcast()
    {
        return SUCCESS_BROADCAST;
    }
}
