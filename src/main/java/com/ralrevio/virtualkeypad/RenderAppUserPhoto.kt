/*
 * Shows the person's photo through ViewHelper.drawCirclular when one is loaded; otherwise it draws
 * the user glyph from the dmpicons font in black at size 60 and shows that bitmap instead.
 */
package com.ralrevio.virtualkeypad

import android.graphics.drawable.BitmapDrawable

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper

/**
 * Try to draw person photo into the view if available,
 * otherwise replace with default icon
 */
suspend fun UserOverviewActivity.renderAppUserPhoto() {
    if (personPhoto !== null)
        // personPhoto is read again with !!, so it must still be set here after the null check.
        photoView.setImageBitmap(ViewHelper.drawCirclular(personPhoto!!))
    else {
        val font = ResourcesCompat.getFont(this, R.font.dmpicons)
        val color = Colors.get(R.color.black)
        val text = getString(R.string.dmpicon_user)
        val bitmap = ViewHelper.drawText(this, text, 60, color, false, false, font)
        val drawable = BitmapDrawable(resources, bitmap)

        photoView.setImageDrawable(drawable)
    }
}
