/*
 * Lets the user switch single doors on or off and hands the edited settings back to the caller.
 * init reads a map of door settings, keyed by panel id, from the intent. It flattens the map into
 * a name-sorted list that backs the adapter and wires the select-all and select-none buttons. Each
 * row switch and both bulk buttons write the enabled flag into the set entry that isSameDoor
 * matches. finish returns the whole map with RESULT_OK, so leaving through the back button also
 * reports the edits.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.ViewHelper

class SiteDoorPickerActivity : ExtendedActivity() {
    /**
     * The map is the state returned to the caller, and doorsList holds the entries taken from its
     * sets for display order.
     */
    internal lateinit var doorsMap: HashMap<Int?, Set<SiteProfileEditActivity.DoorSetting>>
    internal var doorsList: ArrayList<SiteProfileEditActivity.DoorSetting> = ArrayList()

    private lateinit var doorsListView: ListView
    override var contentViewId: Int = R.layout.dialog_site_profile_doors_list


    override fun init() {
        doorsListView = findViewById(R.id.doors_list)
        val adapter = DoorsAdapter()
        doorsListView.visibility = View.VISIBLE
        doorsListView.adapter = adapter

        findViewById<View>(R.id.select_none).setOnClickListener {
            // Sets enabled to false on the matching entry of each listed door, then redraws every
            // switch through the adapter.
            for (doorNet in doorsList) {
                val set = doorsMap[doorNet.door.panelId]
                val door = set?.first { doorNet.isSameDoor(it) }
                door?.enabled = false
            }
            adapter.notifyDataSetChanged()
        }
        findViewById<View>(R.id.select_all).setOnClickListener {
            for (doorNet in doorsList) {
                val set = doorsMap[doorNet.door.panelId]
                val door = set?.first { doorNet.isSameDoor(it) }
                door?.enabled = true
            }
            adapter.notifyDataSetChanged()
        }

        // reads the door settings passed in with the intent, falling back to an empty map
        @Suppress("UNCHECKED_CAST")
        val map = intent.extras?.getSerializable("doorsMap") as? HashMap<Int?, Set<SiteProfileEditActivity.DoorSetting>> ?: HashMap()
        doorsMap = map

        // Flattens every panel's set into one list, so a map with two panels of three doors yields
        // six rows.
        for (doorSet in doorsMap.values) {
            for (door in doorSet) {
                doorsList.add(door)
            }
        }
        // Rows follow name order, and adapter positions index this sorted list.
        if (doorsList.size > 1) {
            doorsList.sortBy { it.door.name }
        }
        adapter.notifyDataSetChanged()

        findViewById<View>(R.id.back_button).setOnClickListener { this@SiteDoorPickerActivity.finish() }
    }

    override fun finish() {
        val result = Intent()
        // The result uses the same "doorsMap" key that init reads, so the caller can read it back
        // the same way.
        result.putExtra("doorsMap", doorsMap)
        setResult(Activity.RESULT_OK, result)
        super.finish()
    }

    inner class DoorsAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return doorsList.size
        }

        override fun getItem(position: Int): SiteProfileEditActivity.DoorSetting? {
            return doorsList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // Reuses the recycled row when one is given; only the text, check state and listener
            // are rebound for the current item.
            val row = convertView
                      ?: LayoutInflater.from(this@SiteDoorPickerActivity)
                              .inflate(R.layout.list_item_switch, parent, false)
            val label = row.findViewById<View>(R.id.name) as TextView
            label.text = item?.door?.name?.trim { it <= ' ' }
            val toggle = ViewHelper.find(row, R.id.toggle) as Switch
            val set = doorsMap[item?.door?.panelId]
            // switch reflects the stored enabled state of the matching door
            toggle.isChecked = set?.first { item != null && item.isSameDoor(it) }?.enabled ?: false
            // By the time this listener runs, the click has already flipped isChecked, so the
            // entry receives the new state.
            toggle.setOnClickListener {
                if (item?.door != null) {
                    doorsMap[item.door.panelId]
                            ?.first { item.isSameDoor(it) }
                            ?.let { it.enabled = toggle.isChecked }
                }
            }
            return row
        }
    }
}
