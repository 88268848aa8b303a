/*
 * Sends a user event to the server as an authenticated PUT on /Users/{userId}, with the event
 * serialized to JSON by the supplied Gson. Its success and failure broadcast actions are derived
 * from NAME and sent by the base handleSuccess and handleFailure, and handleResponse logs the
 * response after the base handling.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;

import com.google.gson.Gson;
import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse;

import org.json.JSONObject;

public class AddUserEventRequest extends UniKeyRequest<JSONObject>
{

    /**
     * Broadcast actions are built from NAME, for example
     * "com.nortafen.kevo.request.AddUserEventRequest.SUCCESS".
     */
    public static final String NAME = "AddUserEventRequest";
    private final Gson gson;
    private final String userId;
    private final UserEvent userEvent;

    public AddUserEventRequest(String userId, Gson gson, UserEvent userEvent)
    {
        this.userId = userId;
        this.gson = gson;
        this.userEvent = userEvent;
    }

    @Override
    public UniKeyConnection createConnection(Context context)
    {
        // Serialization happens when the connection is built on the worker thread, not at
        // construction, so the event is read as it is at that moment.
        String payload = gson.toJson(userEvent);
        Log.verbose("payload: " + payload);
        return new UniKeyConnection(context, "/Users/" + userId, payload, UniKeyConnection.HTTP_REQUEST_PUT,
                            new AuthenticatedHeaderProvider(requestConfig, context),requestConfig);
    }

    @Override
    protected String getFailureBroadcast()
    {
        // Built on each call from NAME rather than kept in a constant, giving the action ending in
        // ".FAIL".
        return createFailureBroadcastString(NAME);
    }

    @Override
    protected String getSuccessBroadcast()
    {
        return createSuccessBroadcastString(NAME);
    }

    @Override
    protected void handleResponse(Context context, KevoResponse<JSONObject> response)
    {
        super.handleResponse(context, response);
        // Runs for both outcomes, since handleSuccess and handleFailure each call handleResponse
        // before broadcasting.
        Log.verbose(response.toString());
    }

    public static class UserEvent
    {
        public UserEvent(String userId, String meta, String status, String type)
        {
        }
    }
}
