package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.views.CellID

import java.util.ArrayList

import org.json.JSONArray

object GridManager {

    fun setOrderedList(bundle: String?, panelId: Int, list: Collection<CellID>) {
        // A null bundle stores nothing, without any error.
        if (bundle == null)
            return

        val arr = JSONArray()
        for (item in list) {
            arr.put(item.jsonify())
        }
        // Overwrites any list saved for this panel, keyed by its id as text.
        DataManager.putJsonArray(bundle, panelId.toString(), arr)
    }

    fun getOrderedList(bundle: String, panelId: Int): List<CellID> {
        val arr = DataManager.getJsonArray(bundle, panelId.toString())
        if (arr != null) {
            val list: MutableList<CellID> = ArrayList()
            for (i in 0..arr.length()-1) {
                val item = arr.getJSONObject(i)
                list.add(CellID.Factory.extract(item))
            }
            return list
        }

        // When nothing has been saved, this returns an empty list, never null.
        return ArrayList()
    }
}
