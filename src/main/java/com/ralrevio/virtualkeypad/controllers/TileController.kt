/*
 * Holds the views of one grid tile, looked up once from the tile view, and resets or styles them
 * when the tile is reused. clear blanks the text, colors and background and sizes the icon by the
 * layout format, while highlightControls colors the controls bar and pads it.
 */
package com.ralrevio.virtualkeypad.controllers

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.views.GridAdapter

class TileController( var tile: View) {

    var controls: View = ViewHelper.find(tile, R.id.controls_layout)
    /**
     * Nullable, so clear checks it before removing the image.
     */
    var background: ImageView? = ViewHelper.find(tile, R.id.background)
    var name: TextView = ViewHelper.find(tile, R.id.name)
    var icon: TextView = ViewHelper.find(tile, R.id.icon)

    fun clear(format: GridAdapter.Format?) {
        controls.background = null

        if (background != null) {
            background!!.setImageDrawable(null)
        }

        name.setTextColor(Colors.get(R.color.tile_text))
        name.text = ""

        icon.setTextColor(Colors.get(R.color.tile_icon))
        icon.text = ""
        // GRID tiles get 75 sp icons, and any other format, including null, gets 50.
        icon.textSize = if (format == GridAdapter.Format.GRID) 75.0f else 50.0f
        name.setTextColor(Colors.get(R.color.tile_text))
    }

    fun highlightControls(){
        controls.setBackgroundColor(Colors.get(R.color.tile_bar))
        // Five dip are converted to pixels, so the padding scales with screen density.
        val padding = ViewHelper.convertDiptoPix(tile.context, 5.0f)
        controls.setPadding(0, padding, 0, padding)
    }
}
