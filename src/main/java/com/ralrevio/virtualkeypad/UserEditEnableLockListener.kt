/*
 * A single shared click listener whose click handler does nothing.
 */
package com.ralrevio.virtualkeypad

import android.view.View

object UserEditEnableLockListener : View.OnClickListener{
    override fun onClick(v: View?) {
    }
}
