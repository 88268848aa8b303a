/*
 * Builds the site overview tab. configureGroups always lists a history section, then adds camera,
 * door and doorbell sections when their matching tabs report being available. refresh reloads the
 * data for those sections in parallel branches; the camera and door branches run only when their
 * groupMap entry has included items. The cover path and grid key follow the current site's id.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Intent
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteSelectReorderActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.sections.CameraSection
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.siteSections.SiteDoorsSection
import com.ralrevio.virtualkeypad.sections.siteSections.SiteHikDoorbellSection
import com.ralrevio.virtualkeypad.sections.siteSections.SiteHistorySection
import com.ralrevio.virtualkeypad.tabs.AbstractOverviewTab

class SiteLandingTab() : AbstractOverviewTab() {
    override val selectIntent: Intent
        get() = Intent(activity, SiteSelectReorderActivity::class.java)

    override val loggingKey: String
        get() = "SiteOverview"

    override val bundle: String
        get() = "SiteOverViewBundle"


    /**
     * Runs three branches concurrently via awaitAll. The camera and door branches do nothing when
     * their group is missing or has no included items; the site event refresh runs every time.
     */
    override suspend fun refresh(){
        awaitAll(
            {
                if (groupMap[Section.CAMERA_KEY]?.included?.isNotEmpty() == true){
                    // Drop cached video requests so the channels are fetched fresh
                    VideoManager.devicePromises.clear()
                    VideoManager.channelPromises.clear()
                    CameraFirmwareManager.jpegPromises.clear()
                    VideoManager.getChannels(SiteManager.currentSite?.billingSystem?.id)
                    // Channels are fetched first for the current site's billing system. The
                    // shared-channel refresh runs only when at least one camera manufacturer comes
                    // back, so an empty result skips it.
                    val sourceTypes = SharedVideoManager.getAvailableCameraManufacturers(SiteManager.currentSite?.billingSystem )
                    if(sourceTypes.isNotEmpty()){
                        SharedVideoManager.refreshVideoChannels(SiteManager.currentSite?.billingSystem?.id, sourceTypes)
                    }
                }
            },
            {
                if (groupMap[Section.DOOR_KEY]?.included?.isNotEmpty() == true) {
                    // Z-Wave devices and doors refresh side by side, and this branch finishes only
                    // after both calls complete.
                    awaitAll(
                        { ZWaveDeviceManager.refresh() },
                        { DoorManager.refresh() }
                    )
                }
            },
            { EventManager.refreshSite() }
        )
    }

    /**
     * List order sets display order: history first, then cameras, doors and the doorbell, each
     * added only if its tab reports available.
     */
    override fun configureGroups(): List<Section> {
        val list = mutableListOf<Section>()
        list.add(SiteHistorySection(activity))
        if (SiteCamerasTab.available()) {
            list.add(CameraSection(SiteManager.currentSite?.billingSystem, activity, false))
        }
        if (SiteDoorsTab.available()) {
            list.add(SiteDoorsSection(activity, false))
        }
        if (SiteHikvisionDoorbellTab.available()) {
            list.add(SiteHikDoorbellSection(activity, false))
        }

        return list
    }

    override fun name():String{
        return VirtualKeypadApplication.instance.getString(R.string.overview)
    }

    override fun icon():String{
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_arming_armed)
    }

    override val coverPath: String
        get() = "site_cover_photo_${SiteManager.currentSite?.id}"

    override fun available() : Boolean {
        return true
    }

    companion object{
        fun key(): String {
            return "Overview"
        }
    }

    override val gridKey: Int
        get() = SiteManager.currentSite?.id ?: 0
}
