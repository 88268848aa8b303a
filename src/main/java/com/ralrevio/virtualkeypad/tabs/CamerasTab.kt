/*
 * Shows one camera section for a control system, which defaults to the current one, with a menu
 * for editing and for linking third-party camera services. Each Connect entry opens the linking
 * screen for one provider, and an OK result reloads the tab. Refresh pulls channel lists from the
 * system's own video service and from every enabled third-party manufacturer.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.IntegrateThirdPartyActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.sections.CameraSection
import com.ralrevio.virtualkeypad.sections.Section

open class CamerasTab : SectionTab() {

    /**
     * Open so a subclass can aim the tab at another system. It is read when the section is built
     * in onAttach, so it must be set before then.
     */
    open var system: ControlSystem? = ControlSystemsManager.currentSystem
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.cameras)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_video)
    override fun available(): Boolean = CamerasTab.available(system)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The section is created on attach, for the system this tab was made for.
        section = CameraSection(system, activity, true)
    }

    override fun setMenu() {
        controller.clear()
        controller.add(getString(R.string.edit)) { setAction(Section.Action.EDIT) }
        // One entry per linkable third-party service the system has enabled.
        SharedVideoManager.getAvailableCameraManufacturers(system)
            .mapNotNull { manu -> SharedVideoManager.Provider.values().firstOrNull { it.name == manu.name } }
            .forEach { provider ->
                controller.add("${getString(R.string.connect)} ${provider.key}") {
                    val intent = Intent(context, IntegrateThirdPartyActivity::class.java)
                    // The system goes as a whole Serializable extra, and null is passed through as
                    // null.
                    intent.putExtra("control_system", system as Serializable?)
                    intent.putExtra("provider", provider)
                    // The result reaches onActivityResult under this request code, which is the
                    // one supportsActivityRequest accepts.
                    startActivityForResult(intent, ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE)
                }
            }
    }

    override fun supportsActivityRequest(requestCode: Int): Boolean =
        requestCode == ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Newly linked devices bring new channels.
        if (requestCode == ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE && resultCode == Activity.RESULT_OK) load()
    }

    override suspend fun refresh() {
        // A null system passes a null id.
        if (VideoManager.available(system)) VideoManager.refreshChannels(system?.id)
        val manufacturers = SharedVideoManager.getAvailableCameraManufacturers(system)
        // Third-party channels are requested only when at least one manufacturer is enabled, so
        // the empty case makes no call.
        if (manufacturers.isNotEmpty()) SharedVideoManager.refreshVideoChannels(system?.id, manufacturers)
    }

    companion object {
        fun key(): String = "Cameras"

        /**
         * A system qualifies through either its own video service or any third-party manufacturer.
         */
        fun available(system: ControlSystem? = ControlSystemsManager.currentSystem): Boolean =
            VideoManager.available(system) || SharedVideoManager.getAvailableCameraManufacturers(system).isNotEmpty()
    }
}
