// Stand-in for Anko (org.jetbrains.anko, not served): property-style setters over real view
// calls, dip(), and find(). A *Resource property cannot be read back from Android, so reading
// one fails loudly rather than inventing a value.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Throws UnsupportedOperationException, where Anko's getter-less properties throw its own
 * AnkoException.
 */
@PublishedApi internal fun writeOnly(name: String): Nothing = throw UnsupportedOperationException("$name can only be set")

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/**
 * In Anko, reading backgroundColor, padding, horizontalPadding or verticalPadding throws; here
 * they read the ColorDrawable's color (else 0), or the left or top padding.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = writeOnly("backgroundResource")
    set(v) = setBackgroundResource(v)

var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

var View.horizontalPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, v, paddingBottom)

var View.verticalPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, v)

var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.textResource: Int
    get() = writeOnly("textResource")
    set(v) = setText(v)

var TextView.hintResource: Int
    get() = writeOnly("hintResource")
    set(v) = setHint(v)

var TextView.singleLine: Boolean
    get() = isSingleLine
    set(v) = setSingleLine(v)

var ImageView.imageResource: Int
    get() = writeOnly("imageResource")
    set(v) = setImageResource(v)

var ImageView.imageBitmap: Bitmap?
    get() = (drawable as? BitmapDrawable)?.bitmap
    set(v) = setImageBitmap(v)
