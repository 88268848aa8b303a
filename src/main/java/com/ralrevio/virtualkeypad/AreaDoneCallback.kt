/*
 * Copies the area numbers from a resolved deferred into the activity's areas list.
 */
package com.ralrevio.virtualkeypad

import org.jdeferred.DoneCallback

internal class AreaDoneCallback(private val activity: UserOverviewActivity) : DoneCallback<Collection<Int>> {
    override fun onDone(result: Collection<Int>) {
        activity.areas = ArrayList<Int>(result)
    }
}
