/*
 * Plays one camera channel into a view. play runs playStream through uiTryTo, which opens a byte
 * stream from CameraFirmwareManager and feeds its chunks to an MjpegParser, then publishes each
 * decoded bitmap to image. Progress is reported through mode. The playing flag blocks a second
 * start in play and decides whether playStream restarts after its stream ends; cancel clears that
 * flag and cancels the stream. localScope must be non-null by the time getStream is called.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.graphics.Bitmap
import android.view.View
import com.ralrevio.virtualkeypad.controllers.Controller
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.MjpegParser
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class CameraViewController<V>(var view: V, internal var camera: VideoChannel): Controller() where V: View{
    enum class Mode{
        LOADING,
        PLAYING,
        INITIATED,
        ERROR,
        END
    }

    var mode = Mode.LOADING
        set(value) {
            // The listener gets the new value before the field is stored, and is skipped when the
            // value is unchanged, so repeated sets of the same mode notify only once.
            if (field != value)
                modeListener?.onModeChanged(value)
            field = value
        }
        get

    open var image: Bitmap? = null
        set(value) {
            field = value
        }
        get

    var modeListener: ModeChangedListener? = null
    internal var buffer: MutableList<ByteArray> = mutableListOf()
    internal var stream: ReceiveChannel<ByteArray>? = null

    internal var parsing = false
    internal var playing = false

    fun onModeChanged(modeChangedListener: ModeChangedListener){
        modeListener = modeChangedListener
    }

    fun play(url: String?){
        // Calls are ignored while a stream is running; the error handler resets playing so a later
        // call can retry.
        if (!playing){
            uiTryTo(
                { playStream(url) },
                {
                    playing = false
                    DialogHelper.alert(
                        view.context,
                        it.message
                    )
                    Logger.log(Logger.Level.ERROR, "StreamError", it.message, it)
                    true
                },
                { }
            )
        }
    }

    suspend fun playStream(url: String?){
        playing = true
        val map = HashMap<String, String?>()
        val device: VideoDevice? = VideoManager.devices[camera.videoDeviceId]
        map["MacAddress"] = device?.macAddress
        map["SerialNumber"] = device?.serialNumber
        map["StreamName"] = camera.name

        mode = Mode.LOADING
        VideoManager.getChannel(camera)

        // A null url still runs getChannel first, then shows no image and stops in INITIATED
        // without opening a stream.
        if (url == null){
            image = null
            mode = Mode.INITIATED
            playing = false
            return
        }
        stream = CameraFirmwareManager.getStream(
            camera.id,
            url,
            localScope!!
        )
        val parser = MjpegParser()
        try {
            stream?.consumeEach {
                buffer.add(it)
                // Only one parse runs at a time. Chunks that arrive during a parse collect in
                // buffer and go to the next parse, which starts when the next chunk arrives: A
                // starts a parse of [A], B and C arrive meanwhile, and D then starts a parse of
                // [B, C, D].
                if (!parsing){
                    parsing = true
                    // Swapping in a fresh list lets the parser own buf while new chunks go
                    // elsewhere.
                    val buf = buffer
                    buffer = mutableListOf()
                    localScope?.launch(Dispatchers.Main) {
                        // Decoding runs on Default, and its result is applied back on Main.
                        localScope?.async(Dispatchers.Default){
                            parser.read(buf)
                        }?.await()
                        parsing = false
                        parser.bitmap?.let {
                            // Only a bitmap different from the current image switches to PLAYING.
                            if (it != image) {
                                mode = Mode.PLAYING
                                image = it
                            }
                        }
                    }
                }
            }
        } catch (ioe: IOException) {
            mode = Mode.ERROR
        } catch (cre: ClosedReceiveChannelException){
            mode = Mode.ERROR
        }
        // After cancel() the stream just stops. Otherwise END replaces any ERROR set above, and
        // playback restarts from camera.streamUrl a second later.
        delay(1000)
        if (!playing) return
        mode = Mode.END
        try {
            // Each restart nests another playStream call, and its errors are shown and logged here
            // instead of reaching uiTryTo.
            playStream(camera.streamUrl)
        } catch (e: Exception){
            DialogHelper.alert(view.context, e.message)
            Logger.log(Logger.Level.ERROR, "StreamError", e.message, e)
        }
    }

    fun cancel(){
        playing = false
        try {
            // Cancelling ends consumeEach above, so the pending playStream waits out its delay and
            // returns because playing is false.
            stream?.cancel()
        } catch (ex: Exception){
            // Failures while cancelling the stream are ignored
        }
        stream = null
    }

    interface ModeChangedListener{
        fun onModeChanged(mode: Mode)
    }
}
