// Stand-in for Anko (org.jetbrains.anko, not served): setter functions the code imports by
// name. setTextResource and setHintResource do the work; the other three share a name with the
// view's own member, which always wins, so they only let those imports resolve.
package org.jetbrains.anko

import android.view.View
import android.widget.TextView

fun TextView.setTextResource(id: Int) = setText(id)
fun TextView.setHintResource(id: Int) = setHint(id)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun TextView.setTextColor(color: Int) = this.setTextColor(color)
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun View.setBackgroundColor(color: Int) = this.setBackgroundColor(color)
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun View.setBackgroundResource(id: Int) = this.setBackgroundResource(id)
