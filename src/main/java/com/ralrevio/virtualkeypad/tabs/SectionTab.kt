/*
 * A base tab that shows a section's items in a list or a two-column grid, with optional
 * pull-to-refresh and a search filter. onCreateView builds the views, wires the swipe and text
 * listeners, creates the option controller, attaches the section and then calls load. load and the
 * refresh listener run inside uiTryTo: setRefreshing switches the empty-view text and spinner,
 * section.collect fetches the items and onLoad follows, while the failure branch only stops the
 * spinner. section must be set before onCreateView, because the list type and the attachment are
 * decided there.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ReorderActivity
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.controllers.TextButtonOptionButtonController
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.fullGrownGridView
import com.ralrevio.virtualkeypad.helpers.fullGrownListView
import com.ralrevio.virtualkeypad.sections.Section

import org.jetbrains.anko.dip
import org.jetbrains.anko.gridView
import org.jetbrains.anko.listView
import org.jetbrains.anko.textResource

abstract class SectionTab : Tab() {

    lateinit var layout: LinearLayout
    var section: Section? = null
    lateinit var listView: AbsListView
    protected open val doRefresh = false // allow pull-to-refresh for list
    protected open val doSearch = false // add search filter branch
    protected open val fullGrown = true
    protected open val searchTextId = R.string.search

    lateinit var searchField: EditText
    lateinit var swipeLayout: SwipeRefreshLayout

    lateinit var contentFrame: ViewGroup
    lateinit var emptyView: TextView
    lateinit var controller: OptionButtonController<*>

    /**
     * The setter uses swipeLayout, a lateinit field, so assigning this before onCreateView throws.
     */
    override var refreshable = true
        set(value) {
            field = value
            swipeLayout.isEnabled = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container no views are built and null is returned.
        container?.let {
            val rootView = inflater.inflate(R.layout.layout_section_tab, container, false)
            layout = rootView.findViewById(R.id.section_root)
            contentFrame = rootView.findViewById(R.id.list_holder)
            emptyView = rootView.findViewById(R.id.empty_view)
            // When refresh is allowed, the empty text prompts the user to pull.
            emptyView.textResource = if (doRefresh) R.string.no_items_found_refresh else R.string.no_items_found
            swipeLayout = rootView.findViewById(R.id.swipeLayout)

            // makeList adds the list inside swipeLayout, so the swipe gesture wraps the list.
            listView = makeList(swipeLayout)
            listView.setEmptyView(emptyView)
            swipeLayout.isEnabled = doRefresh

            if (doRefresh) {
                // Old items are cleared and the adapter notified first, so stale rows vanish
                // before the subclass refresh and the fresh collect; on failure only the spinner
                // is stopped.
                swipeLayout.setOnRefreshListener {
                    uiTryTo({
                        setRefreshing(true)
                        section?.collection?.clear()
                        section?.notifyDataSetChanged()
                        refresh()
                        section?.collect()
                        setRefreshing(false)
                        onLoad()
                    }, {
                        setRefreshing(false)
                    })
                }
            }
            setDefaultViews(layout, false)
            // add filter
            searchField = layout.findViewById(R.id.filterText) as EditText
            searchField.visibility = if (doSearch) View.VISIBLE else View.GONE
            searchField.setHint(searchTextId)
            searchField.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Each edit passes the whole Editable to the section; the section does any
                    // filtering.
                    section?.searchTerm = s
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })

            // Cancelling an option returns the section to ACTIVATE, which also hides the cancel
            // option through setAction.
            controller = TextButtonOptionButtonController(activity.menu)
            controller.onCancel {
                setAction(Section.Action.ACTIVATE)
            }
            section?.action = Section.Action.ACTIVATE
            section?.attachToList(listView)
            setMenu()

            // onResume also calls load, so collect can run twice when the tab first appears.
            load()
            return layout
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        section?.onDestroy()
    }

    protected fun makeList(layout: ViewGroup) : AbsListView {
        // without a section, or when the section asks for a list, use a list; otherwise a grid
        if (section?.useList != false) {
            // Besides returning the view, this assigns the listView field.
            listView = if (fullGrown) layout.fullGrownListView() else layout.listView()
            (listView as ListView).apply {
                divider = ColorDrawable(Colors.get(R.color.background))
                // dip converts 3 density-independent pixels to pixels for the current screen.
                dividerHeight = context.dip(3)
            }
        } else {
            listView = if (fullGrown) layout.fullGrownGridView() else layout.gridView()
            (listView as GridView).apply {
                horizontalSpacing = context.dip(5)
                verticalSpacing = context.dip(5)
                numColumns = 2
            }
        }
        return listView
    }

    open fun load() {
        uiTryTo({
            setRefreshing(true)
            section?.collect()
            setRefreshing(false)
            onLoad()
        }, {
            setRefreshing(false)
        })
    }

    protected open suspend fun refresh() {}

    /**
     * The empty view shows a loading text while busy and the empty message otherwise.
     */
    protected open fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            emptyView.setText(R.string.loading_ellip)
        } else {
            emptyView.setText(if (doRefresh) R.string.no_items_found_refresh else R.string.no_items_found)
        }
        // Posted, so the spinner change runs on the view's message queue rather than immediately.
        swipeLayout.post { swipeLayout.isRefreshing = refreshing }
    }

    /**
     * Only APIError values reach the activity; any other error is dropped.
     */
    protected fun onError(error: Any?) {
        (error as? APIError)?.let {
            activity.onError(it)
        }
    }

    protected open fun setAction(action: Section.Action) {
        section?.action = action
        // The cancel option is shown for every action except ACTIVATE.
        controller.setCancel(action != Section.Action.ACTIVATE)
    }


    /**
     * Back first closes an open controller, then leaves a non-ACTIVATE action; it returns false
     * only when neither applies. With a null section, section?.action is null, which is not
     * ACTIVATE, so back is still reported as handled.
     */
    override fun onBack(): Boolean {
        var handled = false
        if (controller.isActive()) {
            controller.close()
            handled = true
        } else if (section?.action != Section.Action.ACTIVATE) {
            setAction(Section.Action.ACTIVATE)
            controller.reset()
            handled = true
        }
        return handled
    }

    fun addReorder() {
        // The bundle is read when the option is added, but the JSON is built when the option is
        // tapped; without a section an empty string is sent.
        var bundle = section?.bundle
        controller.add(getString(R.string.reorder)) {
            var json = section?.jsonify() ?: ""
            val intent = Intent(getActivity(), ReorderActivity::class.java)
            intent.putExtra(ReorderActivity.ITEM_KEY, json)
            intent.putExtra(ReorderActivity.BUNDLE_KEY, bundle)
            intent.putExtra(ReorderActivity.BACK_KEY, name())
            startActivityForResult(intent, ApplicationActivity.REQUEST_REORDER)
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * The default only forwards to the section.
     */
    open suspend fun onLoad() { section?.onLoad() }

    open fun setMenu() {}

}
