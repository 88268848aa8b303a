/*
 * Grid cell for a Profile: search defers to the profile's own match, the sort key is its name, and
 * the type stays UNSET.
 */
package com.ralrevio.virtualkeypad.views

import android.view.View

import com.ralrevio.virtualkeypad.models.Profile

class ProfileGridCell(item: Profile, renderer: (Profile, View, GridAdapter.Action, GridAdapter.Format)->Unit, clickHandler: (Profile, View, GridAdapter.Action)->Unit ) : GridCell<Profile>(item, renderer, clickHandler) {
    override fun match(term: String): Boolean {
        return item.match(term)
    }

    override fun getComparator(): Any? {
        return item.name
    }
}
