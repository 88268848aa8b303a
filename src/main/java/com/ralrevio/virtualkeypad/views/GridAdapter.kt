/*
 * Builds an Android list adapter that gathers cells from asynchronous sources, keeps every cell
 * plus a filtered subset, and renders each one as a tile or a list row. Loading runs in stages:
 * refreshers, then dependencies, then collectors. Each stage's suspend functions start together on
 * the default dispatcher and are all awaited before the next stage begins. Collected cells land in
 * objects and in cellMap, keyed by their state, and are sorted by the chosen mode. They are then
 * copied into filtered, which is what getCount, getItem and getView read and what the text filter
 * replaces.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.GridManager
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import org.json.JSONArray
import org.json.JSONException

/**
 * ORDERED sorting requires itemBundle to be set, because it is dereferenced with !!. Whenever
 * either bundle is given, ControlSystemsManager.currentSystem must be non-null.
 */
class GridAdapter @JvmOverloads constructor(private val context: Context, private val sortMode: SortMode = SortMode.UNSORTED, private val itemBundle: String? = null, private val formatBundle: String? = null) : BaseAdapter() {
    enum class Action {
        ACTIVATE, EDIT, DELETE, SELECT
    }

    enum class SortMode {
        BY_CELLS, ORDERED, UNSORTED
    }

    enum class Format {
        GRID, LIST
    }

    private val dependencies = ArrayList<suspend () -> Unit>()
    private val refreshers = ArrayList<suspend () -> Unit>()
    /**
     * Collectors run concurrently in collect. Their cells are appended in collector-list order,
     * whatever order the collectors finish in.
     */
    var collectors: List<suspend () -> List<GridCell<*>>> = ArrayList()
    var action: Action = Action.SELECT
        set(value) {
            field = value
            // Notifying makes visible rows render again with the new action.
            notifyDataSetChanged()
        }
    /**
     * A duplicate state key overwrites the map entry, while objects keeps both cells. Under
     * ORDERED sorting, objects is rebuilt from the map, so only the later cell survives.
     */
    var cellMap: MutableMap<CellID, GridCell<*>> = HashMap()
    private val objects = ArrayList<GridCell<*>>()
    private var filtered: MutableList<GridCell<*>> = ArrayList()

    var format: Format = Format.GRID
        set(value) {
            field = value
            // The in-memory format always changes. Only the saved copy depends on formatBundle,
            // and a JSONException while saving is ignored.
            if (formatBundle != null) {
                try {
                    GridManager.setViewFormat(formatBundle, ControlSystemsManager.currentSystem!!.id, field)
                }
                catch (_: JSONException) { /*Meh, it doesn't save, but it won't stop the show. */ }
            }
        }

    var filter: Filter = GridFilter()

    init {
        if (formatBundle != null) {
            try {
                // Assigning through the setter also writes the loaded format straight back to
                // storage.
                format = GridManager.getViewFormat(formatBundle, ControlSystemsManager.currentSystem!!.id)
            }
            catch (_: JSONException) {}
        }
    }

    override fun getCount(): Int {
        return filtered.size
    }

