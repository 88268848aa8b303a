/*
 * Shows the current system's sensor activity zones, each with a switch, and saves the numbers of
 * the switched-on zones as notification settings. init loads each zone's stored setting into the
 * zones map and then refreshes the adapter. The adapter draws its rows from the system's zone list
 * and reads and writes that same map, so toggles are kept there until save. The save button shows
 * a spinner dialog, sends the enabled numbers and closes the screen, or reports the error.
 * available tells whether the feature can be offered.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.NotificationSettingManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemZone

class SensorActivityActivity: ApplicationActivity() {

    override var contentViewId: Int = R.layout.dialog_sensor_activity_settings
    internal lateinit var notificationList: ListView
    /**
     * Maps each zone number to its enabled flag; it is filled after the settings load and updated
     * by the row switches.
     */
    internal var zones: MutableMap<Int, Boolean> = HashMap()
    internal var system: ControlSystem? = null

    override fun init() {
        notificationList = findViewById<View>(R.id.notifications_list) as ListView
        system = intent?.extras?.getSerializable("system")
            as ControlSystem?

        val adapter = ZoneAdapter()
        notificationList.visibility = View.VISIBLE
        notificationList.adapter = adapter

        uiTryTo {
            NotificationSettingManager.get()
            system?.panel?.sensorActivityZones?.forEach {
                // Entries are keyed by zone number, so two zones with the same number share a
                // single entry and the last one wins.
                zones[it!!.number] = NotificationSettingManager.enabled(it.number)
            }
            adapter.notifyDataSetChanged()
        }

        findViewById<View>(R.id.back_button).setOnClickListener{finish()}
        findViewById<View>(R.id.save_button)?.setOnClickListener{uiTryTo {
            val dialog = SpinnerManager.spinDialog(this, R.string.saving)
            try{
                // Only the zones switched on are sent
                NotificationSettingManager.put(
                    null, zones.keys.filter { zones[it] == true }.toTypedArray()
                )
                dialog.dismiss()
                finish()
            }catch (t: Throwable){
                dialog.dismiss()
                errorLevel.onError(t)
            }
        }}
    }

    companion object{

        fun available(): Boolean{
            // Uses the current site's billing system when a site is selected, and the current
            // control system otherwise.
            val site = if(SiteManager.currentSite != null) SiteManager.currentSite?.billingSystem
                else ControlSystemsManager.currentSystem

            val connected = ControlSystemsManager.connected

            return connected && site != null
                    && site.servicesManager?.sensorActivityEnabled == true
        }
    }

    inner class ZoneAdapter: BaseAdapter(){
        override fun getCount(): Int = system?.panel?.sensorActivityZones?.count() ?: 0
        override fun getItem(p0: Int): ControlSystemZone = system!!.panel.sensorActivityZones[p0]!!
        override fun getItemId(p0: Int): Long = p0.toLong()
        override fun getView(p0: Int, p1: View?, p2: ViewGroup): View {

            val zone = getItem(p0)

            val layout = p1 ?: LayoutInflater.from(this@SensorActivityActivity)
                .inflate(R.layout.list_item_switch, p2, false)

            (layout.findViewById<View>(R.id.name) as TextView).text = zone.name.trim()


            ViewHelper.find<Switch>(layout, R.id.toggle).apply{
                // The listener is replaced before isChecked is set, so on a recycled row the old
                // listener, which holds the previous zone, cannot write this state into that
                // zone's entry.
                setOnCheckedChangeListener{ _, b -> zones[zone.number] = b}
                isChecked = zones[zone.number] == true
            }

            return layout
        }
    }
}
