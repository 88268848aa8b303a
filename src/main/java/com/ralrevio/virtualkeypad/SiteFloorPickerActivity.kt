/*
 * Shows a list of floor switches built from a map passed in the launching intent, and returns the
 * edited map as the activity result when it closes. init reads the "floorsMap" extra, flattens its
 * sets into a sorted floorsList and refreshes the adapter. Row toggles and the select-all/none
 * buttons write enabled flags into the matching FloorSetting inside floorsMap, and finish sends
 * that same map back.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.ralrevio.virtualkeypad.helpers.ViewHelper

import java.util.HashMap

class SiteFloorPickerActivity : ExtendedActivity() {
    /**
     * Keyed by panelId; its FloorSetting objects carry the enabled flags that are edited and
     * returned.
     */
    internal lateinit var floorsMap: HashMap<Int?, MutableSet<SiteProfileEditActivity.FloorSetting>>
    /**
     * Flat copy of every setting in floorsMap; adapter rows index into it.
     */
    internal var floorsList = ArrayList<SiteProfileEditActivity.FloorSetting>()

    override var contentViewId = R.layout.dialog_site_profile_doors_list

    private lateinit var floorsListView: ListView

    override fun init() {
        val titleView = findViewById<TextView>(R.id.title)
        titleView.text = getString(R.string.floors)
        floorsListView = findViewById(R.id.doors_list)
        val adapter = FloorsAdapter()
        floorsListView.visibility = View.VISIBLE
        floorsListView.adapter = adapter

        findViewById<View>(R.id.select_none).setOnClickListener {
            for (setting in floorsList) {
                // Updates the matching entry in floorsMap, the map that finish returns.
                floorsMap[setting.floor!!.panelId]?.first { setting.isSameFloor(it) }?.enabled = false
            }
            adapter.notifyDataSetChanged()
        }
        findViewById<View>(R.id.select_all).setOnClickListener {
            for (setting in floorsList) {
                floorsMap[setting.floor!!.panelId]?.first { setting.isSameFloor(it) }?.enabled = true
            }
            adapter.notifyDataSetChanged()
        }

        // A missing or differently typed extra gives an empty map, so the list shows no rows.
        floorsMap = intent.extras?.getSerializable("floorsMap") as? HashMap<Int?, MutableSet<SiteProfileEditActivity.FloorSetting>>
                ?: HashMap()
        floorsMap.values.forEach { floorsList.addAll(it) }
        if (floorsList.size > 1) {
            // getView compares each row with the one before, so this order decides where door
            // headers appear.
            floorsList.sortBy { it.floor }
        }
        adapter.notifyDataSetChanged()

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
    }

    /**
     * Also runs from the back button; the result is always RESULT_OK with the map, changed or not.
     */
    override fun finish() {
        val result = Intent()
        result.putExtra("floorsMap", floorsMap)
        setResult(RESULT_OK, result)
        super.finish()
    }

    inner class FloorsAdapter : BaseAdapter() {
        override fun getCount(): Int = floorsList.size

        override fun getItem(i: Int) = floorsList[i]

        override fun getItemId(i: Int): Long = i.toLong()

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val setting = getItem(i)
            val view = convertView ?: LayoutInflater.from(this@SiteFloorPickerActivity).inflate(
                    R.layout.list_item_switch_with_header, parent, false
            )
            val headerView: TextView = view.findViewById(R.id.header)
            // Header is shown for the first floor of each door's panel
            val showHeader = i == 0 || getItem(i - 1)?.floor?.getSiteDoor()?.panelId != setting?.floor?.getSiteDoor()?.panelId
            if (showHeader) {
                headerView.text = setting?.floor?.getSiteDoor()?.name ?: ""
            }
            // Set on every bind because a recycled convertView may still show the previous row's
            // header.
            headerView.visibility = if (showHeader) View.VISIBLE else View.GONE
            (view.findViewById<View>(R.id.name) as TextView).text = setting?.floor?.name?.trim { it <= ' ' }
            val toggle = ViewHelper.find(view, R.id.toggle) as SwitchCompat
            // A null setting or a panel missing from the map leaves the switch off.
            toggle.isChecked = floorsMap[setting?.floor?.panelId]?.first { setting?.isSameFloor(it) ?: false }?.enabled ?: false
            toggle.setOnClickListener {
                if (setting?.floor != null) {
                    // isChecked already holds the new state when the click fires; the listener is
                    // replaced on each bind, so a recycled view writes to its current row.
                    floorsMap[setting.floor!!.panelId]?.first { setting.isSameFloor(it) }
                            ?.enabled = toggle.isChecked
                }
            }
            return view
        }
    }
}
