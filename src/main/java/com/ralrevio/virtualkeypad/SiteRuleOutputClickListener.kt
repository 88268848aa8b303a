/*
 * Lists the known site outputs by name in a selection dialog. SiteRuleOutputDoneCallback then
 * makes the picked output the rule's only device.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.models.siteModels.SiteOutput

internal class SiteRuleOutputClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // A null output list is treated as empty, which gives a dialog with no rows.
        val siteOutputs = OutputManager.siteOutputs ?: listOf()
        val selectDialog = SelectDialog<SiteOutput>(activity)
        for (output in siteOutputs) {
            selectDialog.add(SiteRuleOutputInflater(output.name), output)
        }
        selectDialog.show(activity.getString(R.string.outputs)).done(SiteRuleOutputDoneCallback(this))
    }
}
