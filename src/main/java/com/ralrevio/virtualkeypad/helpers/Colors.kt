/*
 * Looks up a color resource id through the application's resources, choosing the getColor overload
 * by API level, with a null theme from M on.
 */
package com.ralrevio.virtualkeypad.helpers

import android.os.Build
import com.ralrevio.virtualkeypad.VirtualKeypadApplication

object Colors {
	operator fun get(id: Int): Int {
		return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			VirtualKeypadApplication.instance.resources.getColor(id)
		else VirtualKeypadApplication.instance.resources.getColor(id, null)
	}
}
