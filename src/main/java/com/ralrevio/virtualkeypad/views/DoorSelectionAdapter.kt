/*
 * Shows, as a flat list, the doors whose settings are enabled across every set in doorsMap. Each
 * row gets the door's trimmed name, and the row's switch is hidden. getCount, getItem and
 * getItemId all rebuild that list from the map on each call, so a reassigned map shows up on the
 * next query. Row order follows the map's iteration order.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteProfileEditActivity
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor

class DoorSelectionAdapter(
    private val context: Context,
    var doorsMap: HashMap<*, out Set<SiteProfileEditActivity.DoorSetting>>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val door = getItem(position)
        // Reuses the recycled row when one is given; otherwise it inflates list_item_switch
        // without attaching it to the parent.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_switch, parent, false)!!
        (view.findViewById<View>(R.id.name) as TextView).text = door.name.trim()
        ViewHelper.find<Switch>(view, R.id.toggle).visibility = View.GONE
        return view
    }

    override fun getItem(position: Int): SiteDoor {
        return getSelectedDoorsList()[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the door number, so doors with equal numbers get equal ids.
        return getItem(position).number.toLong()
    }

    override fun getCount(): Int {
        return getSelectedDoorsList().size
    }

    // Collects the doors of all enabled settings across every entry of the map
    private fun getSelectedDoorsList(): MutableList<SiteDoor> {
        val doors: MutableList<SiteDoor> = mutableListOf()
        // A door enabled in two sets is listed twice, and the map's keys are never read.
        for (settingsSet in doorsMap.values) {
            for (setting  in settingsSet) {
                if (setting.enabled) {
                    doors.add(setting.door)
                }
            }
        }
        return doors
    }
}
