/*
 * Lists every video channel from VideoManager in a selection dialog. SiteRuleCameraDoneCallback
 * then stores the chosen stream on the activity's video action.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream

internal class SiteRuleCameraClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectDialog = SelectDialog<PlayableVideoStream>(activity)
        // Rows follow the iteration order of the channels map, and an empty map gives a dialog
        // with no rows.
        for (channel in VideoManager.channels.values) {
            selectDialog.add(SiteRuleCameraInflater(channel), channel)
        }
        selectDialog.show(activity.getString(R.string.choose_door_state)).done(SiteRuleCameraDoneCallback(this))
    }
}
