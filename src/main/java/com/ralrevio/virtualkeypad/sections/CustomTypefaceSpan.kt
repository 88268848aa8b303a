/*
 * Applies a fixed typeface to text for both drawing and measuring. Any bold or italic style that
 * the paint's previous typeface had but the new one lacks is faked on the paint.
 */
package com.ralrevio.virtualkeypad.sections

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(
    private val typeface: Typeface
) : MetricAffectingSpan() {

    override fun updateDrawState(drawState: TextPaint) {
        apply(drawState)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        // A paint without a typeface counts as normal style. For example, an old style of
        // BOLD_ITALIC (3) and a new style of ITALIC (2) give fake = 1, so only bold is faked.
        val oldStyle: Int = paint.typeface?.style ?: 0
        // Styles the old typeface had but the new one lacks are faked
        val fake = oldStyle and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            // A skew of -0.25 slants the glyphs to imitate italic.
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
