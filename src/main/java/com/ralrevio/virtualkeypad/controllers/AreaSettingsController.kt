/*
 * Builds the area settings screen: a list of areas, each with auto-arm and auto-disarm switches,
 * under a header that holds a closing-check switch. The companion load() fetches the area, option
 * and area information data that the constructor reads when it fills the adapter and the header.
 * Switch taps either edit the Area objects held by the adapter or write through AreasManager and
 * reload the list. save() then sends only the areas that differ from their original values, plus
 * the closing-check value if it changed, through the error handler.
 */
package com.ralrevio.virtualkeypad.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.await
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SystemAreaInformationManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.models.Area
import com.ralrevio.virtualkeypad.models.ControlSystemPanel

/**
 * fullGrown selects the full_grown_areas_list view instead of areas_list and enlarges the
 * closing-check label to 16sp.
 */
class AreaSettingsController(val context: Context,
                             val root: View,
                             val handler: ErrorHandler,
                             val fullGrown: Boolean = false
) {

    /**
     * areas starts as AreasManager.areas and is replaced by a fresh copy after every cascading
     * switch change, so getCount and getItem always reflect the latest manager state.
     */
    private inner class AreasAdapter(var areas: List<Area>) : BaseAdapter() {

        override fun getCount(): Int {
            return areas.size
        }

        override fun getItem(position: Int): Area {
            return areas[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so the text, checked state and click listeners are rebound
            // on every call to match the item now at this position.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.partial_double_checkable, parent, false)
            getItem(position)?.let { item ->
                val nameTextView = view.findViewById<TextView>(R.id.name)
                nameTextView.text = StringHelper.numberedList(context, item.number, item.name)

                val armSwitch = view.findViewById<Switch>(R.id.switch_2)
                armSwitch.setText(R.string.auto_arm)
                armSwitch.isChecked = item.autoArm
                armSwitch.setOnClickListener {
                    // Under the "AREA" arming system each area is independent: the tap only
                    // changes the in-memory item, and save() later picks it up by comparing it
                    // with originalAutoArm.
                    if( ArmedStatusManager.armingSystem == "AREA" ) {
                        item.autoArm = armSwitch.isChecked
                    }
                    else {
                        // Without area arming, enabling cascades to lower areas and disabling to higher ones
                        if (armSwitch.isChecked) {
                            (item.number downTo 1).forEach {
                                AreasManager.updateAutoArm(it, true)
                            }
                        }
                        else {
                            (item.number..areas.count()).forEach {
                                AreasManager.updateAutoArm(it, false)
                            }
                        }
                        // Copies the manager's list so the rows show the cascaded values;
                        // notifyDataSetChanged then rebinds every visible switch.
                        areas = kotlin.collections.ArrayList(AreasManager.areas)
                        notifyDataSetChanged()
                    }
                }

                val disarmSwitch = view.findViewById<Switch>(R.id.switch_1)
                disarmSwitch.setText(R.string.auto_disarm)
                disarmSwitch.isChecked = item.autoDisrm
                disarmSwitch.setOnClickListener {
                    if( ArmedStatusManager.armingSystem == "AREA" ) {
                        item.autoDisrm = disarmSwitch.isChecked
                    }
                    else {
                        // The disarm cascade runs the opposite way to arming. Enabling it on area
                        // 2 of 4 updates areas 2 to 4, and disabling it on area 3 updates areas 3
                        // to 1.
                        if (disarmSwitch.isChecked) {
                            (item.number..areas.count()).forEach {
                                AreasManager.updateAutoDisarm(it, true)
                            }
                        }
                        else {
                            (item.number downTo 1).forEach {
                                AreasManager.updateAutoDisarm(it, false)
                            }
                        }
                        areas = kotlin.collections.ArrayList(AreasManager.areas)
                        notifyDataSetChanged()
                    }
                }
            }
            return view
        }
    }

    private val areasList: ListView
    var closingCheckTextView: TextView

    private val closeSwitch: Switch
    private val adapter: AreasAdapter

    init {
        val headerLayout = LayoutInflater.from(context).inflate(R.layout.area_settings_header, null, false)
        areasList = if (fullGrown) root.findViewById(R.id.full_grown_areas_list) else root.findViewById(R.id.areas_list)
        // The inflated header becomes the first row of the list, above the adapter's area rows.
        areasList.addHeaderView(headerLayout)
        closeSwitch = headerLayout.findViewById(R.id.closing_check_switch)
        closingCheckTextView = headerLayout.findViewById(R.id.closing_check_label)

        if (fullGrown)
            closingCheckTextView.textSize = 16f

        adapter = AreasAdapter(AreasManager.areas)

        // XT30 panels hide the three hint views and read the closing check from system options.
        // Other families read it from area information, which load() fetches only for them.
        if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30 ) {
            val closingCheckHint = headerLayout.findViewById<View>(R.id.closing_check_hint)
            closingCheckHint.visibility = View.GONE
            val armingHint = headerLayout.findViewById<View>(R.id.auto_arm_hint)
            armingHint.visibility = View.GONE
            val settingsHint = headerLayout.findViewById<View>(R.id.settings_hint)
            settingsHint.visibility = View.GONE
            closeSwitch.isChecked = SystemOptionsManager.options?.closeChk ?: false
        } else {
            closeSwitch.isChecked = SystemAreaInformationManager.information.closeChk
        }

        areasList.adapter = adapter
    }

    suspend fun save() {
        val ops = mutableListOf<suspend () -> Unit>()
        // Only areas whose arm or disarm flag differs from its original value are queued, so
        // unchanged areas cause no update calls.
        val areasToUpdate = adapter.areas.filter {
           it.autoArm != it.originalAutoArm ||
           it.originalAutoDisarm != it.autoDisrm
        }
        areasToUpdate.forEach { ops.add { AreasManager.update(it) } }

        // XT30 saves the closing-check switch to system options; other families save it to
        // area information. The options!! calls need load() to have fetched options first.
        if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30 &&
            SystemOptionsManager.options!!.closeChk != closeSwitch.isChecked) {
            SystemOptionsManager.options!!.closeChk = closeSwitch.isChecked
            ops.add { SystemOptionsManager.update() }
        } else if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily != ControlSystemPanel.Family.XT30 &&
            SystemAreaInformationManager.information.closeChk != closeSwitch.isChecked) {
            SystemAreaInformationManager.information.closeChk = closeSwitch.isChecked
            ops.add { SystemAreaInformationManager.update() }
        }
        // Runs the collected operations inside handler.bkgTryTo. If nothing changed, the list is
        // empty.
        handler.bkgTryTo { ops.await() }
    }

    companion object {
        /**
         * Passes three fetches to awaitAll. The third does nothing on XT30 panels, because their
         * closing check comes from system options instead.
         */
        suspend fun load() {
            awaitAll(
                { AreasManager.get() },
                { SystemOptionsManager.get() },
                { if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily != ControlSystemPanel.Family.XT30)
                  { SystemAreaInformationManager.get() } },
            )
        }
    }
}
