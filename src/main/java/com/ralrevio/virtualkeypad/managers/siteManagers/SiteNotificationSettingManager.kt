/*
 * Reads and writes a device's site notification settings through SiteNotificationSettingAPI,
 * awaiting each call and parsing the reply with APIParser. Request or parsing failures are
 * rethrown as APIParser.errorFor's error, but the device lookup runs before each try, so its
 * failures pass through unchanged.
 */
package com.ralrevio.virtualkeypad.managers.siteManagers

import com.ralrevio.virtualkeypad.api.SiteNotificationSettingAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteNotificationSetting

object SiteNotificationSettingManager {

    /**
     * Parses the reply as an array and returns its first element, or null when the array is empty.
     */
    suspend fun get(): SiteNotificationSetting? {
        val id = MobileDeviceManager.findThisDevice().id
        val parser = APIParser.v2ArrayParser
        return try {
            parser.parse(SiteNotificationSettingAPI.get(id).await(), SiteNotificationSetting::class.java).firstOrNull()
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun show(notificationId: Int): SiteNotificationSetting {
        val id = MobileDeviceManager.findThisDevice().id
        val parser = APIParser.namedSingletonParser
        return try {
            // The parser fills a fresh instance made by reflection, so SiteNotificationSetting
            // needs an accessible no-argument constructor.
            parser.parse(SiteNotificationSettingAPI.show(id, notificationId).await(), SiteNotificationSetting::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun create(setting: SiteNotificationSetting): SiteNotificationSetting {
        // A setting without its own device id falls back to this device's id.
        val id = setting.mobileDeviceId ?: MobileDeviceManager.findThisDevice().id
        val parser = APIParser.namedSingletonParser
        return try {
            parser.parse(SiteNotificationSettingAPI.create(id, setting.jsonify()).await(), SiteNotificationSetting::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun update(setting: SiteNotificationSetting) {
        val id = setting.mobileDeviceId ?: MobileDeviceManager.findThisDevice().id
        try {
            // The reply is awaited only so that failures surface; its body is not parsed.
            SiteNotificationSettingAPI.update(id, setting.jsonify(), setting.id).await()
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
}
