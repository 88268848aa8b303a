/*
 * Opens the live view: every click on the view this listener is attached to starts
 * RingDoorbellLiveViewActivity from the tab's context.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.view.View
import com.ralrevio.virtualkeypad.RingDoorbellLiveViewActivity

class DoorbellViewClickListener constructor(private val tab: RingDoorbellTab) : View.OnClickListener {
    override fun onClick(view: View) {
        tab.startActivity(Intent(tab.context, RingDoorbellLiveViewActivity::class.java))
    }
}
