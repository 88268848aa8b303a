/*
 * Registers an RPU with the server by POSTing to /Rpus/{rpuId} a JSON body holding a fixed name,
 * the session certificate and the firmware version, with authenticated headers. Outcome broadcasts
 * come from the base handleSuccess and handleFailure through the overridden getters, while
 * handleResponse here only logs the payload.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;

import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse;

import org.json.JSONObject;

public class RPUCreateRequest extends UniKeyRequest<JSONObject>
{

    public static final String NAME = "RPUCreateRequest";
    public static final String SUCCESS_BROADCAST = createSuccessBroadcastString(NAME);
    public static final String FAILURE_BROADCAST = createFailureBroadcastString(NAME);
    private String sessionCertificate;
    private String firmwareVersion;
    private String rpuId;

    public RPUCreateRequest(String sessionCertificate,
                            String firmwareVersion,
                            String rpuId)
    {
        this.sessionCertificate = sessionCertificate;
        this.firmwareVersion = firmwareVersion;
        this.rpuId = rpuId;
    }

    @Override
    public UniKeyConnection createConnection(Context context)
    {
        UniKeyConnection connection = null;
        try
        {
            JSONObject object = new JSONObject();
            // The name is always the literal "My RPU"; no constructor argument sets it.
            object.put("name", "My RPU");
            object.put("sessionCertificate", sessionCertificate);
            object.put("firmwareVersion", firmwareVersion);

            Log.verbose(rpuId + " " + object.toString());

            String endPoint = "/Rpus/" + rpuId;
            connection = new UniKeyConnection(context,
                                            endPoint,
                                           object.toString(),
                                            UniKeyConnection.HTTP_REQUEST_POST,
                                            new AuthenticatedHeaderProvider(requestConfig, context), requestConfig);
        }
        catch (Exception e)
        {
            Log.wtf("Dang it Bobby!", e);
            // A null connection makes NetworkRequestCallable return without dispatching, so
            // neither broadcast is sent when the body or connection cannot be built.
            connection = null;
        }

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

    @Override
    protected void handleResponse(Context context, KevoResponse<JSONObject> response)
    {
        // Replaces the base no-op; a null response, as passed on execute's timeout path, is
        // skipped before the payload is read.
        if (response != null)
        {
            Log.verbose(response.getPayload().toString());
        }
    }
}
