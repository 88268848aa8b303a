/*
 * Shows every zone's status in a list with a per-zone bypass switch, and lets a user with bypass
 * authority choose which zones to bypass. init wires the views and listeners, then starts collect.
 * collect refreshes zone statuses and zone information, copies each zone's current bypass state
 * into initialStateMap and doBypassMap, and rebuilds the adapter with troubled zones first. The
 * switches only edit doBypassMap, and nothing is sent until the save button runs applyAndClose. A
 * zone whose areasList appears in armedAreas is refused with an alert instead of being changed.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.managers.ZoneStatusManager
import com.ralrevio.virtualkeypad.models.ZoneInformation
import com.ralrevio.virtualkeypad.models.ZoneStatus

class ZoneStatusActivity : ApplicationActivity() {
    override var contentViewId = R.layout.activity_zone_status

    lateinit var zoneList: ListView
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var headerView: View
    lateinit var emptyView: TextView
    /**
     * Area numbers parsed from the armed status string; stays empty when there is no armed status.
     */
    var armedAreas: List<Int> = listOf()
    /**
     * Zone information keyed by zone number, filled by collect and read by both the header switch
     * and the row switches.
     */
    var zoneInfoMap = HashMap<Int, ZoneInformation>()
    /**
     * Bypass state of each zone as of the last collect, the baseline that applyAndClose diffs
     * against.
     */
    var initialStateMap = HashMap<Int, Boolean>()
    /**
     * Wanted bypass state of each zone, edited by the switches and starting equal to
     * initialStateMap.
     */
    var doBypassMap = HashMap<Int, Boolean>()

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Zone Status", "Visited")

        zoneList = ViewHelper.find(this, R.id.zone_list)
        refreshLayout = ViewHelper.find(this, R.id.swipe_layout)
        emptyView = ViewHelper.find(this, R.id.empty)
        zoneList.emptyView = emptyView

        val armedStatus = ArmedStatusManager.armedStatus
        // Blank pieces are dropped, so "1,,3," gives [1, 3] and an empty string gives an empty
        // list.
        armedAreas = armedStatus?.armedAreas?.split(",")
            ?.filter { it.isNotBlank() }
            ?.map { it.toInt() }
            ?: listOf()

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        // INVISIBLE rather than GONE keeps the button's space in the layout for users without
        // bypass authority.
        findViewById<View>(R.id.save_button).visibility =
            if (UserAuthorityManager.bypass == true) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.save_button).setOnClickListener {
            uiTryTo { applyAndClose() }
        }

        headerView = LayoutInflater.from(this).inflate(R.layout.zone_overview, zoneList, false)

        headerView.findViewById<View>(R.id.bypass_text).visibility =
            if (UserAuthorityManager.bypass == true) View.VISIBLE else View.GONE

        zoneList.addHeaderView(headerView)

        // Clearing the statuses and notifying before collect empties the list while it reloads;
        // the second block passed to uiTryTo turns the spinner off.
        refreshLayout.setOnRefreshListener {
            uiTryTo({
                ZoneStatusManager.zoneStatuses.clear()
                adapter?.notifyDataSetChanged()
                collect()
            }, {
                setRefreshing(false)
            })
        }

        findViewById<View>(R.id.bypass_row).visibility =
            if (UserAuthorityManager.bypass == true) View.VISIBLE else View.GONE
        (headerView.findViewById<View>(R.id.bypass_switch) as Switch).setOnCheckedChangeListener { _, isChecked ->
            // [1] Get all troubled & allowed zones
            val troubledAllowed = ZoneStatusManager.zoneStatuses.filter {
                // A zone missing from zoneInfoMap has a null allowBypass, so it is left out.
                it.isTroubled && zoneInfoMap[it.number]?.zoneType?.allowBypass == true
            }

            // [2] Check whether any of those are in an armed area
            if (troubledAllowed.filter { armedAreas.contains(zoneInfoMap[it.number]?.areasList) }.isNotEmpty()) {
                // All or nothing: if any candidate zone is in an armed area, no marks change at
                // all.
                DialogHelper.alert(this@ZoneStatusActivity, R.string.some_zones_armed)
            } else {
                // [3] Set the (not armed) troubled zones bypass
                troubledAllowed.forEach {
                    // Marks follow the switch: on marks each zone, off clears its mark.
                    doBypassMap[it.number] = isChecked
                }
            }

            // Rows redraw their switches from doBypassMap, so the bulk change shows at once.
            adapter?.notifyDataSetChanged()
        }
        uiTryTo { collect() }
    }

    /**
     * Sends one call per zone whose wanted state differs from its initial one. For example, zone 5
     * going false to true gets bypass(5), zone 7 going true to false gets unbypass(7), and
     * unchanged zones get nothing. All calls run through awaitAll before the activity finishes.
     */
    private suspend fun applyAndClose() {
        setRefreshing(true)
        val todo = mutableListOf<suspend () -> Unit>()

        // A zone absent from both maps compares null with null, so it is skipped.
        ZoneStatusManager.zoneStatuses.filter { doBypassMap[it.number] != initialStateMap[it.number] }
            .forEach {
                if (doBypassMap[it.number] == true) {
                    Logger.log(Logger.Level.ANALYTICS, "Arming", "Bypassed Zone")
                    todo.add { ZoneInformationManager.bypass(it.number) }
                } else {
                    todo.add { ZoneInformationManager.unbypass(it.number) }
                }
            }

        awaitAll(*todo.toTypedArray())

        finish()
    }

    /**
     * Reloads both managers together, then resets the baseline and rebuilds the list and header.
     */
    private suspend fun collect() {
        setRefreshing(true)
        awaitAll(
            { ZoneStatusManager.refresh() },
            { ZoneInformationManager.get() }
        )
        adapter?.notifyDataSetChanged()
        setRefreshing(false)

        // Both maps are overwritten here, so a refresh throws away any unsaved switch changes.
        ZoneStatusManager.zoneStatuses.forEach {
            initialStateMap[it.number] = it.isBypassed
            doBypassMap[it.number] = it.isBypassed
        }

        ZoneInformationManager.zones?.forEach {
            zoneInfoMap[it.number] = it
        }

        // The header shows the bypass-all control only when at least one zone is troubled.
        if (ZoneStatusManager.zoneStatuses.any { it.isTroubled }) {
            headerView.findViewById<View>(R.id.all_okay).visibility = View.GONE
            headerView.findViewById<View>(R.id.bypass_all).visibility = View.VISIBLE
        } else {
            headerView.findViewById<View>(R.id.all_okay).visibility = View.VISIBLE
            headerView.findViewById<View>(R.id.bypass_all).visibility = View.GONE
        }

        // Sorting descending on a Boolean puts troubled zones first, and the rows inside each
        // group keep their order because the sort is stable.
        val list = ZoneStatusManager.zoneStatuses.sortedByDescending { it.isTroubled }
        adapter = ZoneAdapter(list)
        zoneList.adapter = adapter
    }

    /**
     * Also swaps the empty-view text, so an empty list reads as loading or as nothing found.
     */
    private fun setRefreshing(isRefreshing: Boolean) {
        if (isRefreshing) {
            emptyView.setText(R.string.loading_ellip)
        } else {
            emptyView.setText(R.string.no_items_found_refresh)
        }

        // Posting defers the change to the layout's message queue, so it applies even before the
        // layout has been laid out.
        refreshLayout.post {
            refreshLayout.isRefreshing = isRefreshing
        }
    }
    var adapter: ZoneAdapter? = null
    inner class ZoneAdapter(var zones: List<ZoneStatus>) : BaseAdapter() {
        override fun getCount() = zones.size
        override fun getItem(position: Int) = zones[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@ZoneStatusActivity).inflate(
                R.layout.zone_status_partial,
                parent,
                false
            )

            val zonePartial = getItem(position)

            view.findViewById<TextView>(R.id.name).let {
                it.text = zonePartial.name
            }

            view.findViewById<TextView>(R.id.status).also {
                it.setText(zonePartial.status.iconId)
                it.setTextColor(Colors.get(zonePartial.status.colorId))
            }

            view.findViewById<Switch>(R.id.switch_1).let { sw ->
                sw.setOnCheckedChangeListener(null)
                // The old listener is detached first, because a recycled row still holds the
                // previous zone's listener, and setting isChecked would write that zone's entry in
                // doBypassMap.
                sw.isChecked = doBypassMap[zonePartial.number] == true
                sw.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val zoneInformation = zoneInfoMap[zonePartial.number]
                        // The switch is put back with its listener detached, so the reset does not
                        // call this handler again; then the listener is reattached.
                        if (armedAreas.contains(zoneInformation?.areasList)) {
                            sw.setOnCheckedChangeListener(null)
                            sw.isChecked = !isChecked
                            sw.setOnCheckedChangeListener(this)

                            DialogHelper.alert(this@ZoneStatusActivity, R.string.zone_currently_armed)
                        } else {
                            doBypassMap[zonePartial.number] = isChecked
                        }
                    }
                })

                // Without bypass authority, the switch and its label are removed from the row
                // entirely.
                if (UserAuthorityManager.bypass != true) {
                    sw.visibility = View.GONE
                    view.findViewById<View>(R.id.bypass_text).visibility = View.GONE
                } else {
                    val zoneInformation = zoneInfoMap[zonePartial.number]

                    if (zoneInformation?.zoneType?.allowBypass == true) {
                        sw.visibility = View.VISIBLE
                    } else {
                        // INVISIBLE keeps the row aligned with rows that do show a switch.
                        sw.visibility = View.INVISIBLE
                    }
                }
            }

            // The divider marks the boundary between troubled and untroubled rows. At position 0,
            // getItem(-1) throws, so the catch hides the divider for the first row.
            try {
                val prev = getItem(position - 1)
                view.findViewById<View>(R.id.divider).visibility =
                    if(zonePartial.isTroubled != prev.isTroubled) View.VISIBLE else View.GONE
            } catch (ex: Exception) {
                view.findViewById<View>(R.id.divider).visibility = View.GONE
            }

            return view
        }
    }
}
