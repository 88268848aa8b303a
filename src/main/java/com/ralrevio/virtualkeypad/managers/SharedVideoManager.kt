/*
 * Keeps the app's third-party video state (devices per camera manufacturer, their channels, device
 * and channel events, snapshots and event thumbnails) and turns SharedVideoAPI responses into
 * these models. Device lists and device events load through Polyssory loaders keyed by request
 * parameters; the loaders also write into the shared maps, and the devices view is rebuilt from
 * manufacturerDevices on every read. Channel lists come from the loaded devices, and channel event
 * pages accumulate per channel in channelEvents. Calls that change the account or device set
 * (unlink, delete, refresh) end in clearEverything, which empties device channels before dropping
 * the maps and clearing the loaders.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.SharedVideoAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.MobileDevice
import com.ralrevio.virtualkeypad.models.video_models.ConnectionInfo
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyChannelEvent
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyDeviceEvent
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice

import org.joda.time.DateTime

object SharedVideoManager {

  // All devices of every manufacturer, keyed by device id
  var devices: MutableMap<Int, ThirdPartyVideoDevice> = HashMap()
    get() {
      // Each read builds a new map from manufacturerDevices, so the backing field is never read
      // and changes to the returned map are not kept; when two manufacturer lists share an id, the
      // list visited later wins.
      val devs = HashMap<Int, ThirdPartyVideoDevice>()
      this.manufacturerDevices.values.forEach { manDevices ->
        devs.putAll(manDevices.associateBy { it.id })
      }
      return devs
    }

  /**
   * Replaced as a whole by getVideoChannels with only the channels of the manufacturers asked for.
   */
  var channels: MutableMap<Int, ThirdPartyVideoChannel> = HashMap()

  var doorbell: ThirdPartyVideoDevice? = null
  /**
   * Replaced by the device events loader with the latest device's events, keyed by eventId.
   */
  var events: MutableMap<Long, ThirdPartyDeviceEvent> = HashMap()
  /**
   * Per channel id, holds the channel event pages fetched so far by the getEvents overloads, in
   * fetch order.
   */
  var channelEvents: MutableMap<Int, MutableList<ThirdPartyChannelEvent>> = HashMap()
  /**
   * Filled only by the manufacturer device loader and keyed only by manufacturer, so a later load
   * for another control system replaces the earlier list.
   */
  var manufacturerDevices: MutableMap<ThirdPartyVideoDevice.Manufacturer, List<ThirdPartyVideoDevice>> = HashMap()
  /**
   * Both loaders are assigned in init because their lambdas write into the maps above.
   */
  var manufacturerDevicePromises: Polyssory<Pair<Int, ThirdPartyVideoDevice.Manufacturer>, List<ThirdPartyVideoDevice>>
  var deviceEventsPromise: Polyssory<Int, List<ThirdPartyDeviceEvent>>

  /**
   * A snapshot fetch is retried up to five times and hasNonEmptyBytes decides whether a result is
   * accepted; bytes that BitmapFactory cannot decode end in a LocalError.
   */
  var snapshotPromises = Polyssory<Int, Bitmap>({ channelId ->
    val data = Retry<ByteArray>({ fetchSnapshotData(channelId) }, { hasNonEmptyBytes(it) })
        .setRetries(5)
        .run()

    return@Polyssory BitmapFactory.decodeByteArray(data, 0, data.size)
        ?: throw LocalError(R.string.failed_to_make_thumbnail)
  }, true)

  /**
   * A null URL or any failure (fetch, retries used up, undecodable bytes) yields the bundled
   * placeholder image, so callers get a Bitmap instead of an exception for bad thumbnails.
   */
  var eventThumbnailPromises = Polyssory<String?, Bitmap>({ thumbUrl ->
    if (thumbUrl == null) {
      return@Polyssory BitmapFactory.decodeResource(VirtualKeypadApplication.instance.resources, R.drawable.unable_to_load_image)
    }

    val bitmap = try {
      val data = Retry<ByteArray>({ fetchThumbnailBytes(thumbUrl) })
          .setRetries(5).run()
      BitmapFactory.decodeByteArray(data, 0, data.size)
          ?: BitmapFactory.decodeResource(VirtualKeypadApplication.instance.resources, R.drawable.unable_to_load_image)
    } catch (e: Exception) {
      BitmapFactory.decodeResource(VirtualKeypadApplication.instance.resources, R.drawable.unable_to_load_image)
    }

    bitmap
  }, true)

  /**
   * The list keeps a fixed order: HIKVISION, OPENEYE, EAGLE_EYE, DIGITAL_WATCHDOG, HANWHA. A null
   * system or null servicesManager adds nothing, so it returns an empty list.
   */
  fun getAvailableCameraManufacturers(system: ControlSystem? = ControlSystemsManager.getCurrentSystem()): List<ThirdPartyVideoDevice.Manufacturer> {
    val manus = mutableListOf<ThirdPartyVideoDevice.Manufacturer>()

    if (system?.servicesManager?.hikVisionNvrEnabled == true) {
      manus += ThirdPartyVideoDevice.Manufacturer.HIKVISION
    }

    if (system?.servicesManager?.openEyeEnabled == true) {
      manus += ThirdPartyVideoDevice.Manufacturer.OPENEYE
    }

    if (system?.servicesManager?.eagleEyeEnabled == true) {
      manus += ThirdPartyVideoDevice.Manufacturer.EAGLE_EYE
    }

    if (system?.servicesManager?.digitalWatchDogEnabled == true) {
      manus += ThirdPartyVideoDevice.Manufacturer.DIGITAL_WATCHDOG
    }

    if (system?.servicesManager?.hanwhaEnabled == true) {
      manus += ThirdPartyVideoDevice.Manufacturer.HANWHA
    }

    return manus
  }

  var launchedFromDoorbellPush = false

  init {
    // The key pair is (control system id, manufacturer). Parse errors are mapped through
    // APIParser.errorFor, and on success the list is also stored under its manufacturer so the
    // devices view reflects it.
    manufacturerDevicePromises = Polyssory({ (first, second) ->
      val deferred = SharedVideoAPI.getVideoDevices(first, second)
      val devices = try {
        APIParser.arrayParser.parse(deferred.await(), ThirdPartyVideoDevice::class.java)
      } catch (e: Exception) {
        throw APIParser.errorFor(e)
      }
      manufacturerDevices[second] = devices
      return@Polyssory devices
    })

    // Replaces the events map with this device's events rather than merging; events sharing an
    // eventId keep the last one parsed.
    deviceEventsPromise = Polyssory({
      val deferred = SharedVideoAPI.getDeviceEvents(it)
      val allEvents = try {
        APIParser.arrayParser.parse(deferred.await(), ThirdPartyDeviceEvent::class.java)
      } catch (e: Exception) {
        throw APIParser.errorFor(e)
      }
      events = allEvents.associateBy { it.eventId }.toMutableMap()
      return@Polyssory allEvents
    })
    // Registers ClearOnControlSystemChange with ControlSystemsManager when the object is first
    // initialised.
    ControlSystemsManager.onChange(ClearOnControlSystemChange)
  }

  suspend fun isIntegrated(provider: Provider): Boolean {
    val response = APIParser.parse { fetchIntegratedStatus(provider) }
    // True only when account_linked is exactly Boolean true; a missing object, a missing key or
    // any other value gives false.
    return response.`object`?.get("account_linked") == true
  }

  suspend fun getIntegratedDevices(provider: Provider, key: String): List<ThirdPartyVideoDevice> {
    val response = SharedVideoAPI.getIntegratedDevices(provider)
    return try {
      // key names the JSON array inside the response that holds the devices.
      APIParser.keyArrayParser.parse(response.await(), key, ThirdPartyVideoDevice::class.java)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
  }

  suspend fun unlinkAccount(provider: Provider) {
    APIParser.parse { SharedVideoAPI.unlinkAccount(provider) }
    // Runs only if the unlink call did not throw, so a failed unlink leaves the cached state in
    // place.
    clearEverything()
  }

  suspend fun linkAccount(provider: Provider,
                          email: String, password: String, address: String?, port: Int?): APIResponse {
    return APIParser.parse { linkProviderAccount(provider, email, password, address, port) }
  }

  /**
   * The default argument uses !!, so calling without an id throws when there is no current control
   * system.
   */
  suspend fun getVideoDevices(controlSystemId: Int = ControlSystemsManager.getCurrentSystem()!!.id,
                              manufacturer: ThirdPartyVideoDevice.Manufacturer): List<ThirdPartyVideoDevice> {
    return manufacturerDevicePromises.get(Pair(controlSystemId, manufacturer))
  }

  suspend fun getVideoDevices(controlSystemId: Int = ControlSystemsManager.getCurrentSystem()!!.id,
                              manufacturers: List<ThirdPartyVideoDevice.Manufacturer>): List<ThirdPartyVideoDevice> {

    // One lambda per manufacturer, each appending its list to the shared devices list; all are
    // handed to awaitAll together, and any device lookup that throws ends this call.
    val requests: MutableList<suspend () -> Any?>  = mutableListOf()

    val devices: MutableList<ThirdPartyVideoDevice> = mutableListOf()

    for (manu in manufacturers) {
      val retrieveAndAddNewDevices: suspend () -> Any? = {
        var newDevices = getVideoDevices(controlSystemId, manu)
        devices.addAll(newDevices)
      }
      requests.add(retrieveAndAddNewDevices)
    }

    awaitAll(*requests.toTypedArray())
    return devices
  }

  suspend fun refreshVideoChannels(controlSystemId: Int? = ControlSystemsManager.getCurrentSystem()?.id, manufacturers: List<ThirdPartyVideoDevice.Manufacturer>): List<ThirdPartyVideoChannel> {
    // With no current control system, no device is refreshed and nothing is cleared.
    if (controlSystemId == null) return listOf()

    val requests: MutableList<suspend () -> Any?> = mutableListOf()

    // The device set comes from the devices getter, that is, whatever manufacturerDevices holds
    // before the refresh.
    devices.values.forEach { device ->
      requests.add { refreshVideoDevice(device) }
    }

    awaitAll(*requests.toTypedArray())

    // Clearing after the refreshes drops the stored device lists and loader state, so the
    // following getVideoChannels asks for devices again through the loaders.
    clearEverything()

    // The arguments are passed in getVideoChannels' order (manufacturers first), unlike this
    // method's parameters.
    return getVideoChannels(manufacturers, controlSystemId)
  }

  suspend fun getVideoChannels(manufacturers: List<ThirdPartyVideoDevice.Manufacturer>,
                               controlSystemId: Int? = ControlSystemsManager.getCurrentSystem()?.id
  ): List<ThirdPartyVideoChannel> {
    if (controlSystemId == null) return listOf()

    val devices = getVideoDevices(controlSystemId, manufacturers)

    val channels: MutableList<ThirdPartyVideoChannel> = mutableListOf()
    devices.forEach { channels.addAll(it.channels) }
    // Channels with equal ids keep the last one; the returned list still contains every entry.
    this.channels = channels.associateBy { it.id }.toMutableMap()
    return channels
  }

  suspend fun getVideoChannel(videoChannel: ThirdPartyVideoChannel) {
    try {
      // The response is parsed into the given channel, updating it in place.
      val deferred = fetchVideoChannel(videoChannel)
      APIParser.plainSingletonParser.parse(deferred.await(), videoChannel)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
  }

  suspend fun getSnapshot(channel: ThirdPartyVideoChannel): Bitmap {
    return snapshotPromises.get(channel.id)
  }

  suspend fun getSnapshot(event: ThirdPartyChannelEvent): Bitmap {
    return eventThumbnailPromises.get(event.thumbnailUrl)
  }

  suspend fun getVideoDevice(videoDeviceId: Int): ThirdPartyVideoDevice {
    val response = SharedVideoAPI.getVideoDevice(videoDeviceId)
    return try {
      // newInstance needs a no-argument constructor on ThirdPartyVideoDevice; the response is
      // parsed into that fresh object.
      APIParser.plainSingletonParser.parse(response.await(), ThirdPartyVideoDevice::class.java.newInstance())
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
  }

  suspend fun getEvents(videoDevice: ThirdPartyVideoDevice?): List<ThirdPartyDeviceEvent> {
    if (videoDevice == null) return listOf()

    return deviceEventsPromise.get(videoDevice.id)
  }

  suspend fun getEvents(videoChannel: ThirdPartyVideoChannel?,
                        startTime: DateTime? = null,
                        pageSize: Int): List<ThirdPartyChannelEvent> {
    if (videoChannel == null) return listOf()

    val allEvents: List<ThirdPartyChannelEvent>

    // A null startTime sends the literal "now", which marks a first page for the reset check
    // below; pageSize is passed through as given.
    val deferred = SharedVideoAPI.getChannelEvents(videoChannel.id, startTime?.toString("YYYYMMdd'T'HHmmss") ?: "now", pageSize)
    allEvents = try {
      APIParser.arrayParser.parse(deferred.await(), ThirdPartyChannelEvent::class.java)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
    // A first page (start time "now") starts the channel's list afresh; older pages are appended.
    if (startTime == null || !channelEvents.containsKey(videoChannel.id)) {
      channelEvents.put(videoChannel.id, mutableListOf<ThirdPartyChannelEvent>())
    }
    channelEvents[videoChannel.id]?.addAll(allEvents)

    return allEvents
  }

  suspend fun getEvents(videoChannel: ThirdPartyVideoChannel?,
                        startTime: DateTime? = null,
                        endTime: DateTime? = null): List<ThirdPartyChannelEvent> {
    if (videoChannel == null) return listOf()

    val allEvents: List<ThirdPartyChannelEvent>

    // Null start or end times are each sent as "now".
    val deferred = SharedVideoAPI.getChannelEvents(videoChannel.id, startTime?.toString("YYYYMMdd'T'HHmmss") ?: "now", endTime?.toString("YYYYMMdd'T'HHmmss") ?: "now")
    allEvents = try {
      APIParser.arrayParser.parse(deferred.await(), ThirdPartyChannelEvent::class.java)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
    // Unlike the paged overload, an existing list is never reset, so repeated calls for the same
    // range add the same events again.
    if (!channelEvents.containsKey(videoChannel.id)) {
      channelEvents.put(videoChannel.id, mutableListOf<ThirdPartyChannelEvent>())
    }
    channelEvents[videoChannel.id]?.addAll(allEvents)

    return allEvents
  }

  suspend fun getEventUrl(eventId: Long): String? {
    val response = APIParser.parse { fetchEventUrl(eventId) }
    // Null when the response has no object; the event URL is read from its url field.
    return response.`object`?.getString("url")
  }

  suspend fun addVideoDevices(controlSystemId: Int = ControlSystemsManager.getCurrentSystem()!!.id,
                              devices: List<ThirdPartyVideoDevice>
  ): List<ThirdPartyVideoDevice> {
    val response = SharedVideoAPI.addVideoDevice(controlSystemId, devices)
    val added = try {
      APIParser.arrayParser.parse(response.await(), ThirdPartyVideoDevice::class.java)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
    // The manufacturer device loader is cleared so that later getVideoDevices calls go through it
    // without its earlier state; the maps are left as they are.
    manufacturerDevicePromises.clear()
    return added
  }

  suspend fun updateVideoChannel(videoChannelId: Int, videoChannel: ThirdPartyVideoChannel) {
    APIParser.parse { SharedVideoAPI.updateVideoChannel(videoChannelId, videoChannel) }
  }

  suspend fun startStream(videoChannelId: Int): ThirdPartyVideoChannel {
    val response = SharedVideoAPI.startStream(videoChannelId)
    return try {
      // Builds a new channel from the response, whereas the overload below parses into the
      // caller's channel object and returns it.
      APIParser.plainSingletonParser.parse(response.await(), ThirdPartyVideoChannel::class.java.newInstance())
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
  }

  suspend fun startStream(videoChannel: ThirdPartyVideoChannel): ThirdPartyVideoChannel {
    val response = SharedVideoAPI.startStream(videoChannel.id)
    return try {
      APIParser.plainSingletonParser.parse(response.await(), videoChannel)
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }
  }

  fun startPlayback(videoChannel: ThirdPartyVideoChannel, startTime: DateTime?, quality: String = "high"): String {
    // Builds the URL locally with no network call; the auth token goes into the query string, and
    // a null startTime puts the text null into starttime.
    return "https://video-api.example/api/v1/video_channels/${videoChannel.id}/playback?starttime=${startTime?.toString("YYYYMMdd'T'HHmmss'Z'")}&quality=${quality}&auth_token=${LoginManager.getAuthToken()}"
  }

  suspend fun deleteVideoDevice(videoDeviceId: Int) {
    APIParser.parse { deleteVideoDeviceById(videoDeviceId) }
    // Like unlinkAccount, clearing happens only after the delete call succeeds.
    clearEverything()
  }

  suspend fun registerThirdPartyVideoPush(provider: Provider,
                                          appId: String,
                                          token: String,
                                          us: MobileDevice
  ) {
    APIParser.parse { registerForPush(provider, appId, token, us) }
  }

  /**
   * key is the provider name sent to the API in getConnectionInfo; requiresAddress is true only
   * for DIGITAL_WATCHDOG.
   */
  enum class Provider(val key: String, val requiresAddress: Boolean = false) {
    RING("Ring"),
    OPENEYE("openeye"),
    EAGLE_EYE("eagle_eye"),
    DIGITAL_WATCHDOG("digital_watchdog", true),
    UNKNOWN(""),
    HANWHA("hanwha")
  }

  /**
   * A null system returns null without a request.
   */
  suspend fun getConnectionInfo(system: ControlSystem?, provider: Provider): ConnectionInfo? {
    if (system == null) return null
    return try {
      val json = SharedVideoAPI.getConnectionInto(system.id, provider.key)
      try {
        APIParser.plainSingletonParser.parse(json.await(), ConnectionInfo::class.java.newInstance()) as ConnectionInfo
      } catch (e: Exception) {
        throw APIParser.errorFor(e)
      }
    } catch (e: MissingError) {
      null
    }
  }

  fun clearEverything() {
    // Channels are emptied before manufacturerDevices is cleared, because the devices getter reads
    // that map and would be empty afterwards. Channel objects held elsewhere, such as in the
    // channels map, also lose their protocols.
    devices.values.forEach { device ->
      device.channels.forEach { channel ->
        channel.protocols = arrayOf()
      }

      device.channels = arrayOf<ThirdPartyVideoChannel>()
    }

    // The channels map, channelEvents and launchedFromDoorbellPush are not reset here.
    manufacturerDevices.clear()
    manufacturerDevicePromises.clear()
    doorbell = null
    events.clear()
    deviceEventsPromise.clear()
  }
}
