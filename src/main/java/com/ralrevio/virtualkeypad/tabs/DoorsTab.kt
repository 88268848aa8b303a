/*
 * Builds the Doors tab: a section-based tab with a lockdown button above its swipe list, plus a
 * menu of Z-Wave device actions. The tab's DoorSection is created when the fragment attaches, the
 * button is built in onCreateView, and onLoad shows or hides the button. Pressing the button runs
 * DoorManager.lockdown with a spinner and a busy flag, then reloads the door and Z-Wave data
 * through refresh and load.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.addBefore
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.sections.DoorSection
import com.ralrevio.virtualkeypad.sections.Section

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

open class DoorsTab : SectionTab() {
    lateinit var lockdownButton: TextView
    /**
     * Busy flag so that repeated taps start only one lockdown at a time; it is cleared on both
     * paths of lockdown.
     */
    internal var midLockdown: Boolean = false
    override val doRefresh = true

    override fun name() : String {
        return VirtualKeypadApplication.instance.getString(R.string.doors)
    }

    override fun icon() : String {
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_door)
    }

    override fun available(): Boolean {
        // The tab is offered only while connected, and then only if the current system allows lock
        // control or door editing; a missing system or services manager counts as false.
        if (ControlSystemsManager.connected) {
            return (ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled ?: false) ||
                    (ControlSystemsManager.currentSystem?.servicesManager?.doorEditEnabled ?: false)
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Android calls onAttach before onCreate and onCreateView, so the section exists before
        // the base class builds its views.
        section = DoorSection(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log(Logger.Level.ANALYTICS,"Doors", "Visited")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        layout.apply {
            // The button starts hidden; onLoad shows it when showLockdown is true. It must be
            // assigned here, before onLoad reads this lateinit field.
            lockdownButton = textView {
                textSize = 20f
                isAllCaps = true
                visibility = View.GONE

                backgroundResource = R.drawable.white_button
                textColor = Colors.get(R.color.black_text)
                verticalPadding = dip(5)
                elevation = 5f

                layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                    margin = dip(10)
                }

                gravity = Gravity.CENTER
                setOnClickListener { lockdown() }
                setText(R.string.lockdown)
            }

            // Place the lockdown button ahead of the swipe layout's container
            addBefore(lockdownButton, swipeLayout.parent as View)
        }

        return layout
    }

    override fun setMenu() {
        // Add, rename and remove are offered only when the system allows both Z-Wave node editing
        // and lock control; the reorder entry is added in every case.
        if (ControlSystemsManager.currentSystem?.servicesManager?.zwaveNodeEditEnabled ?: false) {
            with(controller) {
                if (ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled ?: false) {
                    add(getString(R.string.add)) {
                        ZWaveDeviceManager.addDeviceActivity(getActivity())
                    }

                    add(getString(R.string.rename)) {
                        setAction(Section.Action.EDIT)
                    }

                    add(getString(R.string.remove)) {
                        ZWaveDeviceManager.removeDevice(getActivity())
                    }
                }
            }
        }

        addReorder()
    }

    open fun lockdown() {
        if (midLockdown) return
        midLockdown = true
        // The spinner and the disabled button mark the busy state for the user.
        swipeLayout.spin()
        lockdownButton.isEnabled = false
        uiTryTo({
            DoorManager.lockdown()
            midLockdown = false
            refresh()
            load()
        }, {
            midLockdown = false
            lockdownButton.isEnabled = true
            swipeLayout.unspin()
        })
    }

    /**
     * True only when the user's lockdown authority is exactly true (null counts as false) and at
     * least one barrier operator, lock or public door exists. For example, with no locks or
     * operators and only non-public doors, the button stays hidden.
     */
    open val showLockdown: Boolean
        get() = UserAuthorityManager.lockdown == true &&
                (BarrierOperatorManager.barrierOperators.isNotEmpty() ||
                        LockManager.locks.isNotEmpty() ||
                        DoorManager.doors.any { it.isPublic })

    override suspend fun onLoad() {
        lockdownButton.visibility = if (showLockdown) View.VISIBLE else View.GONE
        super.onLoad()
    }

    override suspend fun refresh() {
        // The Z-Wave and door refreshes are both awaited before the door promise is cleared.
        awaitAll({ZWaveDeviceManager.refresh()},{DoorManager.refresh()})
        DoorManager.promise.clear()
    }

    companion object {
        fun key(): String {
            return "Doors"
        }

        /**
         * Unlike the instance check, this does not test the connection. It returns true if lock
         * control is enabled or DoorManager reports itself available; the elvis binds tighter than
         * ||, so a missing lock-control value counts as false.
         */
        fun available(): Boolean {
            return ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled
                    ?: false || DoorManager.available()
        }
    }

}
