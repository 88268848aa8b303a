/*
 * Manages doorbells for a control system by calling HikvisionDoorbellAPI through APIParser, and
 * keeps a cached device list and two cached tokens in this singleton. Adding or deleting a device
 * changes the cached list and broadcasts DOORBELL_COUNT_CHANGED with the new size, while
 * updateDevice reloads the whole list from the server. The SDK operations (probe, save, HD check,
 * Wi-Fi programming) each launch work on a scope the caller supplies and report through a
 * jdeferred DeferredObject. Each has a public suspend wrapper that turns that promise into a
 * return value with suspendCoroutine and done/fail callback objects.
 */
package com.ralrevio.virtualkeypad.managers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbellMicSettings
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbellSpeakerSettings
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEvent
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEzDeviceRecord
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionDoorbellMotionInfo
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration
import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZProbeDeviceInfoResult
import com.videogo.wificonfig.APWifiConfig
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import org.joda.time.DateTime
import org.json.JSONObject
import java.util.Locale

/**
 * The (high-level, i.e. service) manager for Hikvision doorbells.
 */
object HikvisionDoorbellManager {
  /**
   * Intent action sent after a local add or delete; its "size" extra holds devices.size after the
   * change.
   */
  const val DOORBELL_COUNT_CHANGED = "com.ralrevio.dmp.DOORBELL_COUNT_CHANGED"

  /**
   * Runs once, when the object is first used, and registers this manager's listeners with
   * LoginManager and ControlSystemsManager.
   */
  init {
    LoginManager.onLogout(HikvisionDoorbellManagerFullLogoutListener)
    ControlSystemsManager.onChange(HikvisionDoorbellManagerSystemChangeListener)
  }

  /**
   * getDevices and cleanup replace this reference, while addDevice and deleteDevice change the
   * list in place. A caller that keeps an older reference can end up with a stale list.
   */
  var devices = mutableListOf<HikDoorbell>()

  /**
   * Determines whether the service is enabled and there are any doorbells registered.
   * @return true if the service is enabled and there are any doorbells registered.
   */
  fun available(system: ControlSystem? = ControlSystemsManager.currentSystem): Boolean {
    // A null system, a disabled service or a null doorbellTotal all give false. For example,
    // enabled with doorbellTotal null counts as 0, so the result is false.
    return system?.servicesManager?.hikVisionDoorbellEnabled == true && (system?.servicesManager?.doorbellTotal
        ?: 0) > 0
  }

  /**
   * Both tokens go back to null, so the next getBigToken or getSubToken call requests a new one
   * from the server.
   */
  internal fun cleanup() {
    devices = mutableListOf()
    bigToken = null
    subToken = null
  }

  private var bigToken: String? = null
  /**
   * The first token fetched is kept and reused by later calls until cleanup() resets it.
   */
  suspend fun getBigToken(id: Int = ControlSystemsManager.currentSystem?.id ?: 0): String {
    // The cache ignores id: a token fetched for system 5 is also returned when the call asks for
    // system 7.
    return bigToken ?: APIParser.parse({ HikvisionDoorbellAPI.getBigToken(id) }, APIParser.stringValueParser)
        .also { bigToken = it }
  }

  private var subToken: String? = null
  /**
   * Caches the token the same way as getBigToken, ignoring id. A MissingError gives "", which is
   * not stored, so the next call asks the server again. Any other error propagates to the caller.
   */
  suspend fun getSubToken(id: Int = ControlSystemsManager.currentSystem?.id ?: 0): String {
    return try {
      subToken ?: APIParser.parse({ HikvisionDoorbellAPI.getSubToken(id) }, APIParser.stringValueParser)
          .also { subToken = it }
    } catch (e: MissingError) {
      ""
    }
  }

  /**
   * Gets the list of doorbells registered for the given token.
   * @param controlSystemId The Control System for which to request the list of doorbells.
   * @param token The authentication token used for requesting the list.
   * @return A list of doorbells registered.
   */
  suspend fun getDevices(
    controlSystemId: Int?,
    token: String? = LoginManager.authToken
  ): List<HikDoorbell> {
    // A null system returns an empty list without a request and leaves the cache unchanged.
    controlSystemId ?: return listOf()
    // The cache is replaced only when parsing succeeds; if parse throws, the previous list stays.
    devices = APIParser.parse<HikDoorbell>({ HikvisionDoorbellAPI.getDevices(controlSystemId, token) }, APIParser.arrayParser)
        .toMutableList()
    return devices
  }

