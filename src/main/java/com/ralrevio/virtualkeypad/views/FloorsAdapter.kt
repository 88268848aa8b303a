/*
 * Lists the enabled floors gathered from every set in floorsMap, sorted, as rows grouped under
 * panel headers. Each call to getCount, getItem or getView rebuilds that list from the map.
 * Replacing floorsMap or changing a setting's enabled flag therefore shows up on the next call,
 * but the list view only refreshes when the adapter reports that its data changed. getView starts
 * a new header whenever a row's site door panel differs from the previous row's.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteProfileEditActivity
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput

class FloorsAdapter(
    private val context: Context,
    var floorsMap: HashMap<*, out Set<SiteProfileEditActivity.FloorSetting>>) : BaseAdapter() {

    /**
     * Each call rebuilds and re-sorts the whole list, so position indexes into that fresh list.
     */
    override fun getItem(position: Int): SiteOutput {
        val list = getSelectedFloorsList()
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // A null floor number maps to id 0, so several rows can share that id.
        return getItem(position).number?.toLong() ?: 0
    }

    override fun getCount(): Int {
        return getSelectedFloorsList().count()
    }

    override fun getView(position: Int, c: View?, parent: ViewGroup): View {
        var convertView: View? = c
        val item = getItem(position)

        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.list_item_switch_with_header, parent, false)!!
        }

        val header = convertView.findViewById<TextView>(R.id.header)
        // Headers group correctly only as far as the sort keeps floors of one panel next to each
        // other.
        val showHeader = position == 0 || getItem(position - 1).getSiteDoor()?.panelId != item.getSiteDoor()?.panelId
        // When the header is hidden its old text is left in place, which is harmless because it is
        // GONE.
        if (showHeader) header.text = item.getSiteDoor()?.name ?: ""
        header.visibility = if (showHeader) View.VISIBLE else View.GONE

        val name = convertView.findViewById<TextView>(R.id.name)
        name.text = item.name?.trim { it <= ' ' } ?: ""

        val toggle = ViewHelper.find(convertView, R.id.toggle) as SwitchCompat
        // The switch in this row layout is not used here, so it is hidden on every row.
        toggle.visibility = View.GONE

        return convertView
    }

    private fun getSelectedFloorsList(): List<SiteOutput> {
        val list: MutableList<SiteOutput> = java.util.ArrayList()
        // Map keys are ignored; only the enabled flag of each FloorSetting decides whether its
        // floor is listed.
        for (floors in floorsMap.values) {
            floors.forEach { if (it.enabled) list.add(it.floor) }
        }
        // sort() needs SiteOutput to be Comparable, and its compareTo sets the row order and
        // therefore the header grouping.
        list.sort()
        return list
    }
}
