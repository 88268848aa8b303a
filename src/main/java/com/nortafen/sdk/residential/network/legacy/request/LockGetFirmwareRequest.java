/*
 * Fetches the firmware for one lock with an authenticated GET on /Locks/{lockId}/Firmwares and
 * publishes the certificate, image and version as extras on a local broadcast. The class leaves
 * the base broadcast getters at null, so handleSuccess and handleFailure send nothing of their own
 * and handleResponse alone sends either SUCCESS_BROADCAST or FAILURE_BROADCAST. Listeners
 * therefore receive exactly one broadcast per dispatched response.
 */
package com.nortafen.sdk.residential.network.legacy.request;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.network.legacy.UniKeyConnection;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LockGetFirmwareRequest extends UniKeyRequest<JSONObject>
{
    public static final String CERTIFICATE_JSON_KEY = "certificate";
    public static final String NAME = "LockGetFirmwareRequest";
    public static final String IMAGE_JSON_KEY = "image";
    public static final String VERSION_JSON_KEY = "version";

    public static final String SUCCESS_BROADCAST = createSuccessBroadcastString(NAME);
    public static final String FAILURE_BROADCAST = createFailureBroadcastString(NAME);

    private String lockId;

    public LockGetFirmwareRequest(UUID lockId)
    {
        this.lockId = lockId.toString();
    }

    @Override
    public UniKeyConnection createConnection(Context context)
    {
        // An empty payload is passed because the GET carries no body.
        return new UniKeyConnection(context, "/Locks/" + lockId + "/Firmwares",
                                  "",
                                  UniKeyConnection.HTTP_REQUEST_GET,
                                  new AuthenticatedHeaderProvider(requestConfig, context), requestConfig);
    }

    @Override
    protected void handleResponse(Context context, KevoResponse<JSONObject> response)
    {
        // Send a message that we are finished
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // A null response comes from execute's timeout or exception path and is treated the same
        // as an unsuccessful one.
        if (response != null && response.getSuccess())
        {
            try
            {
                JSONObject payload = response.getPayload();

                Intent intent = new Intent(SUCCESS_BROADCAST);
                // getString throws JSONException when a key is missing, so certificate, image and
                // version must all be present or the failure broadcast is sent instead; the
                // certificate travels under the header extra key.
                intent.putExtra("com.nortafen.kevo.LOCK_FIRMWARE_HEADER_KEY", payload.getString(CERTIFICATE_JSON_KEY));
                intent.putExtra("com.nortafen.kevo.LOCK_FIRMWARE_IMAGE_KEY", payload.getString(IMAGE_JSON_KEY));
                intent.putExtra("com.nortafen.kevo.LOCK_VERSION_KEY", payload.getString(VERSION_JSON_KEY));

                localBroadcastManager.sendBroadcast(intent);
            }
            catch (JSONException e)
            {
                Log.wtf("Failed to parse response!", e);
                localBroadcastManager.sendBroadcast(new Intent(FAILURE_BROADCAST));
            }
        }
        else
        {
            localBroadcastManager.sendBroadcast(new Intent(FAILURE_BROADCAST));
        }
    }
}
