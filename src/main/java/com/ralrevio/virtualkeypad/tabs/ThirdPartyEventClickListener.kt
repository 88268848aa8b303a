/*
 * Plays an event's clip when its row is tapped: inside tab.uiTryTo it asks SharedVideoManager for
 * the event URL, then opens VideoViewActivity with it or shows a failure alert.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VideoViewActivity
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyDeviceEvent

class ThirdPartyEventClickListener constructor(private val adapter: RingDoorbellTab.ThirdPartyEventsAdapter, private val event: ThirdPartyDeviceEvent) : View.OnClickListener {
    override fun onClick(view: View) {
        val tab = adapter.tab

        tab.uiTryTo {
            var eventUrl: String? = null
            // Any exception from the lookup is swallowed, leaving eventUrl null so the alert
            // branch runs instead.
            try {
                eventUrl = SharedVideoManager.getEventUrl(event.eventId)
            } catch (ignored: Exception) {
            }
            // Both null and empty URLs fail this check, because null?.isNotEmpty() == true
            // evaluates to false.
            if (eventUrl?.isNotEmpty() == true) {
                val intent = Intent(tab.activity, VideoViewActivity::class.java)
                intent.putExtra("url", eventUrl)
                tab.activity.startActivity(intent)
            } else {
                DialogHelper.alert(tab.activity, tab.getString(R.string.ring_failed_to_view_clip))
            }
        }
    }

}
