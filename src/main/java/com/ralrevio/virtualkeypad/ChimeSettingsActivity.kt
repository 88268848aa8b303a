/*
 * Shows the zones that have a chime setting and lets the user change each zone's chime sound. init
 * loads the zones from ZoneInformationManager while a spinner shows, then tells ZoneAdapter to
 * redraw. ZoneAdapter reads ZoneInformationManager.chimeZones directly for every row. Tapping a
 * row opens a selection dialog, sets the new value on the zone, and saves it through
 * ZoneInformationManager.update. If the save fails, the old value is put back.
 */
package com.ralrevio.virtualkeypad

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.models.ZoneInformation

import org.apache.commons.lang3.text.StrSubstitutor

class ChimeSettingsActivity : ApplicationActivity() {

    /**
     * Kept as a field so that onPause can close the saving spinner if the activity finishes while
     * a save is still running.
     */
    private var chimeSpinner: Dialog? = null

    override var contentViewId = R.layout.dialog_chime_settings

    override fun init() {
        zoneList = findViewById(R.id.chime_zones_list)
        emptyView = findViewById(R.id.empty)

        val zoneAdapter = ZoneAdapter()
        zoneList.adapter = zoneAdapter
        zoneList.emptyView = emptyView

        uiTryTo {
            val loadSpinner = SpinnerManager.spinDialog(this)

            // The finally block closes the spinner even when get() throws. In that case the
            // exception skips notifyDataSetChanged below.
            try {
                ZoneInformationManager.get()
                for (zoneInfo in ZoneInformationManager.chimeZones) {
                    // The map is keyed by zone number, so if two zones share a number, the later
                    // one's chime wins.
                    zones[zoneInfo.number] = zoneInfo.chimeSnd
                }
            } finally {
                loadSpinner.dismiss()
            }

            zoneAdapter.notifyDataSetChanged()
        }

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        // The spinner is closed only when the activity is finishing. An ordinary pause, such as
        // another screen covering this one, leaves it showing.
        if (isFinishing) {
            chimeSpinner?.dismiss()
        }
    }

    /* ListView */

    inner class ZoneAdapter : BaseAdapter() {

        override fun getCount(): Int {
            // Before loading finishes this can be 0, and then the list shows emptyView instead of
            // rows.
            return ZoneInformationManager.chimeZones.size
        }

        override fun getItem(position: Int): ZoneInformation {
            return ZoneInformationManager.chimeZones[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val zoneInfo = getItem(position)
            // A recycled row is reused, but the click listener is set again on every bind, so each
            // row acts on the zone at its current position.
            val zoneView = convertView ?: LayoutInflater.from(this@ChimeSettingsActivity).inflate(
                R.layout.list_item_setting,
                parent,
                false
            )
            val zoneNameTextView = zoneView.findViewById<TextView>(R.id.name)
            val zoneChimeTextView = zoneView.findViewById<TextView>(R.id.current_chime_setting)

            val zoneName = zoneInfo.name.trim()
            zoneNameTextView.text = zoneName
            zoneChimeTextView.text = getString(zoneInfo?.chimeSnd?.textId ?: R.string.unknown)

            zoneView.setOnClickListener {
                uiTryTo {
                    val options = ZoneInformation.ChimeValue.values()
                    val optionNames = options.map { it.textId }.toTypedArray()
                    val msg = getString(R.string.chime_for_zone)
                    val defaultSubs = HashMap<String, String>()
                    defaultSubs["zone_name"] = zoneName
                    val msgReplaced = StrSubstitutor(defaultSubs).replace(msg)
                    // A null result means the dialog was cancelled, so nothing changes. opt
                    // indexes options, which share their order with optionNames.
                    val opt = DialogHelper.selectDialog(this@ChimeSettingsActivity, msgReplaced, optionNames) ?: return@uiTryTo
                    val previousChime = zoneInfo.chimeSnd
                    // The new value is set before update so that it is what gets sent. It is reset
                    // at the catch if saving fails.
                    zoneInfo.chimeSnd = options[opt]

                    chimeSpinner = SpinnerManager.spinDialog(this@ChimeSettingsActivity, R.string.saving)

                    try {
                        ZoneInformationManager.update(zoneInfo.number, zoneInfo)
                        chimeSpinner?.dismiss()
                    } catch (error: Throwable) {
                        zoneInfo.chimeSnd = previousChime
                        chimeSpinner?.dismiss()
                        errorLevel.onError(error)
                    } finally {
                        // Runs whether the save worked or failed, so the row always shows the
                        // zone's current value.
                        this.notifyDataSetChanged()
                    }
                }
            }

            return zoneView;

        }

    }

    /* Variables */

    lateinit var emptyView: TextView
    internal lateinit var zoneList: ListView

    internal var zones: MutableMap<Int, ZoneInformation.ChimeValue?> = HashMap<Int, ZoneInformation.ChimeValue?>()
}
