/*
 * Reorder screen where each cell has an include checkbox. Saving keeps only the checked cells, in
 * adapter order. It stores them under the grid name for the current control system, then sets OK
 * or cancelled and closes.
 */
package com.ralrevio.virtualkeypad.views

import android.app.Activity
import android.view.View
import com.ralrevio.virtualkeypad.ReorderActivity
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.GridManager
import org.json.JSONException

open class SelectReorderActivity : ReorderActivity() {

    override fun saveOrder() {
        val gridName = intent?.extras?.getString(ReorderActivity.BUNDLE_KEY)
        try {
            val finalList: MutableList<CellID> = ArrayList()
            for (c in adapter.cells) {
                if (c.include) {
                    finalList += c
                }
            }

            // Requires a current control system. gridName is null if the launching intent lacks
            // that key.
            GridManager.setOrderedList(gridName, ControlSystemsManager.currentSystem!!.id, finalList)
            setResult(Activity.RESULT_OK)
        } catch (e: JSONException) {
            ErrorHelper.report(e)
            setResult(Activity.RESULT_CANCELED)
        }

        // Reached after success and after JSONException, so the screen closes either way.
        finish()
    }

    override fun onChecked(v: View, checked: Boolean?, cellID: CellID) {
        cellID.include = checked!!
    }

    override fun showInclude(): Boolean {
        return true
    }
}
