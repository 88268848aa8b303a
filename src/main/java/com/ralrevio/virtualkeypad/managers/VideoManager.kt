/*
 * Loads and holds the video devices and channels of a control system, with one Polyssory per kind
 * keyed by system id, and both are cleared whenever the control system changes. The device loader
 * pages through all devices, then rebuilds the channel map and the doorbell channel from them. The
 * channel loader runs the device load and then reads that rebuilt map, so channels come only from
 * the last device load. create, save and refreshChannels clear both Polyssory instances, so the
 * next get or getChannels goes back to the API. Single-item fetches parse with
 * APIParser.namedSingletonParser and rethrow any failure as APIParser.errorFor(e).
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.VideoChannelAPI
import com.ralrevio.virtualkeypad.api.VideoDeviceAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VideoManager {
    /** The number of thumbnails to refresh at once. */
    val THUMBNAIL_REFRESH_LIMIT = 10
    var devices: MutableMap<Int, VideoDevice> = mutableMapOf()
    var channels: MutableMap<Int, VideoChannel> = mutableMapOf()
    var doorbell: VideoChannel? = null

    /**
     * Device loader: gathers every page from loadVideoDevice, replaces devices, and refills
     * channels and doorbell through setDevices before returning the list.
     */
    var devicePromises: Polyssory<Int, List<VideoDevice>> = Polyssory<Int, List<VideoDevice>>({ id ->
        val pager = Pager({ page -> loadVideoDevice(id, page) }, videoDeviceId)
        val deviceList = pager.loadAll()
        // associateBy keeps the last device when an id repeats, and the whole map is replaced, so
        // devices missing from this load are dropped.
        devices = deviceList.associateBy { it.id }.toMutableMap()
        setDevices(devices.values)
        deviceList
    })

    /**
     * Channel loader on Dispatchers.IO: the returned list is a snapshot of channels taken after
     * get(id), so it depends on setDevices having filled channels during the device load.
     */
    var channelPromises: Polyssory<Int, List<VideoChannel>> = Polyssory<Int, List<VideoChannel>>({ id ->
        withContext(Dispatchers.IO) {
            get(id)
            channels.values.toList()
        }
    })

    init {
        // Any control system change clears both, so no result loaded for the previous system is
        // reused.
        ControlSystemsManager.onChange({ _, _ ->
            devicePromises.clear()
            channelPromises.clear()
        })
    }

    /* **************************
       ** UTILITIES ***************
       ************************** */

    fun available(system: ControlSystem? = ControlSystemsManager.currentSystem): Boolean {
        // A null system, a null servicesManager or a videoEnabled that is not true all give false.
        return (system?.servicesManager?.videoEnabled == true)
    }

    /* **************************
       ** API/DATA ****************
       ************************** */
    @JvmOverloads
    suspend fun get(id: Int = ControlSystemsManager.currentSystem!!.id): List<VideoDevice> {
        // The default argument dereferences currentSystem with !!, so calling with no argument and
        // no current system throws.
        return devicePromises.get(id)
    }

    /**
     * Parses into the passed channel object and does not add it to channels, unlike
     * getChannel(id).
     */
    suspend fun getChannel(channel: VideoChannel): VideoChannel {
        val promise = VideoChannelAPI.get(channel.id)
        val parser = APIParser.namedSingletonParser
        try {
            return parser.parse(promise.await(), channel)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun getChannel(id: Int): VideoChannel {
        val promise = VideoChannelAPI.get(id)
        val parser = APIParser.namedSingletonParser
        val channel = try {
            parser.parse(promise.await(), VideoChannel())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        // A device is fetched only when the parsed channel has none, and videoDeviceId!! throws if
        // that id is missing too.
        if (channel.device == null) {
            channel.device = getDevice(channel.videoDeviceId!!)
        }
        // Overwrites any entry already held under this id.
        channels[channel.id] = channel
        return channel
    }

    private suspend fun getDevice(id: Int): VideoDevice {
        val promise = VideoDeviceAPI.show(id)
        val parser = APIParser.namedSingletonParser
        try {
            return parser.parse(promise.await(), VideoDevice())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    @JvmOverloads
    suspend fun getChannels(panelId: Int? = ControlSystemsManager.currentSystem?.id, updateWidget: Boolean = false): List<VideoChannel> {
        // no panel id means no channels
        val currentId = panelId ?: return emptyList()

        val channels = channelPromises.get(currentId)

        if (updateWidget) {
            WidgetManager.setWidgetChannels(currentId, channels)
        }

        return channels
    }

    suspend fun refreshChannels(panelId: Int? = ControlSystemsManager.currentSystem?.id, updateWidget: Boolean = false): List<VideoChannel> {
        // no panel id means no channels
        val currentId = panelId ?: return emptyList()

        // Clearing here makes the channelPromises.get below reload devices and channels after the
        // refresh jobs; devices itself is not emptied, so the NVR filter below still sees the
        // previous load, and it is empty if no load has run.
        devicePromises.clear()
        channelPromises.clear()

        val jobs = mutableListOf<suspend ( ) -> Any?>()
        // wait for channels across panel to refresh
        jobs += { VideoChannelAPI.refresh(currentId).await() }

        // load NVR channels and synchronize recording storage/status
        devices.values
            .filter { it.cameraType == VideoDevice.CameraType.HIKVISION_NVR_2 }
            .forEach {
                // Two jobs per HIKVISION_NVR_2 device, so one panel with two such NVRs gives 1 + 2
                // × 2 = 5 jobs.
                jobs += { refreshDeviceChannels(it) }
                jobs += { refreshDevice(it) }
            }

        // Every job is awaited before channels are read again, so the reload sees the refreshed
        // server state.
        awaitAll(*jobs.toTypedArray())

        val channels = channelPromises.get(currentId)

        if (updateWidget) {
            WidgetManager.setWidgetChannels(currentId, channels)
        }

        return channels
    }

    suspend fun refreshDevice(device: VideoDevice): APIResponse {
        // Waits on the job that the refresh request starts, through JobStatusManager, rather than
        // only on the HTTP response.
        return JobStatusManager.waitOnJob(VideoDeviceAPI.refresh(device.id))
    }

    suspend fun refreshDeviceChannels(device: VideoDevice): APIResponse {
        return VideoDeviceAPI.refreshChannels(device.id).await()
    }

    /**
     * Record a manual clip from the video channel.
     *
     * Note: Analytics are logged here
     *
     * @param channel
     *      The channel to record
     *
     * @return
     *      The APIResponse for the request
     */
    suspend fun uiRecord(channel: VideoChannel): APIResponse {
        Logger.log(Logger.Level.ANALYTICS, "Video", "Manual Clip Record")
        return record(channel)
    }

    private suspend fun record(channel: VideoChannel): APIResponse {
        return APIParser.parse({ recordChannel(channel) })
    }

    @Throws(JSONException::class)
    suspend fun create(device: VideoDevice): VideoDevice {
        // Attach device to request
        val jsonBody = JSONObject()
        // tz_sync is sent as the string "false", not as a JSON boolean.
        jsonBody.put("video_device", device.jsonify())
        jsonBody.put("tz_sync", "false")

        // Send create request
        val d: suspend () -> Deferred<APIResponse> = { createVideoDevice(jsonBody) }
        val parser = APIParser.namedSingletonParser
        val newDevice = try {
            parser.parse(d().await(), VideoDevice())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }

        // Clear cached channels and devices
        channelPromises.clear()
        // The caches are cleared only after parsing succeeds, because a failure throws above and
        // leaves them as they were.
        devicePromises.clear()

        return newDevice
    }

    suspend fun searchAvailable(macAddress: String): VideoDevice {
        // Colons are stripped, so only the remaining characters of the MAC address are sent in the
        // search.
        val optimisticKey = macAddress.replace(":".toRegex(), "")
        val promise = VideoDeviceAPI.searchAvailable(optimisticKey)
        val parser = APIParser.namedSingletonParser
        try {
            return parser.parse(promise.await(), VideoDevice())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun save(channel: VideoChannel): VideoChannel {
        // Construct Request
        val jsonObject = JSONObject()
        val deviceJSON = JSONObject()
        val channelsJSONArray = JSONArray()
        channelsJSONArray.put(channel.jsonify())

        // Set device name if it is a camera
        val device = devices[channel.videoDeviceId]
        // device!! throws when the channel's device is not in devices, for example when no device
        // load has run yet.
        if (device!!.deviceType == VideoDevice.DeviceType.CAMERA) {
            deviceJSON.put("name", channel.name)
        }

        // Add times and channels attrs
        deviceJSON.put("time_zone", channel.device!!.timeZone)
        // Time zone and daylight saving come from channel.device, which must be non-null or !!
        // throws.
        deviceJSON.put("daylight_saving", channel.device!!.daylightSaving)
        deviceJSON.put("channels_attributes", channelsJSONArray)
        jsonObject.put("video_device", deviceJSON)
        // Perform Request

        APIParser.parse({ ChannelUpdate(channel, jsonObject)() })

        // Clear cached channels and devices
        channelPromises.clear()
        // The passed channel is returned as is; the response is not parsed back into it.
        devicePromises.clear()

        // Return data
        return channel
    }

    /* **************************
       ** ACCESSORS ***************
       ************************** */
    private fun setDevices(devices: Collection<VideoDevice>) {
        // A fresh map replaces channels wholesale, so channels of devices no longer listed drop
        // out, and a channel id found under two devices keeps the later one.
        val ch: MutableMap<Int, VideoChannel> = HashMap()
        doorbell = null
        // With several doorbell devices, the last one that has at least one channel sets doorbell.
        for (dv in devices) {
            // A doorbell device adds only its first channel, and only to doorbell, never to
            // channels; a doorbell with no channels is passed over.
            if (dv.deviceType == VideoDevice.DeviceType.DOORBELL) {
                // doorbell is reset above, so it stays null when the loaded devices include no
                // doorbell.
                doorbell = dv.channels.firstOrNull() ?: doorbell
            } else {
                for (cm in dv.channels) {
                    ch[cm.id] = cm
                }
            }
        }
        channels = ch
    }
}
