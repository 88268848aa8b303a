/*
 * Shows the doorbell tab of a section-based screen for the current control system. When the system
 * has exactly one doorbell, a display fragment replaces the section root; otherwise the list is
 * shown, with a setup panel as its empty view. The add button and the Add menu entry appear only
 * while the device count is below the system's doorbell total. After the add activity returns OK,
 * the tab reloads, registers the mobile device and opens the stream view for the new serial
 * number. A broadcast receiver, registered in onCreateView and unregistered in onDestroy, reloads
 * the tab when a doorbell count change is broadcast.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.HikDoorbellAddActivity
import com.ralrevio.virtualkeypad.HikDoorbellSettingsActivity
import com.ralrevio.virtualkeypad.HikDoorbellViewActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.fragments.HikDoorbellDisplayFragment
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.sections.HikDoorbellSection
import com.ralrevio.virtualkeypad.sections.Section
import java.io.File
import org.jetbrains.anko.below
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

open class HikvisionDoorbellTab : SectionTab() {

    /**
     * Read from ControlSystemsManager.currentSystem when the tab is constructed; subclasses may
     * override it.
     */
    open var system = ControlSystemsManager.currentSystem
    /**
     * Assigned inside onCreateView's layout block; onLoad sets it as the list's empty view, so
     * onCreateView must run before onLoad.
     */
    lateinit var setupView: ViewGroup
    var addButton: View? = null
    var doorbellReciever: DoorbellReciever? = null

    companion object {

        fun key() = "HikDoorbell"
        /**
         * Falls back to the application instance when context is null, and creates the file in
         * filesDir if it is absent. For serial "ABC" it returns the absolute path of
         * filesDir/captured_photo_ABC.
         */
        fun getFilePath(context: Context?, serialNumber: String): String{
            val c = context ?: VirtualKeypadApplication.instance
            val file = File(c.filesDir, "captured_photo_$serialNumber")
            if (!file.exists()) {
                file.createNewFile()
            }
            return file.absolutePath
        }

        fun available(system: ControlSystem? = ControlSystemsManager.currentSystem): Boolean {
            return HikvisionDoorbellManager.available(system)
        }
    }

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.doorbell)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_doorbell)
    override fun available(): Boolean = HikvisionDoorbellTab.available()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        Logger.log(Logger.Level.ANALYTICS, "Doorbell_SecureCom", "Visited")
        contentFrame.apply {
            relativeLayout {
                // Hidden at first; the list view shows it as its empty view once onLoad assigns
                // it.
                visibility = View.GONE
                setupView = this
                imageView {
                    id = R.id.background
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageResource = if (ViewHelper.usingDarkMode()) {
                        R.drawable.ic_doorbell_2021_white
                    } else {
                        R.drawable.ic_doorbell_2021
                    }
                    val padding = dip(15)
                    setPadding(padding, padding, padding, padding)
                }.layoutParams = RelativeLayout.LayoutParams(matchParent, dip(350))
                addButton = button {
                    gravity = Gravity.CENTER
                    textColor = Colors.get(R.color.white)
                    setText(R.string.set_up_doorbell)
                    setBackgroundResource(R.drawable.blue_button)
                    setOnClickListener {
                        startAddActivity()
                    }
                }.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    below(R.id.background)
                    margin = dip(10)
                }
            }
        }
        doorbellReciever = DoorbellReciever()
        // Each broadcast with this action reaches DoorbellReciever, which reloads the tab.
        val filter = IntentFilter("com.ralrevio.dmp.DOORBELL_COUNT_CHANGED")
        context?.registerReceiver(doorbellReciever, filter)
        return layout
    }

    open fun startAddActivity() {
        val intent = Intent(context, HikDoorbellAddActivity::class.java)
        // Passes 0 as the system id when no system is set.
        intent.putExtra("systemId", system?.id ?: 0)
        startActivityForResult(intent, ApplicationActivity.REQUEST_DOORBELL_PROGRAMMING)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for the doorbell programming request is handled here; every
        // other result goes to the base class.
        if (requestCode == ApplicationActivity.REQUEST_DOORBELL_PROGRAMMING && resultCode == Activity.RESULT_OK) {
            load()
            uiTryTo {
                // Errors from registration are swallowed, so a failure there still lets the stream
                // view open below.
                try { MobileDeviceManager.register(true) } catch (ex: Throwable) { }
            }
            // Without a serialNo extra, the method returns after the reload and registration, and
            // no stream view opens.
            val serialNo = data?.extras?.getString("serialNo") ?: return
            val intent = Intent(context, HikDoorbellViewActivity::class.java)
            intent.putExtra("serial_number", serialNo)
            intent.putExtra("SYSTEM_ID", system!!.id)
            startActivityForResult(intent, ApplicationActivity.REQUEST_VIEW_STREAM)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fresh HikDoorbellSection is created on each attach.
        section = HikDoorbellSection(activity, true)
    }

    override fun setRefreshing(refreshing: Boolean) {
        // While the empty view is visible, the base class handles refreshing. Otherwise the change
        // is posted to swipeLayout so that it is applied on the layout's next message loop pass.
        if (emptyView.visibility == View.VISIBLE) {
            super.setRefreshing(refreshing)
        } else {
            swipeLayout.post { swipeLayout.isRefreshing = refreshing }
        }
    }

    override fun onDestroy() {
        try {
            // Any exception is caught, including the one from the null assertion when no fragment
            // is tagged "doorbell", so super.onDestroy always runs.
            context?.unregisterReceiver(doorbellReciever)
            val multiDoorbellFragment = activity.supportFragmentManager.findFragmentByTag("doorbell")
            activity.supportFragmentManager.beginTransaction().remove(multiDoorbellFragment!!).commitAllowingStateLoss()
        } catch (e: Exception) {

        }

        super.onDestroy()
    }

    override fun setMenu() {
        controller.clear()
        // With 1 device and a doorbellTotal of 2, the button shows and Add is offered; with 2 of
        // 2, both are hidden. A null system gives a total of 0, so both stay hidden.
        addButton?.visibility = if (HikvisionDoorbellManager.devices.size < (system?.servicesManager?.doorbellTotal ?: 0)) View.VISIBLE else View.GONE
        if (HikvisionDoorbellManager.devices.size < (system?.servicesManager?.doorbellTotal ?: 0)) {
            controller.add(getString(R.string.add)) {
                startAddActivity()
            }
        }
        // Edit and Delete are offered only when a device exists. With several devices, they switch
        // the section into an edit or delete mode. With exactly one, they act on that device
        // directly.
        if (!HikvisionDoorbellManager.devices.isEmpty()) {
            controller.add(getString(R.string.edit)) {
                if (HikvisionDoorbellManager.devices.size > 1) {
                    setAction(Section.Action.EDIT)
                } else {
                    val doorbell = HikvisionDoorbellManager.devices.first()
                    val intent = Intent(context, HikDoorbellSettingsActivity::class.java).apply {
                        putExtra("doorbell", doorbell)
                        putExtra("systemId", system?.id)
                    }
                    startActivity(intent)
                }
            }
            controller.add(getString(R.string.delete)) {
                if (HikvisionDoorbellManager.devices.size > 1) {
                    setAction(Section.Action.DELETE)
                } else {
                    uiTryTo {
                        if (DialogHelper.confirm(activity, R.string.confirm_delete_device)) {
                            delete()
                        }
                    }
                }
            }
        }
    }

    override suspend fun onLoad() {
        super.onLoad()
        // The menu is rebuilt on every load, so the add button and entries follow the latest
        // device count.
        setMenu()
        controller.close()
        emptyView.visibility = View.GONE
        listView.emptyView = setupView
        // Reuses the fragment already tagged "doorbell" if there is one, so repeated loads do not
        // stack new fragments.
        val child = activity.supportFragmentManager.findFragmentByTag("doorbell")?: HikDoorbellDisplayFragment()
        // A single doorbell is shown directly in place of the list
        if (HikvisionDoorbellManager.devices.size == 1) {
            // The list frame is hidden while the single-doorbell fragment fills R.id.section_root.
            contentFrame.visibility = View.GONE
            val arguments = bundleOf(
                "doorbell" to HikvisionDoorbellManager.devices.first(),
                "SYSTEM_ID" to system!!.id
            )
            child.arguments = arguments
            activity.supportFragmentManager.beginTransaction().replace(R.id.section_root, child, "doorbell").commitAllowingStateLoss()
        } else {
            contentFrame.visibility = View.VISIBLE
            // With zero or several devices, the list frame is shown and any single-doorbell
            // fragment is removed.
            activity.supportFragmentManager.beginTransaction().remove(child).commitAllowingStateLoss()
        }

    }

    /**
     * Deletes the first device, which matches the single-device branch of the Delete entry in
     * setMenu that calls this method.
     */
    fun delete() {
        swipeLayout.isRefreshing = true
        uiTryTo({
            // Removes the device for the current system, then reloads the tab.
            HikvisionDoorbellManager.deleteDevice(HikvisionDoorbellManager.devices.first().id, system!!.id)
            load()
        }, {
            // The second block passed to uiTryTo clears the refresh spinner and calls onResume.
            swipeLayout.isRefreshing = false
            onResume()
        })
    }


    inner class DoorbellReciever : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getIntExtra("size", 0)
            // Every received broadcast triggers a full load; the size extra read on the line above
            // does not affect this.
            uiTryTo {
                load()
            }

        }
    }


}
