/*
 * Sends a remote command for one lock to the server and passes the server's answer on to the rest
 * of the app. createConnection uses the Moshi adapter to serialize the command type and any
 * settings into the body of a POST to the user's lock commands path. handleResponse turns a
 * successful JSON payload into a local broadcast that carries the command id, its status and the
 * lock's UUID. Errors while building the request are logged and rethrown; errors while reading the
 * reply are logged and swallowed.
 */
package com.nortafen.sdk.residential.network.legacy.request

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.squareup.moshi.JsonAdapter
import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.residential.network.common.model.DeviceState
import com.nortafen.sdk.residential.network.legacy.UniKeyConnection
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse
import com.nortafen.sdk.residential.network.rpu.RpuCommand
import com.nortafen.sdk.support.logging.Unilog
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class RPUCommandRequest(private val lockId: String, private val commandType: Int, private val settings: List<DeviceSetting>? = null, private val rpuCommandJsonAdapter: JsonAdapter<RpuCommand>) : UniKeyRequest<JSONObject>() {

    companion object {
        val FAILURE_BROADCAST = UniKeyRequest.createFailureBroadcastString("RPUCommandRequest")!!
        val SUCCESS_BROADCAST = UniKeyRequest.createSuccessBroadcastString("RPUCommandRequest")!!
    }

    @Throws(Exception::class)
    override fun createConnection(context: Context): UniKeyConnection {
        try {
            // For user "u1" and lock "L" the path is "/Users/u1/Locks/L/Commands".
            val url = "/Users/" + getUserId(context) + "/Locks/" + lockId + "/Commands"

            val jsonPayload = rpuCommandJsonAdapter.toJson(
                RpuCommand(commandType, settings?.toDeviceStates())
            )
            return UniKeyConnection(context, url, jsonPayload, UniKeyConnection.HTTP_REQUEST_POST, AuthenticatedHeaderProvider(requestConfig, context), requestConfig)
        } catch (e: Exception) {
            Unilog.wtf("Failed to create a connection", e)
            throw e
        }
    }

    override fun handleResponse(context: Context, response: KevoResponse<JSONObject>?) {
        // A null or unsuccessful reply sends no broadcast.
        if (response == null || !response.success) {
            return
        }
        try {
            val result = response.payload
            val intent = Intent("com.nortafen.kevo.RPU_COMMAND_STATUS_UPDATE_BROADCAST")
            // A missing id or status key, or a lockId that is not in UUID form, throws here and is
            // caught below, so no broadcast goes out.
            intent.putExtras(bundleOf(
                "com.nortafen.kevo.RPU_COMMAND_ID_KEY" to result?.getString("id"),
                "com.nortafen.kevo.RPU_STATUS_KEY" to result?.getInt("status"),
                "com.nortafen.kevo.LOCK_ID_KEY" to UUID.fromString(lockId)
            ))
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (e: Exception) {
            Unilog.wtf("Unable to parse create RPU command response!", e)
        }
    }

    /**
     * Each setting becomes a DeviceState with its raw bytes Base64-encoded; for example, the bytes
     * 1, 2, 3 encode to "AQID".
     */
    private fun List<DeviceSetting>.toDeviceStates(): List<DeviceState> {
        val encoder = Base64.getEncoder()
        return this.map { deviceSetting ->
            val state = encoder.encodeToString(deviceSetting.data)
            DeviceState(deviceSetting.settingType, state)
        }
    }
}