  /**
   * Appends the doorbell parsed from the server's reply to the cache instead of reloading the
   * list, then broadcasts the new count.
   */
  suspend fun addDevice(
    systemId: Int,
    serial: String,
    verCode: String,
    name: String,
    timeZone: String,
    model: String? = null
  ) {
    APIParser.parse<HikDoorbell>(
      { HikvisionDoorbellAPI.addDevice(systemId, serial, verCode, name, timeZone, model) }, APIParser.plainSingletonParser
    )
        .also { devices.add(it) }
        .also {
          // For example, with 2 cached doorbells the broadcast carries size 3.
          VirtualKeypadApplication.instance.sendBroadcast(
            Intent(DOORBELL_COUNT_CHANGED).putExtra(
              "size",
              devices.size
            )
          )
        }
  }

  suspend fun updateDevice(
    systemId: Int,
    id: Int,
    name: String? = null,
    timeZone: String? = null
  ) {
    // The reply is discarded. getDevices then reloads the list with the default auth token and
    // replaces the cache.
    APIParser.parse {
      HikvisionDoorbellAPI.updateDevice(systemId, id, name, timeZone)
    }
    getDevices(systemId)
  }

  suspend fun deleteDevice(deviceId: Int, controlSystemId: Int) {
    // If this throws, the local list and the broadcast are skipped.
    APIParser.parse {
      deleteDeviceBlock(deviceId, controlSystemId)
    }
    // Removes every cached entry with this id, including duplicates. If none match, the list is
    // unchanged, but the broadcast is still sent.
    devices.removeAll(deleteDeviceFilter(deviceId))
    VirtualKeypadApplication.instance.sendBroadcast(
      Intent(DOORBELL_COUNT_CHANGED).putExtra(
        "size",
        devices.size
      )
    )
  }

  /**
   * Returns the predicate that removeAll uses to match doorbells by id.
   */
  private fun deleteDeviceFilter(deviceId: Int) = { device: HikDoorbell ->
    device.id == deviceId
  }

  suspend fun getPushRegistration(
    id: Int,
    controlSystemId: Int?,
    token: String? = LoginManager.authToken
  ): List<HikvisionPushRegistration> {
    // A null system gives an empty list without a request.
    controlSystemId ?: return listOf()
    return APIParser.parse<HikvisionPushRegistration>({
      HikvisionDoorbellAPI.getPushRegistration(
        id,
        controlSystemId,
        token
      )
    }, APIParser.arrayParser)
  }

  suspend fun registerForPush(
    deviceId: Int,
    controlSystemId: Int?,
    push: HikvisionPushRegistration
  ) {
    // A null system returns without a request. The registration parsed from the reply is not
    // returned.
    controlSystemId ?: return
    APIParser.parse<HikvisionPushRegistration>({
      HikvisionDoorbellAPI.registerForPush(
        deviceId,
        controlSystemId,
        push.jsonify()
      )
    }, APIParser.plainSingletonParser)
  }

  suspend fun updatePushRegistration(
    deviceId: Int,
    controlSystemId: Int?,
    push: HikvisionPushRegistration
  ) {
    controlSystemId ?: return
    // push.id must be set, so the registration has to exist already; a null id throws before any
    // request. push is also handed to the parser, and nothing is returned.
    APIParser.parse({
      HikvisionDoorbellAPI.updatePushRegistration(
        deviceId,
        push.id!!,
        controlSystemId,
        push.jsonify()
      )
    }, APIParser.plainSingletonParser, push)
  }

  /**
   * Deletes a push notification registration.
   * @param deviceId The ID of the doorbell to delete the registration of.
   * @param controlSystemId The Control System to which the doorbell registers.
   * @param pushId The push registration ID to delete.
   * @param token The authorization token to perform the request.
   */
  suspend fun deletePushRegistration(
    deviceId: Int,
    controlSystemId: Int?,
    pushId: Int?,
    token: String? = LoginManager.authToken
  ) {
    // A null system or a null pushId ends the call without a request.
    controlSystemId ?: return
    pushId ?: return
    APIParser.parse {
      HikvisionDoorbellAPI.deletePushRegistration(
        deviceId,
        controlSystemId,
        pushId,
        token
      )
    }
  }

  suspend fun getMotionSettings(
    deviceId: Int?,
    systemId: Int
  ): HikvisionDoorbellMotionInfo =
    APIParser.parse<HikvisionDoorbellMotionInfo>({
      // A null deviceId triggers a full getDevices reload, which replaces the cache, and uses the
      // first doorbell's id. An empty list makes first() throw NoSuchElementException.
      HikvisionDoorbellAPI.getMotionRegions(
        deviceId ?: getDevices(systemId).first().id,
        systemId
      )
    }, APIParser.plainSingletonParser)

