/*
 * Shows a Ring doorbell linked to this system, or a setup page when none is linked. The layout
 * holds two alternate views: setup (graphic and button) and the doorbell (snapshot header,
 * live-view link, and an event list with pull to refresh). load() checks the Ring link, stores the
 * first Ring device for the system in SharedVideoManager.doorbell and shows one view. setMenu
 * rebuilds the menu from that same shared state. When the Ring sign-in screen returns, load runs
 * again, and a linked account with no doorbell goes straight on to setup.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ThirdPartyVideoAuthActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.controllers.TextButtonOptionButtonController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyDeviceEvent
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.verticalLayout

open class RingDoorbellTab : Tab() {
    /**
     * A null system, or a null id, makes load show the setup view.
     */
    var system: ControlSystem? = ControlSystemsManager.currentSystem
    /**
     * Set by load, and read by setMenu for the Unlink entry, so setMenu must run after the check.
     */
    var accountLinked = false
    lateinit var setupView: View
    lateinit var setupButton: View
    lateinit var doorbellView: SwipeRefreshLayout
    lateinit var snapshotView: ImageView
    lateinit var controller: OptionButtonController<*>
    /**
     * Made with the tab, so the list can bind to it before any events arrive.
     */
    val eventsAdapter = ThirdPartyEventsAdapter()

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.ring)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_doorbell)
    override fun available(): Boolean = Companion.available(system)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context no view is built.
        val context = context ?: return null
        val layout = context.verticalLayout {
            backgroundResource = R.color.background
            include<View>(R.layout.partial_tab_header)
            setupView = verticalLayout {
                // Both views start hidden, and load makes exactly one visible.
                visibility = View.GONE
                imageView { imageResource = R.drawable.doorbell_graphic }
                setupButton = button {
                    setText(R.string.setup_doorbell)
                    setOnClickListener(SetupClickListener(this@RingDoorbellTab))
                }
            }
            doorbellView = swipeRefreshLayout {
                visibility = View.GONE
                setOnRefreshListener(RingDoorbellRefreshListener(this@RingDoorbellTab))
                listView {
                    // The snapshot and labels sit in a list header, so they scroll together with
                    // the events.
                    val header = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                    snapshotView = ImageView(context).apply { adjustViewBounds = true }
                    header.addView(snapshotView)
                    header.addView(TextView(context).apply {
                        setText(R.string.live_view)
                        padding = dip(10)
                        setOnClickListener(DoorbellViewClickListener(this@RingDoorbellTab))
                    })
                    header.addView(TextView(context).apply { setText(R.string.doorbell_activity); padding = dip(5) })
                    addHeaderView(header)
                    adapter = eventsAdapter
                }
            }
            // Makes the doorbell view fill the page below the header.
            doorbellView.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
        }
        setDefaultViews(layout, false)
        // Created before load runs, because load and showSetupView both call setMenu.
        controller = TextButtonOptionButtonController(activity.menu)
        uiTryTo { load() }
        return layout
    }

    /** Checks the Ring link and shows the linked doorbell, or the setup view when there is none. */
    suspend fun load() {
        accountLinked = SharedVideoManager.isIntegrated(SharedVideoManager.Provider.RING)
        // Returning here skips the next assignment, so with no system the shared doorbell keeps
        // its previous value.
        val systemId = system?.id ?: return showSetupView()
        SharedVideoManager.doorbell = if (accountLinked)
            // Only the first Ring device is used, and an unlinked account resets the shared
            // doorbell to null.
            SharedVideoManager.getVideoDevices(systemId, ThirdPartyVideoDevice.Manufacturer.RING).firstOrNull() else null
        val doorbell = SharedVideoManager.doorbell ?: return showSetupView()
        setupView.visibility = View.GONE
        doorbellView.visibility = View.VISIBLE
        setMenu()
        // Only the first channel gives a snapshot. A failed fetch shows the placeholder, and with
        // no channels the image is left unchanged.
        doorbell.channels.firstOrNull()?.let {
            try {
                snapshotView.setImageDrawable(BitmapDrawable(resources, SharedVideoManager.getSnapshot(it)))
            } catch (e: Exception) {
                snapshotView.setImageResource(R.drawable.unable_to_load_image)
            }
        }
        refreshEvents()
    }

    fun setMenu() {
        controller.clear()
        // Setup is offered only while a doorbell exists, since otherwise the setup view is already
        // showing. Unlink is offered only while the account is linked.
        if (SharedVideoManager.doorbell != null) controller.add(getString(R.string.setup_doorbell), ShowSetupAction(this))
        if (accountLinked) controller.add(getString(R.string.unlink_and_delete), UnlinkAccountAction(this))
    }

    fun showSetupView() {
        doorbellView.visibility = View.GONE
        setupView.visibility = View.VISIBLE
        setMenu()
    }

    fun showRingAuthView() {
        // The result returns under the request code that supportsActivityRequest accepts.
        startActivityForResult(Intent(context, ThirdPartyVideoAuthActivity::class.java), ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE)
    }

    /** Lets the user pick one of the account's doorbells and adds it to this system. */
    suspend fun showAvailableVideoDeviceForAssociation(devices: List<ThirdPartyVideoDevice>) {
        // An empty list ends with an alert and no dialog.
        if (devices.isEmpty()) {
            DialogHelper.alert(activity, R.string.ring_no_available_device)
            return
        }
        // A dismissed dialog gives null and nothing is added.
        val index = DialogHelper.selectDialog(activity, R.string.select_device, devices.map { it.name }.toTypedArray()) ?: return
        // Throws if system is null. The index picks from the same list whose names the dialog
        // showed.
        SharedVideoManager.addVideoDevices(system!!.id, listOf(devices[index]))
        // Reloading picks up the newly added doorbell and switches to the doorbell view.
        load()
    }

    suspend fun refreshEvents() {
        // The shared doorbell is passed as is, even when it is null.
        eventsAdapter.events = SharedVideoManager.getEvents(SharedVideoManager.doorbell)
        eventsAdapter.notifyDataSetChanged()
        // Stops the pull spinner whatever started the refresh.
        doorbellView.isRefreshing = false
    }

    override fun supportsActivityRequest(requestCode: Int): Boolean =
        requestCode == ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The sign-in page closes itself; the link is checked again either way.
        if (requestCode == ApplicationActivity.REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE) uiTryTo {
            load()
            // After the reload, a linked account with no doorbell continues straight into setup
            // through the setup button's own click listener.
            if (accountLinked && SharedVideoManager.doorbell == null) setupButton.performClick()
        }
    }

    /**
     * Inner, so each row's click listener can reach the tab through the tab property.
     */
    inner class ThirdPartyEventsAdapter : BaseAdapter() {
        val tab: RingDoorbellTab get() = this@RingDoorbellTab
        var events: List<ThirdPartyDeviceEvent> = listOf()

        override fun getCount(): Int = events.size
        override fun getItem(position: Int): ThirdPartyDeviceEvent = events[position]
        /**
         * Uses the event's own id as the row id.
         */
        override fun getItemId(position: Int): Long = events[position].eventId

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val event = events[position]
            // Reuses the recycled row only when it is a TextView; otherwise it makes a new row
            // padded by 10dp.
            val view = convertView as? TextView ?: TextView(parent.context).apply { padding = dip(10) }
            // The row shows the event type, two spaces, then the creation time in the yyyy-MM-dd
            // HH:mm pattern, or nothing after the spaces when createdAt is null.
            view.text = "${event.eventType}  ${event.createdAt?.toString("yyyy-MM-dd HH:mm") ?: ""}"
            // A fresh listener is set on each bind, so a recycled row opens its current event.
            view.setOnClickListener(ThirdPartyEventClickListener(this, event))
            return view
        }
    }

    companion object {
        fun key(): String = "RingDoorbell"

        /**
         * A null system or services manager counts as not available.
         */
        fun available(system: ControlSystem? = ControlSystemsManager.currentSystem): Boolean =
            system?.servicesManager?.ringDoorbellEnabled == true
    }
}
