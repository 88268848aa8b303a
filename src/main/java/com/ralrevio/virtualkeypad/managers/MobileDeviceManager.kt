/*
 * Tracks the signed-in account's and panel's mobile device records and works out which record is
 * this phone by matching the device's Android ID against the account list. Cached loaders do the
 * work: they fetch both lists, find or register this device, and refresh it. Registration reuses
 * the first match, updates it and registers it for push, then deletes any other match; when
 * nothing matches it creates a new record instead. Matching needs accountDevices filled, so each
 * lookup loads accountPromise first. A login callback clears every loader, list and thisDevice so
 * the next session starts fresh.
 */
package com.ralrevio.virtualkeypad.managers

import android.os.Build
import android.provider.Settings

import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.MobileDeviceAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.MobileDevice
import com.ralrevio.virtualkeypad.models.MobileDeviceFeature

import org.json.JSONObject

object MobileDeviceManager {
	var thisDevice: MobileDevice? = null
	/**
	 * Replaces panelDevices with a mutable copy of the parsed list; any failure is rethrown as
	 * APIParser.errorFor.
	 */
	var panelPromise = Promissory<List<MobileDevice>>{
		(try {
			APIParser.v2ArrayParser.parse(MobileDeviceAPI.forPanel().await(), MobileDevice::class.java)
		} catch (e: Exception) {
			throw APIParser.errorFor(e)
		}).apply {
			panelDevices = toMutableList()
		}
	}
	var accountPromise = Promissory<List<MobileDevice>>{
		(try {
			APIParser.v2ArrayParser.parse(MobileDeviceAPI.forAccount().await(), MobileDevice::class.java)
		} catch (e: Exception) {
			throw APIParser.errorFor(e)
		}).apply {
			accountDevices = toMutableList()
		}
	}
	var devicePromise = Promissory<MobileDevice>{
		findThisDevice().apply {
			thisDevice = this
		}
	}
	/**
	 * With no known device the request is skipped and the result is null; otherwise the parsed
	 * value is ignored and thisDevice itself is returned.
	 */
	var showThisDevicePromise = Promissory<MobileDevice?>{
		thisDevice?.let {
			try {
				APIParser.namedSingletonParser.parse(MobileDeviceAPI.show(it.id).await(), it)
			} catch (e: Exception) {
				throw APIParser.errorFor(e)
			}
		}

		thisDevice
	}
	var registerPromise = Promissory<MobileDevice>{
		// Loads the account list first because findUs filters accountDevices; without it no match
		// is found and a duplicate record would be created.
		accountPromise.get()

		val uuid = getUuid()
		val matching = findUs()
		val device: MobileDevice

		if(matching.isNotEmpty()){
			// Keep the first device with this UUID and delete any duplicates
			val matchIterator = matching.iterator()
			device = matchIterator.next()
			// Older records without features get location enabled before the update is sent.
			if(device.features == null){
				device.features = MobileDeviceFeature().apply {
					locationEnabled = true
				}
			}
			update(device)
			PushManager.register(device)
			while(matchIterator.hasNext()){
				delete(matchIterator.next())
			}
		}else{
			device = MobileDevice().apply {
				this.uuid = uuid
				os = "Android"
				osVersion = Build.VERSION.RELEASE
				model = Build.MODEL
				manufacturer = Build.MANUFACTURER
				name = "Android ${Build.MODEL}"
				features = MobileDeviceFeature().apply {
					locationEnabled = true
				}
			}
			create(device)
			// Adds the new record to both local lists so later findUs calls match it without a
			// reload.
			accountDevices.add(device)
			panelDevices.add(device)
			PushManager.register(device)
		}

		device
	}

	var panelDevices = mutableListOf<MobileDevice>()
	var accountDevices = mutableListOf<MobileDevice>()
	suspend fun getThisDevice() : MobileDevice { return devicePromise.get() }

	suspend fun create(m: MobileDevice): MobileDevice {
		val body = JSONObject()
		body.put("mobile_device", m.jsonify())

		try {
			return APIParser.namedSingletonParser.parse(MobileDeviceAPI.create(body).await(), m)
		} catch (e: Exception) {
			throw APIParser.errorFor(e)
		}
	}

	suspend fun update(m: MobileDevice): MobileDevice {
		val body = JSONObject()
		body.put("mobile_device", m.jsonify())

		APIParser.parse {
			MobileDeviceAPI.update(m.id, body)
		}

		return m
	}

	suspend fun update(m: MobileDevice, token: String): MobileDevice {
		val body = JSONObject()
		body.put("mobile_device", m.jsonify())

		APIParser.parse {
			MobileDeviceAPI.update(m.id, body, token)
		}

		return m
	}

	suspend fun delete(m: MobileDevice): MobileDevice {
		MobileDeviceAPI.delete(m.id).await()

		// Removal matches by id, so any copy with the same id is dropped from both lists.
		accountDevices.removeAll { m.id == it.id }
		panelDevices.removeAll { m.id == it.id }

		return m
	}

	suspend fun snoozeNotifications(seconds: Int){
		thisDevice?.let { device ->
			APIParser.parse { MobileDeviceAPI.snoozeNotifications(device.id, seconds) }
			showThisDevicePromise.get(true)
		}
	}

	suspend fun wakeNotifications(){
		thisDevice?.let { device ->
			APIParser.parse { MobileDeviceAPI.wakeNotifications(device.id) }
			showThisDevicePromise.get(true)
		}
	}

	init {
		LoginManager.onLogin {
			panelPromise.clear()
			accountPromise.clear()
			devicePromise.clear()
			registerPromise.clear()
			panelDevices.clear()
			accountDevices.clear()
			thisDevice = null
		}
	}

	/**
	 * With doRefresh the cached result is cleared and registration runs again; otherwise the
	 * cached device is returned.
	 */
	suspend fun register(doRefresh: Boolean = false) : MobileDevice {
		return if(doRefresh){
			registerPromise.clear()
			registerPromise.get()
		}else{
			registerPromise.get()
		}
	}

	/**
	 * Takes the first matching account device, or registers one when none match, then stores its
	 * id through DataManager.
	 */
	suspend fun findThisDevice(): MobileDevice {
		accountPromise.get()
		val mobileDevice: MobileDevice
		val matches = findUs()

		mobileDevice = if(matches.isNotEmpty()){
			matches.iterator().next()
		}else{
			register()
		}

		saveThisDevice(mobileDevice)

		thisDevice = mobileDevice

		return mobileDevice
	}

	fun loadThisDevice(): Int = DataManager.getInt("MobileDevice", "thisDevice")
	fun saveThisDevice(mobileDevice: MobileDevice) {
		DataManager.putInt("MobileDevice", "thisDevice", mobileDevice.id)
	}

	internal fun findUs() : Collection<MobileDevice> {
		val uuid = getUuid()

		// Returns empty until the account list is loaded, and several devices when duplicates
		// exist.
		return accountDevices.filter { it.uuid == uuid }
	}

	fun getUuid(): String {
		return Settings.Secure.getString(VirtualKeypadApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
	}
}
