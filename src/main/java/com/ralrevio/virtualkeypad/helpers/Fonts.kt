/*
 * Loads three icon typefaces from the app's font resources through the application instance and
 * keeps each one once it has loaded.
 */
package com.ralrevio.virtualkeypad.helpers

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication

object Fonts {
    private var dmpLarge: Typeface? = null
    private var ion: Typeface? = null

    val dmpLargeIcons: Typeface
        get() {
            if (dmpLarge == null) {
                dmpLarge = ResourcesCompat.getFont(
                    VirtualKeypadApplication.instance,
                    R.font.dmp_large_icon_font
                )
            }

            // Throws if getFont returned null; the null check above only retries loading on the
            // next access.
            return dmpLarge!!
        }


    val ionicons: Typeface
        get() {
            if (ion == null) {
                ion = ResourcesCompat.getFont(
                    VirtualKeypadApplication.instance,
                    R.font.ionicons
                )
            }

            return ion!!
        }

    /**
     * Falls back to the default typeface when loading yields null, and the lazy delegate
     * synchronizes first access.
     */
    val dmpIcons: Typeface by lazy {
        ResourcesCompat.getFont(
            VirtualKeypadApplication.instance,
            R.font.dmpicons
        ) ?: Typeface.DEFAULT
    }

}
