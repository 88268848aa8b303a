/*
 * Abstract base for the menu's tab fragments. When attached, it stores the host as a MenuActivity
 * and links its own error level beneath the activity's. setDefaultViews then fills the shared
 * header from that activity and from the current control system or site. Each permission request
 * is passed on to the same activity. The activity field is set only in onAttach, so calls that use
 * it must come after attach.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.helpers.interfaces.PermissionRequirer
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class Tab : Fragment(), ErrorHandler, PermissionRequirer {
    override var errorLevel: ErrorLevel = ErrorLevel()
    /**
     * Replaced in onCreate, so each creation of the fragment gets its own scope on the Default
     * dispatcher.
     */
    override var localScope: CoroutineScope? = CoroutineScope(Dispatchers.Default)
    internal lateinit var activity: MenuActivity
    open fun available() = true
    abstract fun name(): String
    abstract fun icon(): String
    open fun showMonitoring() = false
    open var refreshable = true
    /**
     * Set the default views
     * @param v The current view
     * @param hideMenu If the menu should be hidden
     */
    protected open fun setDefaultViews(v: View, hideMenu: Boolean) {
        // Both header views are optional, so a layout without them is skipped instead of failing.
        val view: TextView? = v.findViewById(R.id.panel_label)
        // Priority: a selected control system shows its panel name even when a site is also
        // selected. A site alone shows the site name. With neither, the label is empty.
        view?.text =
            if (ControlSystemsManager.currentSystem != null) ControlSystemsManager.panelName else if (
                    SiteManager.currentSite != null) SiteManager.siteName else ""
        ViewHelper.find<TextView>(v, R.id.page_name)
            ?.let { dropdown: TextView ->
                dropdown.text = name()
            }
        // INVISIBLE hides the menu but keeps its layout space. Throws if called before onAttach
        // has set activity.
        activity.menu.visibility = if (hideMenu) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Does the tab handle onBack?
     */
    open fun onBack(): Boolean {
        return false
    }

    /** Does the tab want the passed onActivityResult requests  */
    open fun supportsActivityRequest(requestCode: Int): Boolean {
        return false
    }

    /**
     * Will the tab want extras
     * @param keys Extra keys to test for
     */
    open fun inheritsExtras(keys: Set<String>?): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localScope = CoroutineScope(Dispatchers.Default)
        Logger.log(Logger.Level.INFO, "Lifecycle", "Tab Start: " + javaClass.simpleName)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log(Logger.Level.INFO, "Lifecycle", "Tab Start: " + javaClass.simpleName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.log(Logger.Level.INFO, "Lifecycle", "Tab Attach: " + javaClass.simpleName)
        // Throws ClassCastException if the host is not a MenuActivity.
        activity = getActivity() as MenuActivity
        // Chains this tab's error level under the activity's.
        errorLevel.parent = activity.errorLevel
    }

    override fun onStart() {
        super.onStart()
        Logger.log(Logger.Level.INFO, "Lifecycle", "Tab Start: " + javaClass.simpleName)
    }

    override fun onDetach() {
        Logger.log(Logger.Level.INFO, "Lifecycle", "Tab Detach: " + javaClass.simpleName)
        // Runs clear() while the fragment is still attached, before super.onDetach().
        clear()
        super.onDetach()
    }

    override suspend fun require(
        preemptMap: Map<String, suspend () -> Boolean>,
        permissions: Array<String>,
        block: () -> Unit
    ) {
        // The pre-empt map and permissions are passed to the activity unchanged.
        activity.require(preemptMap, permissions, block = block)
    }

    override fun require(permissions: Array<String>, block: () -> Unit) {
        // The block runs only if the activity invokes its callback.
        activity.require(permissions) { block() }
    }

    override fun require(
        permissions: Array<String>,
        grantHandler: () -> Unit,
        denyHandler: () -> Unit
    ) {
        // The activity decides which handler to run.
        activity.require(permissions, grantHandler = grantHandler, denyHandler = denyHandler)
    }
}
