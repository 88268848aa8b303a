// Stand-in for Anko (org.jetbrains.anko, not served): starting activities with extras given as
// name-to-value pairs, and bundleOf.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Bundle
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

fun bundleOf(vararg params: Pair<String, Any?>): Bundle = AnkoInternals.bundleOf(params)
