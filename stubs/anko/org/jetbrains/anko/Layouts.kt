// Stand-in for Anko (org.jetbrains.anko, not served): the layout classes the DSL builds into.
// Each adds lparams for its children, which sets the child's LayoutParams of that layout's own
// kind and returns the child; plus the LayoutParams shorthands the code uses.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float = 0f,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }

    // Rules for use inside lparams {} without an import (the top-level ones below serve imports).
    fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(ALIGN_PARENT_BOTTOM)
    fun RelativeLayout.LayoutParams.alignParentStart() = addRule(ALIGN_PARENT_START)
    fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(ALIGN_PARENT_END)
    fun RelativeLayout.LayoutParams.centerInParent() = addRule(CENTER_IN_PARENT)
    fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(CENTER_HORIZONTAL)
    fun RelativeLayout.LayoutParams.leftOf(view: View) = addRule(LEFT_OF, idOf(view))
    fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RIGHT_OF, idOf(view))
}

open class _HorizontalScrollView(ctx: Context) : HorizontalScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

var ViewGroup.MarginLayoutParams.margin: Int
    get() = leftMargin
    set(v) = setMargins(v, v, v, v)

var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = topMargin
    set(v) { topMargin = v; bottomMargin = v }

var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = leftMargin
    set(v) { leftMargin = v; rightMargin = v }

fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)

// leftOf/rightOf need the other view's id; a view without one is given one.
internal fun idOf(view: View): Int {
    if (view.id == View.NO_ID) view.id = View.generateViewId()
    return view.id
}
