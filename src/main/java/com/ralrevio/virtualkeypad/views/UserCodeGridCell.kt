package com.ralrevio.virtualkeypad.views

import android.view.View

import com.ralrevio.virtualkeypad.models.UserCode

/**
 * Grid cell for a UserCode: search defers to the code's own match, the sort key is its name, and
 * the type stays UNSET.
 */
class UserCodeGridCell(item: UserCode, renderer: (UserCode, View, GridAdapter.Action, GridAdapter.Format)->Unit, clickHandler: (UserCode, View, GridAdapter.Action)->Unit ) : GridCell<UserCode>(item, renderer, clickHandler) {
    override fun match(term: String): Boolean {
        return item.match(term)
    }

    override fun getComparator(): Any? {
        return item.name
    }

}
