// Stand-in for Anko (org.jetbrains.anko, not served): the androidx pieces - starting activities
// from a Fragment (results come back to the fragment), and the
// DrawerLayout / SwipeRefreshLayout builders.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.wrapContent

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

open class _DrawerLayout(ctx: Context) : DrawerLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: DrawerLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = DrawerLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun Activity.drawerLayout(init: _DrawerLayout.() -> Unit = {}): _DrawerLayout = ankoView(::_DrawerLayout, 0, init)

inline fun ViewManager.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout =
    ankoView(::SwipeRefreshLayout, 0, init)
