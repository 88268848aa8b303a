/*
 * Saves the reordered cell list for the current site and closes, reporting success or cancellation
 * to the caller through the result code.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.GridManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.views.SelectReorderActivity
import org.json.JSONException

class SiteSelectReorderActivity : SelectReorderActivity() {

    override fun saveOrder() {
        val key = intent.extras?.getString(ReorderActivity.BUNDLE_KEY)
        try {
            // Only cells whose include is exactly true are saved, so a null include is dropped.
            // With no current site, the order is stored under id 0.
            GridManager.setOrderedList(key, SiteManager.getCurrentSite()?.id ?: 0, adapter.cells.filter { cell: CellID -> cell.include == true })
            setResult(Activity.RESULT_OK)
        } catch (error: JSONException) {
            ErrorHelper.report(error)
            setResult(Activity.RESULT_CANCELED)
        }

        finish()
    }
}