  /**
   * Sends only the sensitivity. The given info, or a new empty one when null, is handed to the
   * parser with the reply.
   */
  suspend fun updateMotionSettings(
    deviceId: Int,
    sensitivity: Int,
    systemId: Int,
    info: HikvisionDoorbellMotionInfo?
  ): HikvisionDoorbellMotionInfo = APIParser.parse(
    { HikvisionDoorbellAPI.updateMotionRegions(deviceId, systemId, sensitivity) }, APIParser.plainSingletonParser,
    info ?: HikvisionDoorbellMotionInfo()
  )

  /**
   * Overload that sends a region map string instead of a sensitivity.
   */
  suspend fun updateMotionSettings(
    deviceId: Int,
    map: String,
    systemId: Int
  ): HikvisionDoorbellMotionInfo = APIParser.parse<HikvisionDoorbellMotionInfo>(
    { HikvisionDoorbellAPI.updateMotionRegions(deviceId, systemId, map) }, APIParser.plainSingletonParser
  )

  suspend fun getMicSettings(
    deviceId: Int,
    systemId: Int
  ): HikDoorbellMicSettings =
    APIParser.parse<HikDoorbellMicSettings>({
      HikvisionDoorbellAPI.getMicSettings(
        deviceId,
        systemId
      )
    }, APIParser.plainSingletonParser)

  /**
   * The request body holds a single key, e.g. volume 7 gives {"Volume":7}. A null settings becomes
   * a new empty object for the parser.
   */
  suspend fun updateMicSettings(
    deviceId: Int,
    systemId: Int,
    volume: Int,
    settings: HikDoorbellMicSettings?
  ): HikDoorbellMicSettings = APIParser.parse(
    { HikvisionDoorbellAPI.updateMicSettings(deviceId, systemId, JSONObject().put("Volume", volume)) }, APIParser.plainSingletonParser,
    settings ?: HikDoorbellMicSettings()
  )

  suspend fun getSpeakerSettings(
    deviceId: Int,
    systemId: Int
  ): HikDoorbellSpeakerSettings =
    APIParser.parse<HikDoorbellSpeakerSettings>({
      HikvisionDoorbellAPI.getSpeakerSettings(
        deviceId,
        systemId
      )
    }, APIParser.plainSingletonParser)

  /**
   * Same shape as updateMicSettings, but for the speaker endpoint.
   */
  suspend fun updateSpeakerSettings(
    deviceId: Int,
    systemId: Int,
    volume: Int,
    settings: HikDoorbellSpeakerSettings?
  ): HikDoorbellSpeakerSettings = APIParser.parse(
    { HikvisionDoorbellAPI.updateSpeakerSettings(
      deviceId,
      systemId,
      JSONObject().put("Volume", volume)
    ) }, APIParser.plainSingletonParser,
    settings ?: HikDoorbellSpeakerSettings()
  )

  /**
   * A null chimeEnabled means no request is made.
   */
  suspend fun updateChimeSetting(deviceId: Int, systemId: Int, chimeEnabled: Boolean?) {
    val enabled = chimeEnabled ?: return
    APIParser.parse {
      HikvisionDoorbellAPI.setChimeEnabled(deviceId, systemId, enabled)
    }
  }

  suspend fun enableStreamAudio(deviceId: Int, systemId: Int) {
    APIParser.parse {
      enableStreamAudioBlock(deviceId, systemId)
    }
  }

  /**
   * start and end go to the API unchanged; fetchRecords passes them in epoch seconds.
   */
  suspend fun getEvents(
    deviceId: Int,
    systemId: Int,
    start: Long,
    end: Long
  ): List<HikEvent> = APIParser.parse<HikEvent>({
    HikvisionDoorbellAPI.getEvents(
      deviceId,
      systemId,
      start,
      end
    )
  }, APIParser.arrayParser)

  /**
   * Loader keyed by thumbnail URL: it downloads the bytes and decodes them. Bytes that
   * BitmapFactory cannot decode raise LocalError instead of returning null.
   */
  var photos = Polyssory<String, Bitmap>({
    HikvisionDoorbellAPI.getThumbnail(it).await()
        .data
        .let { arr ->
          BitmapFactory.decodeByteArray(arr, 0, arr.size) ?: throw LocalError(R.string.failed_to_make_thumbnail)
        }
  }, true)
  suspend fun getPhoto(url: String?): Bitmap? {
    // A null or empty URL returns null without touching the photos loader.
    url?.takeIf { it.isNotEmpty() } ?: return null
    return photos.get(url)
  }

