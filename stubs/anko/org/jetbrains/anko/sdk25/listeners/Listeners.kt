// Stand-in for Anko (org.jetbrains.anko, not served): onClick as a plain click listener.
package org.jetbrains.anko.sdk25.listeners

import android.view.View

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)
