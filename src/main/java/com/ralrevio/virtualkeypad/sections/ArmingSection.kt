/*
 * Shows the menu's arming card: a grid of arming options while every area is disarmed, and
 * otherwise a status view that disarms when tapped. renderGroup inflates the layout and keeps its
 * views in fields, and ArmingAdapter reads ArmedStatusManager.armedStatus to fill them. Arm and
 * disarm run as suspend calls inside uiTryTo and refresh the adapter in finally, whether they
 * succeed or fail. A receiver registered at construction refreshes the card when authority
 * changes, and onDestroy unregisters it, so each instance needs exactly one onDestroy.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ZoneStatusActivity
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.ArmingHelper
import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ArmingOption
import com.ralrevio.virtualkeypad.views.CellID

import org.jetbrains.anko.setTextResource

class ArmingSection(activity: MenuActivity) : Section(activity) {
    /**
     * This section is not built from cells. Reading tabKey, bundle, included or collection throws
     * UnsupportedOperationException, and the collection setter only stores a value that its getter
     * never returns.
     */
    override val tabKey: String
        get() = throw UnsupportedOperationException()
    override val bundle: String
        get() = throw UnsupportedOperationException()
    override val included: List<CellID>
        get() = throw UnsupportedOperationException()
    override var collection: MutableList<CellID> = ArrayList()
        get() = throw UnsupportedOperationException()
        set(value) {
            field = value
        }
    override val name: String = context.getString(R.string.arming)
    override val supportsChange: Boolean = false
    override val iconId: Int = R.string.dmpicon_arming_armed
    override val priority: Int = ARMING_KEY
    /**
     * These stay null until renderGroup runs, so every use goes through a safe call and is skipped
     * before the layout exists.
     */
    internal var armingView: GridView? = null
    internal var armedText: TextView? = null
    internal var armedIcon: TextView? = null
    internal var armedShield: TextView? = null
    internal var armingAdapter: BaseAdapter? = null
    internal var armedView: View? = null

    /**
     * Refreshes status text, icons and grid when MenuActivity broadcasts an authority change, so
     * the shown options follow the new authority.
     */
    val contextBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MenuActivity.AUTHORITY_CHANGED_ACTION) {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Registration happens once per instance and is balanced only by the unregisterReceiver call
     * in onDestroy.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(MenuActivity.AUTHORITY_CHANGED_ACTION)
        context.registerReceiver(contextBroadCastReceiver, filter)
    }

    /**
     * Nothing is loaded here, because all displayed state is read straight from ArmedStatusManager
     * when the adapter refreshes.
     */
    override suspend fun collect() {}

    override fun renderGroup(context: Context?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_arming_section, parent, false)
        armedText = view.findViewById<View>(R.id.armed_text) as TextView
        armingView = ViewHelper.find(view, R.id.arming_view)
        armedIcon = ViewHelper.find(view, R.id.armed_icon)
        armedShield = ViewHelper.find(view, R.id.armed_shield)
        armedView = ViewHelper.find(view, R.id.armed_view)



        armingAdapter = ArmingAdapter()
        view.findViewById<TextView>(R.id.title).setText(R.string.arming)
        view.findViewById<TextView>(R.id.icon).setTextResource(iconId)
        // The grid shows armedView whenever the adapter count is 0. getCount returns 0 unless all
        // areas are disarmed, so an armed system shows the tappable status view instead of
        // options.
        armingView?.setEmptyView(armedView)
        // The column count is taken once, at render time, so all options sit in one row. With 3
        // options the grid has 3 columns, and with no status it has 0.
        armingView?.numColumns = ArmedStatusManager.armedStatus?.armingOptions?.size ?: 0

        armingView?.adapter = armingAdapter
        armingAdapter?.notifyDataSetChanged()

        view.findViewById<View>(R.id.zones).run {
            setOnClickListener {
                val intent = Intent(context, ZoneStatusActivity::class.java)
                context?.startActivity(intent)
            }
            // On a single-area system the zones button is hidden.
            if (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true) {
                visibility = View.GONE
            }
        }

        // Tapping the armed status disarms. If the current system requires a fingerprint to
        // disarm, disarmOption runs only when the biometric dialog returns true.
        armedView?.setOnClickListener {
            uiTryTo {
                if (ControlSystemsManager.getDisarmFingerprint()) {
                    if (BiometricHelper.fingerPrintDialog(
                            hostActivity,
                            hostActivity.supportFragmentManager
                        )
                    ) {
                        Logger.log(
                            Logger.Level.ANALYTICS,
                            "Arming",
                            "Disarm Requires Biometrics"
                        )
                        disarmOption()
                    }

                } else {
                    disarmOption()
                }
            }
        }

        return view
    }

    override fun notifyDataSetChanged() {
        armingAdapter?.notifyDataSetChanged()
    }

    /**
     * Disarms the current panel and shows any APIError as an alert, while other exceptions reach
     * the caller's uiTryTo. The refresh in finally replaces the "disarming" text with the status
     * from armedStatus.
     */
    private suspend fun disarmOption() {
        armedText?.setText(R.string.disarming)
        try {
            ArmedStatusManager.uiDisarm(systemType = ControlSystemsManager.currentSystem?.panel?.armingSystem ?: "")
        } catch (disarmError: APIError) {
            DialogHelper.alert(hostActivity, disarmError.message)
        } finally {
            armingAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * A null level returns at once, before any call or refresh.
     */
    private suspend fun arm(
        level: ArmedStatusManager.Armable?,
        mode: ArmedStatusManager.Mode,
        instant: Boolean
    ) {
        if (level == null) {
            return
        }
        try {
            ArmingHelper.arm(hostActivity, level, mode, instant)
        } catch (e: Exception) {
            DialogHelper.alert(hostActivity, e.message)
        } finally {
            armingAdapter?.notifyDataSetChanged()
            // If arming leaves a single-area system still fully disarmed, the user sees
            // arm_check_message after the refresh.
            if ((ArmedStatusManager.armedStatus?.allDisarmed() == true) &&
                (ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true)
            ) {
                DialogHelper.alert(hostActivity, R.string.arm_check_message)
            }
        }
    }

    override fun onDestroy() {
        context.unregisterReceiver(contextBroadCastReceiver)
        super.onDestroy()
    }

    inner class ArmingAdapter : BaseAdapter() {
        /**
         * When armedStatus is null, nothing is updated and super.notifyDataSetChanged is not
         * called, so the grid keeps its last data.
         */
        override fun notifyDataSetChanged() {
            ArmedStatusManager.armedStatus?.run {
                armedText?.setText(armingStatus)

                // During a burglary alarm the shield shows the red alarm glyph and the armed icon
                // is hidden. Otherwise the icon comes back with the status glyph and the shield
                // returns to the accent color.
                if (this.burgAlarm) {
                    armedShield?.setText(R.string.dmpicon_large_alarm)
                    armedShield?.setTextColor(Colors.get(R.color.red))
                    armedIcon?.setVisibility(View.INVISIBLE)
                } else {
                    armedIcon?.setText(armingIcon)
                    armedIcon?.visibility = View.VISIBLE
                    armedShield?.setText(R.string.dmpicon_large_armed_shield)
                    armedShield?.setTextColor(Colors.get(R.color.accent_text))
                }

                super.notifyDataSetChanged()
            }
        }

        /**
         * Options are listed only while all areas are disarmed. For example, 4 options with any
         * area armed gives a count of 0.
         */
        override fun getCount(): Int {
            return if (ArmedStatusManager.armedStatus?.allDisarmed() == true) {
                ArmedStatusManager.armedStatus?.armingOptions?.size ?: 0
            } else {
                0
            }
        }

        override fun getItem(position: Int): ArmingOption? {
            return ArmedStatusManager.armedStatus?.armingOptions?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the recycled view when one is given. Each binding resets the label, icon and both
         * listeners, so no state is left over from an earlier position.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val convertView =
                view ?: LayoutInflater.from(parent.context).inflate(R.layout.arming_item, parent, false)
            val nameView = convertView.findViewById<TextView>(R.id.name)
            val iconView = convertView.findViewById<TextView>(R.id.icon)

            val item = getItem(position)

            nameView.text = item?.label?.let { context.getString(it) } ?: ""
            // The icon text is found by resource name: largeFontIcon names a string resource in
            // this package.
            iconView.text = context.getString(
                context.resources.getIdentifier(
                    item?.largeFontIcon,
                    "string",
                    context.packageName
                )
            )

            // A tap arms at the option's level with Mode.REFUSE and without instant arming.
            convertView.setOnClickListener {
                uiTryTo {
                    armedText?.setText(R.string.arming_ellip)
                    arm(item?.level as ArmedStatusManager.Armable?, ArmedStatusManager.Mode.REFUSE, false)
                }
            }

            // A long press gives instant arming, but only where ArmedStatusManager.supportsInstant
            // allows it for this system and option.
            if (ArmedStatusManager.supportsInstant(ControlSystemsManager.currentSystem, item)) {
                convertView.setOnLongClickListener {
                    uiTryTo {
                        armedText?.setText(R.string.arming_instant_ellip)
                        arm(item?.level as ArmedStatusManager.Armable?, ArmedStatusManager.Mode.REFUSE, true)
                    }
                    true
                }
            } else {
                // Clearing the listener stops a recycled view from keeping an instant-arm long
                // press that belonged to another option.
                convertView.setOnLongClickListener(null)
            }

            return convertView
        }
    }
}
