package com.ralrevio.virtualkeypad.sections

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.GridManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.views.CellID

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.find
import org.jetbrains.anko.relativeLayout
import org.json.JSONArray

/**
 * A section renders a list of cells inside a MenuActivity
 */
abstract class Section(internal var hostActivity: MenuActivity, val showAll: Boolean = false, val tab: Tab? = null): ErrorHandler {
    init {
        Logger.log(Logger.Level.DEBUG, "Lifecycle", "Section Start: ${this.javaClass.name}")
    }

    /** Holder context */
    internal var context: Context = hostActivity.baseContext


    abstract val name : String

    /**
     * Set only by attachToList. Reading it earlier throws.
     */
    lateinit var absListView: AbsListView

    /** Display priority of the section */
    open val priority: Int = 0

    abstract val supportsChange: Boolean

    abstract val tabKey: String

    /** The search string currently being filtered against */
    var searchTerm: Editable? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    open val iconId = R.string.dmpicon_armed_all

    /** Whether the list view is used instead of the grid view */
    open val useList: Boolean = true

    /**
     * All cells of this section
     */
    open var collection: MutableList<CellID> = arrayListOf()

    /** The resolved list of IDs, this is the level that actually renders */
    open var filtered: MutableList<CellID> = arrayListOf()

    var action: Action = Action.ACTIVATE
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    enum class Action {
        ACTIVATE,
        EDIT,
        DELETE,
        SELECT,
        DETAILS
    }

    inner class ModalGroup(var group: ViewGroup) {
        fun <T : View> mode(act: Action, renderer: _RelativeLayout.()->T) {
            // Only the block whose action equals the current one clears and redraws the group. If
            // no block matches, the previous views stay.
            if (action != act)
                return

            group.removeAllViews()

            group.relativeLayout {
                renderer(this)
            }
        }
    }

    protected fun modes(group: ViewGroup, code: ModalGroup.()->Unit) {
        code(ModalGroup(group))
    }

    protected open fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // A new view is inflated on every call, and convertView is never reused.
        val inflater = LayoutInflater.from(hostActivity)
        return inflater.inflate(getViewId(item), parent, false)
    }

    /**
     * Fills in a freshly created cell view; does nothing by default
     */
    open fun renderCell(view: View, cell: CellID) {

    }

    open fun getView(item: CellID, convertView: View?, parent: ViewGroup): View {
        val view = makeView(item, parent, convertView)

        renderCell(view, item)

        // Tag the view with the cell type
        view.setTag(R.id.view_key, item.type)

        return view
    }

    open fun getViewId(cell: CellID) = 0

    fun attachToList(view: AbsListView) {
        absListView = view
        // Filtering runs before the adapter is attached so the first layout already shows the
        // filtered cells.
        filterCollection()

        absListView.adapter = cellAdapter
        absListView.visibility = View.VISIBLE
    }

    open fun supportsActivityRequest(requestCode: Int): Boolean {
        return false
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /***
     * Rebuilds the filtered list from the included cells, the collection and the search term
     */
    private fun filterCollection() {
        // Sections that don't support change keep whatever filtered list they already hold.
        if (!supportsChange)
            return

        // Keep only the included cells that are part of the collection
        filtered = included.filter { collection.contains(it) }.toMutableList()

        // Still have to add the rest in if asked to show all
        if (showAll) {
            // Cells outside the ordered list are appended after it, in collection order, so
            // ordered cells always come first.
            filtered.addAll(collection.filter { !included.contains(it) })
        }

        // Then we perform a filter to only show matches
        val terms = searchTerm?.toString()?.toLowerCase(Locale.getDefault())?.split("\\s+".toRegex())?.let {
            // Drops trailing empty tokens left by the whitespace split, e.g. "door front " splits
            // to ["door", "front", ""] and becomes ["door", "front"]. A blank or empty term splits
            // to [""], index -1 gives 0, so the list is empty and no filtering happens.
            it.subList(0, it.indexOfLast { str -> str.isNotEmpty() }.let { idx -> if (idx < 0) 0 else idx + 1 })
        } ?: emptyList()

        if (terms.isNotEmpty())
            filtered = filtered.filter {
                // A cell stays only if every term matches it, so extra words narrow the results.
                id -> terms.all { id.match(it) }
            }.toMutableList()

        cellAdapter.notifyDataSetChanged()
    }

    open fun notifyDataSetChanged() {
        filterCollection()
        cellAdapter.notifyDataSetChanged()
    }


    /** View used to render the Section */
    open fun renderGroup(context: Context?, parent: ViewGroup): View {
        val sectionView =  LayoutInflater.from(context).inflate(R.layout.layout_section, parent, false)


        sectionView.findViewById<View>(R.id.view_all).setOnClickListener { hostActivity.setFragment(hostActivity.tabs.getValue(tabKey)) }

        with(ViewHelper) {
            sectionView.find<TextView>(R.id.title).text = name


            attachToList(sectionView.find<AbsListView>(if (useList) R.id.list_view else R.id.grid_view))
        }

        return sectionView
    }

    /**
     * Hook for loading data; does nothing by default
     */
    open suspend fun onLoad() {

    }

    /** Stops the section's pending work when its host goes away */
    open fun onDestroy() {
        clear()
    }

    // Ordered cells for the current system, or else for the current site
    open val included: List<CellID> get() {
        // The current system's id wins over the site's. With neither, the included list is empty.
        val groupID: Int? = ControlSystemsManager.currentSystem?.id ?: SiteManager.currentSite?.id
        return ArrayList( groupID?.let { GridManager.getOrderedList(bundle, it) } ?: emptyList() )
    }

    protected val cellAdapter = CellAdapter()

    inner class CellAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = this@Section.getView(getItem(position), convertView, parent)

        override fun getItem(position: Int): CellID = filtered[position]

        override fun getCount() = filtered.size

        // Ids are list positions, so they change whenever filtering reorders or removes cells.
        override fun getItemId(position: Int) = position.toLong()
    }

    /**
     * For example, a class DoorSection gives "DoorSectionFull" when showAll is set and
     * "DoorSectionPreview" otherwise.
     */
    open val bundle: String get() = "${javaClass.simpleName}${if (showAll) "Full" else "Preview"}"

    abstract suspend fun collect()

    fun jsonify(): String {
        val array = JSONArray()
        for (cell in collection)
            array.put(cell.jsonify())

        return array.toString()
    }

    companion object {
        val ARMING_KEY = 0
        /**
         * Shares the value 0 with ARMING_KEY.
         */
        val AREA_ARMING_KEY = 0

        val HISTORY_KEY = 1
        val CAMERA_KEY = 2
        val FAVORITE_KEY = 3

        val LIGHT_KEY = 4
        val DOOR_KEY = 5
        val THERMOSTAT_KEY = 6
        val HIK_DOORBELL_KEY = 7
    }

    /**
     * Starts from the host activity's error level at construction time.
     */
    override var errorLevel = ErrorLevel(hostActivity.errorLevel)

    override var localScope: CoroutineScope? = CoroutineScope(Dispatchers.Main)
}
