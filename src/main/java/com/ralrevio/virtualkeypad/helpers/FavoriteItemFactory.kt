/*
 * Wraps one Favorite as a function of inflater and parent layout, so list code can build each
 * favorite row through one shared call.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.models.Favorite

internal class FavoriteItemFactory(private val favorite:Favorite) : (LayoutInflater, ViewGroup) -> View {
    override fun invoke(inflater: LayoutInflater, layout: ViewGroup): View {
        return ViewBuilder.favorite(favorite, inflater, layout)
    }
}
