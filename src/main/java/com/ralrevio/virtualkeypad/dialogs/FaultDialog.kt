/*
 * Shows the zones listed in an arming error and suspends the calling coroutine until the user
 * picks an outcome. await() builds the view, wires each button to resume the continuation with
 * FORCE, BYPASS or a CancellationException, then shows the dialog. The button handlers end with
 * close(), which sets dismissed so the dismiss listener does not resume a second time. Any other
 * dismissal is logged and resumed as a cancel.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.ArmingError
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.models.Zone
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.find
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * A fullscreen dialog that lists faulted zones. This dialog provides buttons to cancel, to force
 * arm over the faults, or to bypass the faulted zones.
 *
 * The force arming button is hidden unless the keypad type is NORMAL.
 */
class FaultDialog(internal var context: Context, internal var f: ArmingError)
    : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    /**
     * Set only by close(). It lets the dismiss listener tell a button-driven close from any other
     * dismissal, so the continuation is resumed exactly once.
     */
    var dismissed = false;

    private inner class ZoneListAdapter(internal var zones:List<Zone>) : BaseAdapter() {
        override fun getCount(): Int = zones.size
        override fun getItem(position: Int): Zone = zones[position]
        override fun getItemId(position: Int): Long { return position.toLong() }

        /**
         * Reuses convertView when the ListView supplies one and inflates list_item_zone otherwise.
         * Both text fields are rewritten on every call, so a recycled row never shows a stale
         * zone.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val zone = getItem(position)
            val view = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.list_item_zone, parent, false)
            view.find<TextView>(R.id.name).text = zone.name
            view.find<TextView>(R.id.number).text = zone.number.toString()
            return view
        }
    }

    /**
     * The keypad type is read before suspending so it is ready when the okay button's visibility
     * is set. Returns FORCE or BYPASS, or throws CancellationException on cancel or on any
     * dismissal not made through close().
     */
    suspend fun await(): ArmedStatusManager.Mode {
        val keypadType = ControlSystemsManager.checkKeypadType()

        return suspendCoroutine<ArmedStatusManager.Mode> {
            continuation ->
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_zone_fault, null)

            val zoneList = view.findViewById(R.id.zone_list) as ListView
            // badZones is asserted non-null here and below. A null list throws inside the
            // suspendCoroutine block before the dialog is shown.
            zoneList.adapter = ZoneListAdapter(f.badZones!!)

            val faultedCount = view.findViewById(R.id.faulted_count) as TextView

            // Only a count of exactly one uses the singular string. Any other size, zero included,
            // fills the ${count} placeholder in zones_are_faulted; for example, three zones
            // substitute "3".
            if (f.badZones!!.size == 1) {
                faultedCount.setText(R.string.zone_is_faulted)
            } else {
                val map = hashMapOf(
                        Pair("count", f.badZones!!.size.toString())
                )
                val resource = context.getString(R.string.zones_are_faulted)
                val text = StrSubstitutor(map).replace(resource)
                faultedCount.text = text
            }

            view.find<View>(R.id.stop_button).setOnClickListener {
                Logger.log(Logger.Level.ANALYTICS, "Arming", "Faulted Zone View",
                        bundleOf("Bypass_Option" to "Cancel"))
                // close() runs after resuming and marks the dialog dismissed, so the dismiss
                // listener skips its own cancel.
                continuation.resumeWithException(CancellationException())
                close()
            }

            if (keypadType != SystemOptionsManager.KEYPAD_TYPE.NORMAL) {
                view.findViewById<View>(R.id.okay_button).visibility = View.GONE
            }

            view.find<View>(R.id.okay_button).setOnClickListener {
                Logger.log(Logger.Level.ANALYTICS, "Arming", "Faulted Zone View",
                        bundleOf("Bypass_Option" to "OK"))
                continuation.resume(ArmedStatusManager.Mode.FORCE)
                close()
            }

            view.find<View>(R.id.bypass_button).setOnClickListener {
                Logger.log(Logger.Level.ANALYTICS, "Arming", "Faulted Zone View",
                        bundleOf("Bypass_Option" to "Bypass"))
                continuation.resume(ArmedStatusManager.Mode.BYPASS)
                close()
            }

            setOnDismissListener {
                // Reached only when the dialog closed without close(), so it is reported and
                // resumed as a cancel.
                if (!dismissed) {
                    Logger.log(Logger.Level.ANALYTICS, "Arming", "Faulted Zone View",
                            bundleOf("Bypass_Option" to "Cancel"))
                    continuation.resumeWithException(CancellationException())
                }
            }

            setContentView(view)
            show()
        }
    }

    fun close() {
        // The flag is set before super.dismiss() so the dismiss listener sees it.
        dismissed = true
        super.dismiss()
    }

}