  suspend fun fetchRecords(
    doorbell: HikDoorbell?,
    systemId: Int?,
    start: DateTime?,
    end: DateTime?
  ): List<HikEzDeviceRecord> {
    doorbell ?: return listOf()
    systemId ?: return listOf()
    // A missing bound defaults to the current time in the doorbell's time zone, so when both are
    // null the range is zero-length.
    val startC = (start ?: DateTime().withZone(doorbell.timeZone)).toCalendar(Locale.getDefault())
    val endC = (end ?: DateTime().withZone(doorbell.timeZone)).toCalendar(Locale.getDefault())
    // The events API takes the range in seconds
    val events = getEvents(doorbell.id, systemId, startC.timeInMillis / 1000, endC.timeInMillis / 1000)
    // fetchRecordsCall runs on the IO dispatcher, with the events fetched above.
    return withContext(Dispatchers.IO) {
      fetchRecordsCall(doorbell, startC, endC, events)
    }
  }

  private fun probeDevice(
    serial: String,
    model: String,
    scope: CoroutineScope?
  ): Promise<EZProbeDeviceInfoResult, BaseException, Void> {
    // With a null scope the promise resolves with null at once and nothing is launched. Otherwise
    // probeDeviceWork settles the promise on an IO thread.
    val d = DeferredObject<EZProbeDeviceInfoResult, BaseException, Void>()
    if (scope == null) {
      d.resolve(null)
    }
    scope?.launch(Dispatchers.IO) {
      probeDeviceWork(serial, model, d)
    }
    return d.promise()
  }

  /**
   * Suspends until one of the callbacks resumes the continuation with the probe result or the
   * failure.
   */
  suspend fun probeDeviceSuspended(
    serial: String,
    model: String,
    scope: CoroutineScope?
  ): EZProbeDeviceInfoResult? = suspendCoroutine { continuation ->
    probeDevice(serial, model, scope)
        .done(ProbeDeviceDoneCallback(continuation))
        .fail(ProbeDeviceFailCallback(continuation))

  }

  private fun saveSDK(
    serialNumber: String,
    name: String?,
    resolution: Int?,
    scope: CoroutineScope?
  ): Promise<Boolean, BaseException, Void> {
    val d = DeferredObject<Boolean, BaseException, Void>()
    // A null scope resolves to false right away instead of launching saveSDKWork.
    if (scope == null) {
      d.resolve(false)
    }
    scope?.launch(Dispatchers.IO) {
      saveSDKWork(name, serialNumber, resolution, d)
    }
    return d.promise()
  }

  suspend fun saveSDKSuspended(
    serialNumber: String,
    name: String?,
    resolution: Int?,
    scope: CoroutineScope?
  ): Boolean = suspendCoroutine { continuation ->
    saveSDK(serialNumber, name, resolution, scope)
        .done(SaveSdkDoneCallback(continuation))
        .fail(SaveSdkFailCallback(continuation))
  }

  private fun isVideoSettingHD(
    doorbell: HikDoorbell?,
    scope: CoroutineScope?
  ): Promise<Boolean, BaseException, Void> {
    val d = DeferredObject<Boolean, BaseException, Void>()
    if (scope == null) {
      // A null scope resolves with null, which is why isVideoSettingHDSuspended can return null.
      d.resolve(null)
    }
    scope?.launch(Dispatchers.IO) {
      isVideoSettingHDWork(doorbell, d)
    }
    return d.promise()
  }

  suspend fun isVideoSettingHDSuspended(
    doorbell: HikDoorbell?,
    scope: CoroutineScope?
  ): Boolean? = suspendCoroutine { continuation ->
    isVideoSettingHD(doorbell, scope)
        .done(VideoSettingHDDoneCallback(continuation))
        .fail(VideoSettingHDFailCallback(continuation))
  }

  private fun programNetwork(
    ssid: String,
    password: String,
    serialNum: String,
    verifyCode: String,
    scope: CoroutineScope?
  ): Promise<Int, Int, Void> {
    val d = DeferredObject<Int, Int, Void>()
    // Turns SDK logging on again every time this runs.
    EZGlobalSDK.showSDKLog(true)
    if (scope == null) {
      d.resolve(null)
    }
    // The APWifiConfig callback settles d; programNetworkWork only starts the configuration.
    val callback: APWifiConfig.APConfigCallback = ProgramNetworkConfigCallback(d)
    // Unlike the other SDK operations, this one is launched on the Main dispatcher.
    scope?.launch(Dispatchers.Main) {
      programNetworkWork(ssid, password, serialNum, verifyCode, callback)
    }
    return d.promise()
  }

  /**
   * activity is used only by the fail callback, which also receives every network input and the
   * scope.
   */
  suspend fun programNetworkSuspended(
    activity: Activity,
    ssid: String,
    password: String,
    serialNum: String,
    verifyCode: String,
    scope: CoroutineScope?
  ): Int? = suspendCoroutine { continuation ->
    programNetwork(ssid, password, serialNum, verifyCode, scope)
        .done(ProgramNetworkDoneCallback(continuation))
        .fail(ProgramNetworkFailCallback(continuation, ssid, password, serialNum, verifyCode, scope, activity))
  }
}
