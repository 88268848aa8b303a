/*
 * Saves each panel's cell order and view format through DataManager, keyed by a bundle name and
 * the panel id as a string. An order is stored as a JSON array of each CellID's jsonify output and
 * read back with CellID.Factory.extract.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.views.GridAdapter

import java.util.ArrayList

import org.json.JSONArray

object GridManager {

    fun setOrderedList(bundle: String?, panelId: Int, list: Collection<CellID>) {
        // A null bundle writes nothing.
        if (bundle == null)
            return

        val arr = JSONArray()
        // The collection's iteration order becomes the stored order.
        for (item in list) {
            arr.put(item.jsonify())
        }
        DataManager.putJsonArray(bundle, panelId.toString(), arr)
    }

    fun setViewFormat(bundle: String, panelId: Int, format: GridAdapter.Format) {
        DataManager.putString(bundle, panelId.toString(), format.name)
    }

    /**
     * GRID until a format has been saved for this panel.
     */
    fun getViewFormat(bundle: String, panelId: Int): GridAdapter.Format =
        GridAdapter.Format.valueOf(DataManager.getString(bundle, panelId.toString(), GridAdapter.Format.GRID.name))

    /**
     * Returns an empty list when nothing is stored for the panel.
     */
    fun getOrderedList(bundle: String, panelId: Int): List<CellID> {
        val arr = DataManager.getJsonArray(bundle, panelId.toString())
        if (arr != null) {
            val list: MutableList<CellID> = ArrayList()
            // For an empty array, 0..-1 is an empty range, so the loop does not run.
            for (i in 0..arr.length()-1) {
                val item = arr.getJSONObject(i)
                list.add(CellID.Factory.extract(item))
            }
            return list
        }

        return ArrayList()
    }
}
