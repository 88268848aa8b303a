/*
 * A password field with a show/hide icon at its right edge that switches between masked and plain
 * text when the icon area is tapped while the field is focused. With dmpRequiresFocus true, the
 * icon appears only while the field has focus. When the XML attribute sets it false, the icon is
 * added during construction and the focus listener leaves it alone. The icon always follows the
 * current transformation method: the dim show icon while masked, the dark hide icon while
 * readable.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.ViewHelper

class PasswordView : AppCompatEditText {
    /**
     * Read from the PasswordView_dmpRequiresFocus attribute with a default of true; the focus
     * listener checks it on every focus change.
     */
    var dmpRequiresFocus: Boolean = true

    /**
     * Chains to the three-argument constructor with editTextStyle so the field keeps the standard
     * EditText styling.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.editTextStyle)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (view is PasswordView && dmpRequiresFocus) {
                    if (hasFocus) {
                        val isPasswordHidden =
                            view.transformationMethod == PasswordTransformationMethod.getInstance()
                        setDrawable(this@PasswordView.context, isPasswordHidden)
                        view.compoundDrawablePadding =
                            (10 * resources.displayMetrics.density + 0.5f).toInt()
                    } else {
                        view.compoundDrawablePadding = 0
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                }
            }
        })

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PasswordView,0, 0
        ).apply {

            dmpRequiresFocus = getBoolean(R.styleable.PasswordView_dmpRequiresFocus, true)
            // When focus is not required, the icon is drawn up front, because the focus listener
            // will never add it.
            if (!dmpRequiresFocus) {
                val isPasswordHidden =
                    this@PasswordView.transformationMethod == PasswordTransformationMethod.getInstance()
                setDrawable(context, isPasswordHidden)
                this@PasswordView.compoundDrawablePadding =
                    (10 * this@PasswordView.resources.displayMetrics.density + 0.5f).toInt()
            }
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // totalPaddingRight includes the right compound drawable and its padding, so this matches
        // touches on the icon strip, but only while the field is focused.
        val requiresFocusIntercept: Boolean =  isFocused && event != null && event.x >= width - totalPaddingRight

        if(!requiresFocusIntercept)
            return super.onTouchEvent(event)

        // Only ACTION_DOWN toggles, yet returning true also consumes the rest of the gesture in
        // that strip, so it never reaches the EditText's cursor handling.
        if (event!!.action == MotionEvent.ACTION_DOWN) {
            togglePasswordVisibility()
        }

        return true
    }

    private fun setDrawable(c: Context, usePasswordShowIcon: Boolean) {
        // true picks the show icon in the dimmer color, false picks the hide icon in the darker
        // color.
        val id: Int = if (usePasswordShowIcon) R.string.dmpicon_show else R.string.dmpicon_hide
        val str: String = c.getString(id)
        val color: Int = if (usePasswordShowIcon) R.color.transparent_black_text else R.color.black_text
        val b: Int = Colors.get(color)
        val bitmap = ViewHelper.drawText(c, str, 20, b, false, false, Fonts.dmpIcons)

        // Replaces all compound drawables with just this right-side one.
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, BitmapDrawable(resources, bitmap), null);
    }

    private fun togglePasswordVisibility() {
        // The selection is saved here and restored after the transformation method changes, so the
        // cursor stays where the user left it.
        val s = selectionStart
        val e = selectionEnd
        val isPasswordHidden =
            transformationMethod == PasswordTransformationMethod.getInstance()

        transformationMethod = if (isPasswordHidden) {
            HideReturnsTransformationMethod.getInstance()
        } else {
            PasswordTransformationMethod.getInstance()
        }

        setSelection(s, e)

        // Passes the new state: if the text was masked and is now readable, isPasswordHidden was
        // true, so false selects the hide icon.
        setDrawable(context, !isPasswordHidden)
    }


}
