/*
 * Manages a camera's firmware for video channels. It keeps one MJPEG frame channel per channel id
 * and turns snapshot URLs into bitmaps through jpegPromises. It also forwards status, pan, tilt,
 * preset and light requests to CameraFirmwareAPI. streamMap and jpegPromises live in this
 * singleton and are cleared whenever ControlSystemsManager reports a change. Each control method
 * returns the VideoChannel it was given.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.onClose
import com.ralrevio.virtualkeypad.api.API
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.CameraFirmwareAPI
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.models.CameraStatus
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

import org.json.JSONException

object CameraFirmwareManager {

    /**
     * Maps each channel id to its open frame channel; getStream reuses an entry for that id even
     * when a different mjpegUrl is passed.
     */
    private var streamMap = mutableMapOf<Int, Channel<ByteArray>>()

    /**
     * Loads a snapshot URL by downloading its bytes and decoding them into a Bitmap, with Retry
     * set to 5 retries; if Retry yields null, LocalError is thrown instead.
     */
    var jpegPromises = Polyssory<String, Bitmap>({ url: String ->
        Retry {
            val data = API.getBytes(url, hashMapOf()).await().data
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }.setRetries(5).run() ?: throw LocalError(R.string.failed_to_make_thumbnail)
    }, true)

    init {
        // Cached thumbnails and open streams belong to the previous control system
        ControlSystemsManager.onChange { _,_ ->
            jpegPromises.clear()
            streamMap.clear()
        }
    }

    suspend fun getStream(
        id: Int,
        mjpegUrl : String,
        scope: CoroutineScope
    ): ReceiveChannel<ByteArray> {

        if (streamMap.containsKey(id)) return streamMap.getValue(id)

        return CameraFirmwareAPI.getStream(mjpegUrl, scope).apply {
            streamMap[id] = this
            // Removes the entry only if it still holds this channel, so closing an older stream
            // cannot drop a newer one registered for the same id.
            onClose { if (streamMap[id] === this@apply) streamMap.remove(id) }
        }
    }

    suspend fun cancelStream(id: Int, mjpegUrl : String) : Deferred<APIResponse> {
        // Dropping the entry first means the next getStream for this id opens a fresh stream
        // instead of returning the stopped one.
        streamMap.remove(id)
        return CameraFirmwareAPI.stopStream(mjpegUrl)
    }

    suspend fun getState(c: VideoChannel): VideoChannel {
        val res = CameraFirmwareAPI.peripheralStatus(c.peripheralStatusUrl!!).await()
        val state = CameraStatus()
        try{
            state.extract(res.`object`!!)
        }catch(e : JSONException){
            throw ParseError(R.string.failed_to_get_camera_information, e)
        }
        // State is assigned only after extract succeeds, so a JSONException, rethrown as
        // ParseError, leaves c.state unchanged.
        c.state = state
        return c
    }

    suspend fun pan(c: VideoChannel, panTo: Int): VideoChannel {
        if (!c.isAvailable) throw LocalError(R.string.channel_offline)
        // For example, panTo = 30 sends "P,30"; tilt builds its command the same way with the "T,"
        // prefix.
        CameraFirmwareAPI.move(c.movementUrl!!, "P,$panTo").await()

        return c
    }

    suspend fun tilt(c: VideoChannel, tiltTo: Int): VideoChannel {
        if (!c.isAvailable) throw LocalError(R.string.channel_offline)
        CameraFirmwareAPI.move(c.movementUrl!!, "T,$tiltTo").await()

        return c
    }

    suspend fun moveToPreset(c: VideoChannel, preset: Int): VideoChannel {
        CameraFirmwareAPI.movePreset(c.movementUrl!!, "move,$preset")

        return c
    }

    suspend fun setPreset(c: VideoChannel, preset: Int): VideoChannel {
        if (!c.isAvailable) throw LocalError(R.string.channel_offline)
        CameraFirmwareAPI.movePreset(c.movementUrl!!, "set,$preset")

        return c
    }

    suspend fun setLight(c: VideoChannel, on: Boolean): VideoChannel {
        if (!c.isAvailable) throw LocalError(R.string.channel_offline)
        CameraFirmwareAPI.light(c.lightUrl!!, on)

        return c
    }

    suspend fun getJpeg(channel: VideoChannel): Bitmap {
        // The !! throws if the channel has no snapshot URL.
        return jpegPromises.get(channel.snapshotUrl!!)
    }
}