    override fun getItem(position: Int): GridCell<*> {
        return filtered[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressWarnings("unchecked")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cv = convertView
        // The view's tag records the format it was inflated for, so a recycled view of the other
        // format is inflated again rather than reused.
        if (cv == null || format != cv.tag) {
            val layout = if (format == Format.GRID) R.layout.tile else R.layout.list_item
            cv = LayoutInflater.from(context).inflate(layout, parent, false)
        }

        val item = filtered[position]
        item.render(cv!!, action, format)
        // The listener is replaced on every bind so it targets the cell now at this position. It
        // reads action when clicked, not when bound.
        cv.setOnClickListener { item.click(it, action) }

        cv.tag = format

        return cv
    }

    suspend fun collect() {
        clear()

        // An exception thrown by a collector surfaces at its await and stops the collection.
        val jobs = collectors.map { GlobalScope.async(Dispatchers.Default) { it() } }
        for (job in jobs) {
            val cells = job.await()

            for (cell in cells) {
                objects.add(cell)
                cellMap[cell.state] = cell
            }
        }

        sortCells()

        // A separate copy is needed: if objects and filtered were the same list, filtered.clear()
        // in clear() would also empty objects.
        filtered = ArrayList(objects)
    }

    suspend fun loadContent() {
        clear()

        // Every dependency finishes before collect starts, and collect runs in the caller's context.
        dependencies.map { GlobalScope.async(Dispatchers.Default) { it() }}.awaitAll()
        collect()

        // The final notify happens here, because collect only notifies through clear, before any
        // cells are added.
        notifyDataSetChanged()
    }

    suspend fun refreshContent() {
        clear()

        refreshers.map { GlobalScope.async(Dispatchers.Default) { it() }}.awaitAll()
        // loadContent clears again and reruns the dependencies, so a refresh always ends with a
        // complete load.
        loadContent()
    }

    fun addRefresher(refresher: suspend () -> Unit): GridAdapter {
        refreshers.add(refresher)
        return this
    }

    fun addDependency(d: suspend () -> Unit): GridAdapter {
        dependencies.add(d)
        return this
    }

    fun clear() {
        objects.clear()
        filtered.clear()
        cellMap.clear()
        notifyDataSetChanged()
    }

    private fun sortCells() {
        when (sortMode) {
            // Compares each cell's getComparator value using the default-locale Collator.
            SortMode.BY_CELLS -> objects.sortWith(Comparator { lhs, rhs -> Collator.getInstance().compare(lhs.getComparator(), rhs.getComparator()) })
            SortMode.ORDERED -> {
                try {
                    // A null stored order returns early and leaves the cells in collection order.
                    val storedOrder = GridManager.getOrderedList(itemBundle!!, ControlSystemsManager.currentSystem!!.id) ?: return

                    objects.clear()
                    val orderedList = LinkedHashSet(storedOrder)
                    // Drop ids that no longer exist and append new ones at the end
                    val changed = orderedList.retainAll(cellMap.keys) or orderedList.addAll(cellMap.keys)

                    for (c in orderedList)
                        objects.add(cellMap[c]!!)

                    if (changed) {
                        // The order is written back only when ids were dropped or added.
                        GridManager.setOrderedList(itemBundle, ControlSystemsManager.currentSystem!!.id, orderedList)
                    }
                }
                catch (e: JSONException) {
                    // The error is reported, not thrown, so collect still goes on to build
                    // filtered.
                    ErrorHelper.report(e)
                }
            }
            // Sure... we're sorted. Technically.
            SortMode.UNSORTED -> {}
        }
    }

    /**
     * Serializes the state of every cell in objects, ignoring the filter. If a JSONException
     * occurs, the result holds only the cells before the failure.
     */
    fun jsonify(): String {
        val jsonArray = JSONArray()
        try {
            for (cell in objects)
                jsonArray.put(cell.state.jsonify())
        }
        catch (e: JSONException) {
            ErrorHelper.report(e)
        }

        return jsonArray.toString()
    }

    private inner class GridFilter : Filter() {
        override fun performFiltering(filterText: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()
            // Trailing empty tokens are dropped, but a leading one is kept. For example, "  foo
            // bar " becomes ["", "foo", "bar"], and empty text becomes [], which every cell
            // passes.
            val filterArr = filterText.toString().split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }

            val matches = ArrayList<GridCell<*>>()

            for (item in objects)
                // A cell is kept only if it matches every word.
                if (filterArr.all { item.match(it) })
                    matches.add(item)

            // Android runs performFiltering on a worker thread, so the matches go into a fresh
            // list that publishResults installs on the UI thread.
            results.values = ArrayList(matches)
            results.count = matches.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            try {
                filtered = results.values as MutableList<GridCell<*>>
            }
            catch (_: ClassCastException) {
                // If the results cannot be cast, an empty list is shown.
                filtered = ArrayList()
            }

            notifyDataSetChanged()
        }

    }

    companion object {
        /**
         * Resolves with one plain GridCell per item, or rejects. Failures from c's promise pass
         * through unchanged, and reflection exceptions become an APIError, each with its own
         * message resource.
         */
        private fun <T: Any, G: GridCell<T>> defaultCollect(c: () -> Promise<List<T>, APIError, Int>, r: (T, View, Action, Format) -> Unit, h: (T, View, Action) -> Unit, t: CellID.Type = CellID.Type.UNSET): Promise<MutableList<GridCell<*>>, APIError, Int?> {
            val d = DeferredObject<MutableList<GridCell<*>>, APIError, Int>()
            val gridItems = ArrayList<GridCell<*>>()

            c().done { data ->
                try {
                    for (item in data) {
                        val cell = GridCell<T>()
                        cell.construct(item, r, h, t)
                        gridItems.add(cell)
                    }

                    d.resolve(gridItems)
                } catch (e: IllegalAccessException) {
                    d.reject(APIError(R.string.failed_to_load_information, e))
                } catch (e: InstantiationException) {
                    d.reject(APIError(R.string.failed_to_load_schedules, e))
                }
            }.fail { error -> d.reject(error) }

            return d.promise()
        }

        fun <T: Any, G: GridCell<T>> defaultCollect(c: () -> Promise<List<T>, APIError, Int>, r: (T, View, Action, Format) -> Unit, h: (T, View, Action) -> Unit, g: Class<G>, t: CellID.Type): Promise<MutableList<GridCell<*>>, APIError, Int?> {
            val d = DeferredObject<MutableList<GridCell<*>>, APIError, Int>()
            val gridItems = ArrayList<GridCell<*>>()

            c().done { data ->
                try {
                    for (item in data) {
                        // g needs an accessible no-argument constructor. Otherwise newInstance
                        // throws one of the exceptions caught below.
                        val cell = g.newInstance()
                        cell.construct(item, r, h, t)
                        gridItems.add(cell)
                    }

                    d.resolve(gridItems)
                } catch (e: IllegalAccessException) {
                    d.reject(APIError(R.string.failed_to_load_information, e))
                } catch (e: InstantiationException) {
                    d.reject(APIError(R.string.failed_to_load_schedules, e))
                }

            }.fail { error -> d.reject(error) }

            return d.promise()
        }
    }
}
