/*
 * Base for admin tabs that list control systems and open a per-system tab on tap. setDefaultViews
 * puts the admin label and the tab's name() in the header and hides the activity menu; subclasses
 * call it from onCreateView. SystemAdapter is an inner class so it can reach the fragment's
 * activity, and it binds each system's name to a row.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import org.jetbrains.anko.sdk25.coroutines.onClick

abstract class AdminTab : Tab() {

    override fun setDefaultViews(v: View, hideMenu: Boolean) {
        var label: TextView?
        label = v.findViewById<TextView>(R.id.panel_label)
        // panel_label is looked up as nullable and context may be null, in which case the label is
        // left unchanged; page_name below is used as non-null.
        label?.text = context?.getString(R.string.admin)
        label = ViewHelper.find<TextView>(v, R.id.page_name)
        label.text = name()
        // INVISIBLE keeps the menu's layout space, unlike GONE.
        activity.menu.visibility = View.INVISIBLE
    }

    inner class SystemAdapter(var intentToOpen: Class<out Tab>, var systems: List<ControlSystem>) : BaseAdapter() {

        override fun getCount(): Int {
            return systems!!.size
        }

        override fun getItem(index: Int): ControlSystem {
            return systems!![index]
        }

        /**
         * Row ids are just positions, e.g. the third row has id 2.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val inflater = LayoutInflater.from(getActivity())
            val system = systems[position]

            // ListView passes a recycled row when one exists; a new one is inflated only when it
            // does not.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.template_system_item, parent, false)
            }
            (convertView!!.findViewById<View>(R.id.system_name) as TextView).text = system.name
            // The listener is set on every bind, so a recycled row acts on the system at its
            // current position, not the one it first showed.
            convertView.onClick {
                // The chosen system is stored before the fragment switch, so it is already current
                // when intentToOpen is shown.
                ControlSystemsManager.setSystem(system)
                activity.setFragment(intentToOpen)
            }
            return convertView
        }
    }
}
