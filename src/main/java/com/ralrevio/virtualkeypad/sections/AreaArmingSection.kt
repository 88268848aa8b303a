/*
 * Shows the arming section of the menu as a list of areas read from the shared armed status, with
 * buttons to arm or disarm every area and a link to zone status. A row tap or a button press first
 * checks the user's area authority. Before disarming, it asks for a fingerprint when the current
 * system requires one, and then runs the adapter's suspend arm or disarm routine. Those routines
 * mark the affected areas as in progress and redraw the list so rows show a transitional state.
 * They then call the arming layer, and in the end they clear the flags and redraw again. A
 * broadcast receiver registered at construction and unregistered in onDestroy refreshes the list
 * when user authority changes.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ZoneStatusActivity
import com.ralrevio.virtualkeypad.helpers.ArmingHelper
import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import com.ralrevio.virtualkeypad.models.AreaArmedStatus
import com.ralrevio.virtualkeypad.views.CellID

class AreaArmingSection(activity: MenuActivity) :
    Section(activity) {

    /**
     * Does nothing: the adapter reads area data straight from ArmedStatusManager each time the
     * list is drawn.
     */
    override suspend fun collect() {}

    override val supportsChange: Boolean = false
    override val priority: Int = AREA_ARMING_KEY
    override val iconId: Int = R.string.dmpicon_arming_armed
    override val name: String = context.getString(R.string.arming)
    /**
     * Reading tabKey, bundle, collection or included throws UnsupportedOperationException, so
     * callers must not read them for this section.
     */
    override val tabKey: String
        get() = throw UnsupportedOperationException()

    override val bundle: String
        get() = throw UnsupportedOperationException()

   override var collection: MutableList<CellID> = ArrayList()
        get() = throw UnsupportedOperationException()

    override val included: List<CellID>
        get() = throw UnsupportedOperationException()

    /**
     * All three are assigned by renderGroup and stay null before it runs; callers reach them
     * through ?. so calls made before rendering do nothing.
     */
    internal var adapter : AreaListAdapter? = null
    internal var disarmView: Button? = null
    internal var armView: Button? = null

    /**
     * Holds no copy of the area data: every count, item and row binding reads ArmedStatusManager
     * again, so notifyDataSetChanged always shows the latest status.
     */
    inner class AreaListAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // Returns 0 when there is no armed status; a non-null status of another type would
            // make the cast throw.
            return (ArmedStatusManager.armedStatus as AreaArmedStatus?)?.limitedAreaStatusMap?.values?.size ?: 0
        }

        override fun getItem(position: Int): AreaArmedStatus.Area? {
            // Copies the map's values into a new list on every call and indexes it, so row order
            // follows the map's iteration order; with three areas, positions 0 to 2 return the
            // first to third values.
            return (ArmedStatusManager.armedStatus as AreaArmedStatus?)?.limitedAreaStatusMap?.values?.toList()?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val area = getItem(position)

            // Reuses a recycled row when the ListView offers one, so every style set below must
            // also be reset in the opposite branch.
            val layout = convertView ?: LayoutInflater.from(hostActivity)
                .inflate(R.layout.list_item_area, parent, false)
            val name = layout.findViewById<TextView>(R.id.name)
            val value = layout.findViewById<TextView>(R.id.status)
            val armIcon = layout.findViewById<TextView>(R.id.icon)
            val scenarioStatus = layout.findViewById<View>(R.id.bar_view)

            // Only an armed area with a burglary alarm gets the error background; the else branch
            // clears it because a recycled row may still carry that styling.
            if (area != null && area.burgAlarm && area.armedStatus == "armed") {
                layout.setBackgroundColor(Colors.get(R.color.error))
                name.setTextColor(Colors.get(R.color.white_text))

            } else {
                layout.background = null
                name.setTextColor(Colors.get(R.color.high_contrast_text))


            }

            name.text = area?.name

            // The listener captures this binding's area, and rebinding the row replaces it.
            layout.setOnClickListener {
                uiTryTo {
                    // Any status other than "armed", including a null area, is handled as an arm
                    // request.
                    if (area?.armedStatus != "armed") {
                        // A null authority list counts as permission; otherwise the area's number
                        // must be in it.
                        val available = UserAuthorityManager.armableAreas?.contains(area?.number) ?: true

                        if (!available) {
                            DialogHelper.alert(
                                hostActivity,
                                R.string.not_authorized_arm_area
                            )
                        } else {
                            // arm is a suspend function, so it runs inside the uiTryTo block.
                            adapter?.arm(area)
                        }
                    } else {
                        val available = UserAuthorityManager.disarmableAreas?.contains(area.number) ?: true

                        if (!available) {
                            DialogHelper.alert(
                                hostActivity,
                                R.string.not_authorized_disarm_area
                            )
                        } else {
                            // When the system requires a fingerprint for disarming, disarm runs
                            // only if the dialog returns true; a refusal does nothing and shows no
                            // message.
                            if (ControlSystemsManager.getDisarmFingerprint()) {
                                if (BiometricHelper.fingerPrintDialog(
                                        hostActivity as FragmentActivity,
                                        hostActivity.supportFragmentManager
                                    )
                                ) {
                                    Logger.log(
                                        Logger.Level.ANALYTICS,
                                        "Arming",
                                        "Disarm Requires Biometrics"
                                    )
                                    adapter?.disarm(area)
                                }
                            } else {
                                adapter?.disarm(area)
                            }
                        }
                    }
                }
            }


            // New params are built on each binding, so rules added on a previous binding of a
            // recycled row do not carry over.
            val iconRelative = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            iconRelative.addRule(RelativeLayout.CENTER_VERTICAL)
            // An armed area in progress is being disarmed, so its icon slides back to the start;
            // when idle, the icon sits at the end and the label aligns to the start.
            if (area?.armedStatus == "armed") {
                if (area.inProgress) {
                    slideOff(armIcon, value)
                }else{
                    armIcon.setTextColor(Colors.get(R.color.accent_text))
                    value.gravity = Gravity.START
                    iconRelative.addRule(RelativeLayout.ALIGN_PARENT_END)
                    armIcon.layoutParams = iconRelative
                }

            } else if (area?.armedStatus == "disarmed") {
                // A disarmed area in progress is being armed, so its icon slides toward the end;
                // when idle, the icon sits at the start and the label is centred.
                if (area.inProgress) {
                    slideOn(armIcon, value)
                }else{
                    armIcon.setTextColor(Colors.get(R.color.gray))
                    value.gravity = Gravity.CENTER
                    iconRelative.addRule(RelativeLayout.ALIGN_PARENT_START)
                    armIcon.layoutParams = iconRelative
                }
            }

            // While in progress, a row takes on the look of its target state: a disarmed area that
            // is arming shows "arming…" in white on the accent oval, the same colours as an idle
            // armed area.
            when (area?.armedStatus) {
                "disarmed" -> {
                    if (area?.inProgress == true) {
                        value.text = context.getString(R.string.arming_ellip)
                        value.setTextColor(context.resources.getColor(R.color.white))
                        scenarioStatus.background = ContextCompat.getDrawable(context, R.drawable.accent_oval);
                    } else {
                        value.text = context.getString(R.string.disarmed)
                        value.setTextColor(context.resources.getColor(R.color.high_contrast_text))
                        scenarioStatus.background = ContextCompat.getDrawable(context, R.drawable.section_oval);
                    }
                }

                "armed" -> {
                    if (area?.inProgress == true) {
                        value.text = context.getString(R.string.disarming_ellip)
                        value.setTextColor(context.resources.getColor(R.color.high_contrast_text))
                        scenarioStatus.background = ContextCompat.getDrawable(context, R.drawable.section_oval);
                    } else {
                        value.text = context.getString(R.string.armed)
                        value.setTextColor(context.resources.getColor(R.color.white))
                        scenarioStatus.background = ContextCompat.getDrawable(context, R.drawable.accent_oval);
                    }
                }
            }

            // A disabled row overrides the label colour chosen above with light gray.
            if (!layout.isEnabled) {
                value.setTextColor(Color.LTGRAY)
            }

            return layout
        }

        /**
         * Also sets the two buttons. Disarm-all is disabled when every area is disarmed, and
         * arm-all is disabled when every area is armed. With no status, both stay enabled because
         * neither comparison with true holds.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()

            if (ArmedStatusManager.armedStatus?.allDisarmed() == true) {
                disarmView?.isEnabled = false
                disarmView?.setTextColor(Colors.get(R.color.high_contrast_text))
            } else {
                disarmView?.isEnabled = true
                disarmView?.setTextColor(Colors.get(R.color.white))
            }


            if (ArmedStatusManager.armedStatus?.allArmed() == true) {
                armView?.isEnabled = false
                armView?.setTextColor(Colors.get(R.color.high_contrast_text))
            } else {
                armView?.isEnabled = true
                armView?.setTextColor(Colors.get(R.color.white))
            }

        }

        /**
         * Arms the areas listed by armable. For example, armLevels "1,3" marks areas 1 and 3 as in
         * progress unless they are already armed, redraws, and waits for ArmingHelper.arm. It then
         * clears those flags and redraws, whether the call succeeded or failed.
         */
        internal suspend fun arm(armable: ArmedStatusManager.Armable?) {
            if (armable == null) return

            // Requires the shared status to be an AreaArmedStatus, or the cast throws.
            val armedStatus = ArmedStatusManager.armedStatus as AreaArmedStatus

            // armLevels must be comma-separated integers; the parsing happens before the try, so a
            // failure here skips the finally block and reaches the caller.
            val arming = armable.armLevels().split(",")

            for (number in arming) {
                val area = armedStatus.limitedAreaStatusMap[number.toInt()]
                if (area?.armedStatus != "armed") {
                    area?.inProgress = true
                }
            }


            try {

                // Redraws before the arming call, so the rows show their in-progress state while
                // it runs.
                adapter?.notifyDataSetChanged()

                ArmingHelper.arm(hostActivity, armable, ArmedStatusManager.Mode.REFUSE, false)

            } catch (e: Exception) {
                // The error is shown to the user and is not rethrown, so the finally block always
                // runs next.
                DialogHelper.alert(hostActivity, e.message)
            } finally {
                // Clears only the flags for the listed numbers, leaving other areas' in-progress
                // state alone.
                for (number in arming) {
                    val area = armedStatus.limitedAreaStatusMap[number.toInt()]
                    if(area?.inProgress == true) {
                        area.inProgress = false
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }

        /**
         * Mirrors arm for disarmLevels and uiDisarm: it skips areas already disarmed, catches any
         * Throwable and shows its message, and always clears the flags.
         */
        internal suspend fun disarm(armable: ArmedStatusManager.Armable?) {
            if (armable == null) {
                return
            }

            val armedStatus = ArmedStatusManager.armedStatus as AreaArmedStatus

            val arming = armable.disarmLevels().split(",")

            for (number in arming) {
                val area = armedStatus.limitedAreaStatusMap[number.toInt()]
                if (area?.armedStatus != "disarmed") {
                    area?.inProgress = true
                }
            }

            try {
                adapter?.notifyDataSetChanged()

                // Passes the current panel's arming system, or an empty string when there is no
                // current system or panel.
                ArmedStatusManager.uiDisarm(
                    armable,
                    ControlSystemsManager.getCurrentSystem()?.panel?.armingSystem ?: ""
                )
            } catch (e: Throwable) {
                DialogHelper.alert(hostActivity, e.message)
            } finally {
                for (number in arming) {
                    val area = armedStatus.limitedAreaStatusMap[number.toInt()]
                    if(area?.inProgress == true) {
                        area.inProgress = false
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }

        /**
         * Animates a disarming row's icon from its current spot to the start of the row,
         * recoloured to the control background colour.
         */
        internal fun slideOff(viewToMove: TextView, background : TextView) {
            viewToMove.setTextColor(Colors.get(R.color.control_background))
            // The from delta is the icon's current x and the to delta is 0, with y unchanged, so
            // the icon moves horizontally only.
            val animationSlideNow = TranslateAnimation(Animation.ABSOLUTE, viewToMove.x, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, viewToMove.y, Animation.ABSOLUTE, viewToMove.y)
            animationSlideNow.setAnimationListener(object : Animation.AnimationListener {
                // Drops the end alignment so the view is laid out at the parent's start, and the
                // translation then draws it from where it was.
                override fun onAnimationStart(animation: Animation) {
                    val parentRelative = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    parentRelative.addRule(RelativeLayout.CENTER_VERTICAL)
                    viewToMove.layoutParams = parentRelative
                }

                // fillAfter keeps the final transform until clearAnimation, so the layout is
                // pinned to the start at the same moment and the icon does not jump.
                override fun onAnimationEnd(animation: Animation) {
                    viewToMove.clearAnimation()
                    background.gravity = Gravity.CENTER
                    val parentRelative = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    parentRelative.addRule(RelativeLayout.CENTER_VERTICAL)
                    parentRelative.addRule(RelativeLayout.ALIGN_PARENT_START)
                    viewToMove.layoutParams = parentRelative


                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            animationSlideNow.fillAfter = true
            animationSlideNow.duration = 300
            viewToMove.startAnimation(animationSlideNow)

        }

        /**
         * Animates an arming row's icon toward the end, recoloured with the accent text colour.
         */
        internal fun slideOn(viewToMove: TextView, background : TextView) {
            viewToMove.setTextColor(Colors.get(R.color.accent_text))
            // The target delta is the label width minus half the icon width; with a 200-pixel
            // label and a 40-pixel icon, the icon moves to x = 180.
            val animationSlideNow = TranslateAnimation(Animation.ABSOLUTE, viewToMove.x, Animation.ABSOLUTE, (background.width - (viewToMove.width / 2)).toFloat(), Animation.ABSOLUTE, viewToMove.y, Animation.ABSOLUTE, viewToMove.y)
            animationSlideNow.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    val parentRelative = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    parentRelative.addRule(RelativeLayout.CENTER_VERTICAL)
                    viewToMove.layoutParams = parentRelative
                }

                override fun onAnimationEnd(animation: Animation) {
                    viewToMove.clearAnimation()
                    val parentRelative = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Once the icon sits at the end, the label aligns to the start, matching the
                    // idle armed layout.
                    background.gravity = Gravity.START
                    parentRelative.addRule(RelativeLayout.CENTER_VERTICAL)
                    parentRelative.addRule(RelativeLayout.ALIGN_PARENT_END)
                    viewToMove.layoutParams = parentRelative

                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            animationSlideNow.fillAfter = true
            animationSlideNow.duration = 300
            viewToMove.startAnimation(animationSlideNow)
        }
    }

    /**
     * Each call inflates a new layout and replaces the adapter and both button references, so only
     * the most recently rendered view is kept up to date.
     */
    override fun renderGroup(context: Context?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_area_arming_section, parent, false)
        val listView = view.findViewById<ListView>(R.id.area_list)

        adapter = AreaListAdapter()
        disarmView = view.findViewById(R.id.disarm_all)
        armView = view.findViewById(R.id.arm_all)

        listView.adapter = adapter

        val icon = view.findViewById<TextView>(R.id.icon)
        icon.setText(iconId)

        val zones = view.findViewById<View>(R.id.zones)

        zones.setOnClickListener {
            val intent = Intent(context, ZoneStatusActivity::class.java)
            context?.startActivity(intent)
        }

        // Single-area systems have no zone link.
        if (ControlSystemsManager.getCurrentSystem()?.capabilities?.singleAreaSystem == true) {
            zones.visibility = View.GONE
        }

        disarmView?.setOnClickListener {
            uiTryTo {
                // Disarm-all is allowed when there is no authority list or the list contains at
                // least one area.
                val available = UserAuthorityManager.disarmableAreas?.isNotEmpty() ?: true
                if (!available) {
                    DialogHelper.alert(context, R.string.not_authorized_disarm)
                } else {
                    if (ControlSystemsManager.getDisarmFingerprint()) {
                        if (BiometricHelper.fingerPrintDialog(
                                hostActivity as FragmentActivity,
                                hostActivity.supportFragmentManager
                            )
                        ) {
                            Logger.log(
                                Logger.Level.ANALYTICS,
                                "Arming",
                                "Disarm Requires Biometrics"
                            )
                            // Level.ALL is passed as the armable, so its disarmLevels decide which
                            // areas are flagged.
                            adapter?.disarm(ArmedStatusManager.Level.ALL)
                        }
                    } else {
                        adapter?.disarm(ArmedStatusManager.Level.ALL)
                    }
                }
            }
        }

        armView?.setOnClickListener {
            uiTryTo {
                val available = UserAuthorityManager.armableAreas?.isNotEmpty() ?: true
                if (!available) {
                    DialogHelper.alert(context, R.string.not_authorized_arm)
                } else {
                    // Arm-all checks authority but never asks for a fingerprint.
                    adapter?.arm(ArmedStatusManager.Level.ALL)
                }
            }
        }

        // Sets the initial enabled state of both buttons before the view is shown.
        adapter?.notifyDataSetChanged()

        return view
    }

    /**
     * Pairs with the registration in init.
     */
    override fun onDestroy() {
        context.unregisterReceiver(contextBroadCastReceiver)
        super.onDestroy()
    }

    /**
     * Declared above init, and Kotlin runs property initializers and init blocks in textual order,
     * so the receiver already exists when init registers it.
     */
    val contextBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == MenuActivity.AUTHORITY_CHANGED_ACTION) {
                notifyDataSetChanged()
            }
        }
    }


    /**
     * Lets the section be refreshed from outside, and from the receiver, by delegating to the
     * adapter, which also updates the buttons.
     */
    override fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Registers at construction for authority-change broadcasts, so arm and disarm permissions
     * shown in the list stay current.
     */
    init {
        val filter = IntentFilter()

        filter.addAction(MenuActivity.AUTHORITY_CHANGED_ACTION)

        context.registerReceiver(contextBroadCastReceiver, filter)
    }
}
