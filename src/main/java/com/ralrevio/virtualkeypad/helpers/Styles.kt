/*
 * Anko layout extensions that add styled views to a ViewManager: each one creates the view,
 * applies a shared single-line, centered, 5dp-padded style, then runs the caller's init block so
 * it can override that style. The icon builders set their glyph text after init, so the icon-font
 * glyph is always the text shown.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.View
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

fun ViewManager.textField(init: EditText.()->Unit) = editText {
	backgroundResource = R.drawable.text_field
	textColor = Colors.get(R.color.black_text)
	padding = dip(5)
	setMaxLines(1)
	singleLine = true
	setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
	init()
}

fun ViewManager.dmpIcon(icon: Int, init: TextView.() -> Unit) = textView {
	typeface = Fonts.dmpIcons
	textColor = Colors.get(R.color.accent_text)
	padding = dip(5)
	setMaxLines(1)
	singleLine = true
	setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
	init()
	setText(icon)
}

fun ViewManager.favIcon(icon: String?, init: TextView.() -> Unit) = textView {
	val ctx = VirtualKeypadApplication.instance
	// A null icon and an unknown name both yield 0 from this chain; for example, "Home" looks up
	// the string resource dmpicon_fav_home.
	var newID: Int? = icon?.toLowerCase()?.let {
		ctx.resources.getIdentifier("dmpicon_fav_" + it, "string", ctx.packageName)
	} ?: 0

	// Falls back to the generic favorite glyph when no matching resource exists.
	if(newID == 0)
	{
		newID = R.string.dmpicon_fav_favorite
	}

	typeface = Fonts.dmpIcons
	textColor = Colors.get(R.color.accent_text)
	padding = dip(5)
	setMaxLines(1)
	singleLine = true
	setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
	init()
	setText(newID !!)
}

fun ViewManager.expandArrow(init: TextView.() -> Unit) = textView {
	typeface = Fonts.dmpIcons
	textColor = Colors.get(R.color.accent_text)
	padding = dip(5)
	setMaxLines(1)
	singleLine = true
	setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
	textSize = 25f

	// This overrides the accent color set above, so arrows default to the secondary high-contrast
	// color.
	textColor = Colors.get(R.color.high_contrast_text_secondary)
	init()
	setText(R.string.dmpicon_expand)
}

fun ViewManager.dmpIcon(icon: Int) = textView {
	typeface = Fonts.dmpIcons
	textColor = Colors.get(R.color.accent_text)
	padding = dip(5)
	setMaxLines(1)
	singleLine = true
	setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
	setText(icon)
}
