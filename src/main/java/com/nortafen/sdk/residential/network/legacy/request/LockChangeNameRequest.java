/*
 * Renames a lock for one permission by sending an authenticated PUT to
 * /Locks/{lockId}/Permissions/{permissionId} with the JSON body {"name": name}. Broadcast actions
 * are constants derived from NAME and sent by the base handleSuccess and handleFailure.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;

import java.util.UUID;

import org.json.JSONObject;

public class LockChangeNameRequest extends UniKeyRequest<JSONObject>
{

    public static final String NAME = "LockChangeNameRequest";
    public static final String SUCCESS_BROADCAST = createSuccessBroadcastString(NAME);
    public static final String FAILURE_BROADCAST = createFailureBroadcastString(NAME);
    private String lockId;
    private String name;
    private String permissionId;

    public LockChangeNameRequest(UUID lockId, String name, String permissionId)
    {
        // The UUID is turned into its string form once here, so a null id fails at construction
        // rather than on the worker thread.
        this.lockId = lockId.toString();
        this.name = name;
        this.permissionId = permissionId;
    }

    @Override
    public UniKeyConnection createConnection(Context context)
    {
        UniKeyConnection connection = null;

        try
        {
            JSONObject object = new JSONObject();
            // org.json removes the key when given a null value, so a null name yields the body {}.
            object.put("name", name);

            String payload = object.toString();

            String endPoint = "/Locks/" + lockId + "/Permissions/" + permissionId;

            connection = new UniKeyConnection(context,endPoint,
                    payload,
                    UniKeyConnection.HTTP_REQUEST_PUT,
                    new AuthenticatedHeaderProvider(requestConfig, context),requestConfig);

        }
        catch (Exception ex)
        {

        }

        // Stays null if anything in the try throws; NetworkRequestCallable then logs the null
        // connection and no broadcast is sent.
        return connection;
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
