/*
 * Lets the user pick a zone for the edited action from the zone list. If no zone qualifies it
 * shows an alert instead, and after a pick it redraws the screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager

class ZoneClickListener(private val activity:UserActionEditActivity):View.OnClickListener {

    override fun onClick(view: View) {

        activity.apply {

            uiTryTo {

                val keypadType = ControlSystemsManager.checkKeypadType()
                // isBlueNet is true only for the NORMAL keypad type, and for that type the filter
                // keeps every zone.
                val isBlueNet = keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL

                val validZonesForBlueNet = arrayOf(201, 202, 203)

                // keypads other than NORMAL may only pick zones 201-203
                val zones = ZoneInformationManager.zones
                        ?.filter{ isBlueNet ||  validZonesForBlueNet.contains(it.number) }

                // For a non-NORMAL keypad with zones 5 and 201, only 201 remains. With zones 5 and
                // 7 the list is empty, so the alert shows.
                if (zones == null || zones.isEmpty()) {

                    DialogHelper.alert(activity, R.string.no_zones_found)
                }
                else {

                    val zoneNames = zones.map{ it.name }
                            .toTypedArray()

                    // zoneNames keeps the filtered order, so index selects the matching zone.
                    DialogHelper.selectDialog(activity, R.string.choose_zone, zoneNames)?.let{   index ->

                        userAction.zone = (zones[index])
                        updateView()
                    }
                }
            }
        }
    }
}
