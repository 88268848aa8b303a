/*
 * Keeps the panel's notification settings for the current site or control system, loading them
 * through a shared promise whose block also stores the result in a private list. The enabled
 * checks and put read that stored list, so they only see data once a load has run. put merges
 * requested types, sensor zones and custom actions with existing settings and sends one nested
 * update that also destroys dropped settings. It then waits for the server job and clears the
 * promise, and the control-system change hook clears it too.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.NotificationSettingAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.NotificationSetting
import org.json.JSONObject

object NotificationSettingManager {
    private var settings = listOf<NotificationSetting>()
    /**
     * The block writes the loaded list into the private field before returning it, which is how
     * enabled and put get their data.
     */
    var promise: Promissory<List<NotificationSetting>> = Promissory{
        val settings = load()

        NotificationSettingManager.settings = settings
        settings
    }

    init {
        // Only the promise is cleared on a system change; the stored settings list keeps its old
        // contents until the next load.
        ControlSystemsManager.onChange {oldSystem, newSystem->
            promise.clear()
        }
    }

    fun enabled(type:String):Boolean{
        return settings.any {
            it.notificationType == type
        }
    }

    fun enabled(zone:Int):Boolean{
        return settings.any {
            it.zoneNumber == zone
        }
    }

    suspend fun get(): List<NotificationSetting> {
        return promise.get()
    }

    suspend fun put(types:Array<String>?, zones: Array<Int?>?, actions: Array<Int?>?=null): List<NotificationSetting> {
        // A null argument keeps the current values for that group; for example, with null types
        // and stored settings of kinds alarm and sensor_activity, only alarm is carried over.
        val notificationTypes = types ?: settings.filter { it.notificationType != "sensor_activity" && it.notificationType != "custom_action_activated" }.map { it.notificationType }.toTypedArray()
        val sensorZones = zones ?: settings.filter { it.notificationType == "sensor_activity" }.map { it.zoneNumber }.toTypedArray()
        val customActions = actions ?: settings.filter { it.notificationType == "custom_action_activated" }.map { it.actionNumber }.toTypedArray()

        val newSettings = mutableListOf<NotificationSetting>()

        //loop over notificationTypes
        for(type in notificationTypes){
            //if traffic count and supported or not traffic count
            if(type != "traffic_count" || TrafficCountManager.isEnabled){
                //if setting exists
                val setting = settings.firstOrNull{ it.notificationType == type }
                if(setting != null){
                    //use existing setting
                    newSettings.add(setting)
                }else{
                    //create setting
                    val newSetting = NotificationSetting()
                    newSetting.notificationType = type
                    newSettings.add(newSetting)
                }
            }
        }

        //loop over sensorZones
        for(zone in sensorZones){
            //if setting exists
            val setting = settings.firstOrNull{ it.zoneNumber == zone }
            if(setting != null){
                //use existing setting
                newSettings.add(setting)
            }else{
                //create setting
                val newSetting = NotificationSetting()
                newSetting.notificationType = "sensor_activity"
                newSetting.zoneNumber = zone
                newSettings.add(newSetting)
            }
        }

        //loop over customActions
        for(action in customActions){
            //if setting exists
            val setting = settings.firstOrNull{ it.actionNumber == action }
            if(setting != null){
                //use existing setting
                newSettings.add(setting)
            }else{
                //create setting
                val newSetting = NotificationSetting()
                newSetting.notificationType = "custom_action_activated"
                newSetting.actionNumber = action
                newSettings.add(newSetting)
            }
        }

        //existing settings that are not kept get removed
        val removeSettings = mutableListOf(*settings.toTypedArray())
        removeSettings.removeAll(newSettings)


        val updateParams = JSONObject().apply {
            val panel = JSONObject()
            val notificationSettingsAttribute = JSONObject().apply {

                // One index runs across both loops, so with three kept and two removed settings
                // the keys are "0" to "4", with "3" and "4" marked for destruction.
                var index = 0
                for(setting in newSettings){
                    this.put(index.toString(), setting.jsonify())
                    index++
                }

                for(setting in removeSettings){
                    //if traffic count and supported or not traffic count
                    if(setting.notificationType != "traffic_count" || TrafficCountManager.isEnabled){
                        this.put(index.toString(), setting.jsonify().apply {
                            put("_destroy", "1")
                        })
                        index++
                    }
                }
            }

            panel.put("notification_settings_attributes", notificationSettingsAttribute)

            this.put("panel", panel)
        }

        // The current site's billing-system panel takes precedence over the current control
        // system; `!!` throws if the needed object is null.
        val legacyId = if (SiteManager.currentSite != null) SiteManager.currentSite!!.billingSystem!!.panel.legacyId else ControlSystemsManager.currentSystem!!.panel.legacyId

        // The promise is cleared only after the job finishes; the returned list is built locally
        // and is not written to the stored settings.
        val jobResponse = NotificationSettingAPI.update(legacyId, updateParams).await()
        JobStatusManager.waitOnJob(jobResponse)
        promise.clear()
        return newSettings
    }


    internal suspend fun load(): List<NotificationSetting> {
        // The user is fetched first, before the settings request.
        UserManager.get()
        val legacyId = if (SiteManager.currentSite != null) SiteManager.currentSite!!.billingSystem!!.panel.legacyId else ControlSystemsManager.currentSystem!!.panel.legacyId

        try {
            return APIParser.responseArrayParser.parse(NotificationSettingAPI.get(legacyId).await(), NotificationSetting::class.java)
        } catch (e: Exception) {
            // Any failure from the request or parsing is rethrown as the error APIParser maps it
            // to.
            throw APIParser.errorFor(e)
        }
    }
}
