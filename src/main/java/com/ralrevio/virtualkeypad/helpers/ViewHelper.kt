/*
 * Provides shared view helpers. These cover recursive disabling, one switch per control system,
 * icon glyph lookup through string resource names, colour blending, text and circular bitmaps,
 * paired slide animations, password masking toggles, and padding and margin setters. A second
 * group of Anko builders creates styled buttons, icon labels and custom views inside layout
 * blocks. Most of them apply default styling first and then run the caller's init block, so init
 * can override those defaults. The object holds no state of its own and reads the application
 * singleton, ControlSystemsManager.currentSystem, Colors and Fonts where needed.
 */
package com.ralrevio.virtualkeypad.helpers

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.Thermostat

import org.jetbrains.anko.textColor

import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewManager
import android.widget.Button
import com.ralrevio.virtualkeypad.views.FullGrownGridView
import com.ralrevio.virtualkeypad.views.FullGrownListView
import com.ralrevio.virtualkeypad.views.HorizontalSeekBar
import com.ralrevio.virtualkeypad.views.SquareLayout
import com.ralrevio.virtualkeypad.views.VerticalSeekBar
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import veg.mediaplayer.sdk.MediaPlayer

object ViewHelper {

    /**
     * Disables every descendant depth-first, but leaves the group passed in enabled. An empty
     * group makes the range 0..-1, so nothing happens.
     */
    fun disableViewGroup(group: ViewGroup) {
        for (i in 0..group.childCount - 1) {
            val child = group.getChildAt(i)
            child.isEnabled = false
            if (child is ViewGroup) {
                disableViewGroup(child)
            }
        }
    }

    /**
     * One switch per system, labelled with its name, added to list; keyed by system id. The
     * current system starts switched on.
     */
    fun renderApplyToSystems(activity: Activity, list: LinearLayout, systems: List<ControlSystem>): Map<Int, Switch> {
        list.removeAllViews()
        // With duplicate ids, both switches are added to the list, but the map keeps only the
        // later one. If currentSystem is null, no switch starts checked.
        return systems.associate { system ->
            val switch = Switch(activity)
            switch.text = system.name
            switch.isChecked = system.id == ControlSystemsManager.currentSystem?.id
            list.addView(switch)
            system.id to switch
        }
    }

    /**
     * The caller picks T. A view with that id but of another type fails at the use site with a
     * ClassCastException, not here.
     */
    fun <T : View> find(parent: View, id: Int): T {
        return parent.findViewById<T>(id)
    }

    fun <T : View> find(parent: Activity, id: Int): T {
        return parent.findViewById<T>(id)
    }

    fun thermostatBackground(v: View, t: Thermostat) {
        // The match is exact and case-sensitive. Any other mode, including null or lowercase,
        // falls back to the gray colour.
        when (t.mode) {
            "HEAT" -> v.setBackground(ContextCompat.getDrawable(v.context, R.drawable.warm_gradient))
            "COOL" -> v.setBackground(ContextCompat.getDrawable(v.context, R.drawable.cool_gradient))
            else -> v.setBackgroundColor(Colors.get(R.color.gray))
        }
    }

    fun setIcon(view: TextView, icon: String) {
        view.setText(getFavoriteIcon(icon))
    }

    /**
     * Builds a resource name from the icon, for example "Home" becomes "dmpicon_fav_home".
     * getIdentifier returns 0 when no such string exists, so unknown or null icons keep the
     * default favorite glyph.
     */
    fun getFavoriteIcon(icon: String?): Int {
        val app = VirtualKeypadApplication.instance
        var id = R.string.dmpicon_fav_favorite
        icon?.let {
            val str = "dmpicon_fav_" + it.toLowerCase()
            val nid = app.getResources().getIdentifier(str, "string", app.getPackageName())
            if (nid != 0) {
                id = nid
            }
        }
        return id
    }

    /**
     * Blends each channel linearly by level/max using integer division. For example, off black, on
     * (200,100,50), level 1 and max 4 gives (50,25,12). Alpha is dropped, because Color.rgb makes
     * the result opaque. A max of 0 throws ArithmeticException.
     */
    fun interpolate(off: Int, on: Int, level: Int, max: Int): Int {
        val r = (Color.red(off) * (max - level) + Color.red(on) * level) / max
        val g = (Color.green(off) * (max - level) + Color.green(on) * level) / max
        val b = (Color.blue(off) * (max - level) + Color.blue(on) * level) / max
        return Color.rgb(r, g, b)
    }

    fun convertDiptoPix(context: Context, dip: Float): Int {
        // Scales by display density and truncates toward zero. For example, 10 dip at density
        // 2.625 gives 26.25, which becomes 26 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dip,
            context.getResources().displayMetrics)
            .toInt()
    }

    /**
     * Draws a circle as a mask on a transparent bitmap. SRC_IN then keeps source pixels only where
     * the circle was painted. The radius is half the height and is centred on the bitmap.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val color = -12434878
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, bitmap.height / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    fun drawText(context: Context?,
                 text: String?,
                 fontSizeSP: Int,
                 color: Int,
                 bold: Boolean,
                 isRTL: Boolean,
                 typeface: Typeface?): Bitmap {
        // Sizes the bitmap to the measured text plus a margin of one tenth of the font size on
        // each side. For example, 20 at density 2 gives fontSize 40, margin 4, height 48 and
        // baseline y 40.
        var text = text
        val width: Int
        var bitmap: Bitmap
        if (text == null) {
            text = ""
        }
        // A null context yields a 1x1 ARGB_4444 bitmap, so callers always get a non-null bitmap.
        if (context != null) {
            var fontSize = convertDiptoPix(context, fontSizeSP.toFloat())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            paint.style = Paint.Style.FILL
            paint.typeface = typeface
            paint.textSize = fontSize.toFloat()
            paint.color = color
            paint.isFakeBoldText = bold

            var x = fontSize / 10
            var y = fontSize
            width = (paint.measureText(text).toInt() + x * 2)
            val height = x * 2 + fontSize
            // For right-to-left text, the anchor moves to the right margin with right alignment,
            // and the baseline is raised. For example, y 40 becomes 30, because 40/1.3 = 30.77 is
            // truncated.
            if (isRTL) {
                paint.textAlign = Paint.Align.RIGHT
                x = width - x
                y = (y / 1.3).toInt()
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
        }
        else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444)
        }
        return bitmap
    }

    /**
     * CLAMP tiling with a circle of radius min(width, height)/2 crops to the largest centred
     * circle. The corners of the new ARGB_8888 output stay transparent. A null source returns
     * null.
     */
    fun drawCirclular(src: Bitmap?): Bitmap? {
        src?.let {
            val output = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val paint = Paint()
            paint.shader = shader
            paint.isAntiAlias = true
            val canvas = Canvas(output)
            canvas.drawCircle(src.width.toFloat() / 2, src.height.toFloat() / 2, Math.min(src.width, src.height).toFloat() / 2, paint)
            return output
        }
        return null
    }

    fun keepViewAwake(dialog: Dialog) {
        // Throws NullPointerException if the dialog has no window.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Both animations run for 300 ms so they stay in step. The views must already be laid out,
     * because widths are 0 before layout.
     */
    fun slideOn(viewToMove: View, viewToSlide: View, background: View) {
        // The horizontal offset is the background width minus its end padding, the moving view's
        // width and its paddings. For example, 300-10-80-5-5 gives 200 px. fillAfter keeps the
        // view drawn there, but a view animation does not change its layout position.
        var animation = TranslateAnimation(0f, (background.width - background.paddingEnd - viewToMove.width - viewToMove.paddingEnd - viewToMove.paddingStart).toFloat(), 0f, 0f)
        animation.setFillAfter(true)
        animation.setDuration(300)
        viewToMove.startAnimation(animation)
        // Given one value, the animator runs from 0 up to it. Each frame writes the width back
        // through setLayoutParams so the view is laid out again.
        var heightAnim = ValueAnimator.ofInt(background.width - viewToMove.paddingEnd - viewToMove.paddingStart)
        heightAnim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                val value = heightAnim.getAnimatedValue() as Int
                viewToSlide.layoutParams.apply {
                    width = value
                    viewToSlide.setLayoutParams(this)
                }
            }
        })
        heightAnim.setDuration(300)
        heightAnim.start()
    }

    fun slideOff(viewToMove: View, viewToSlide: View, background: View) {
        // Starts from the same offset that slideOn computes, so it mirrors that animation back to
        // 0. It relies on the sizes not having changed since then.
        var animation = TranslateAnimation((background.width - background.paddingEnd - viewToMove.width - viewToMove.paddingEnd - viewToMove.paddingStart).toFloat(), 0f, 0f, 0f)
        animation.setFillAfter(true)
        animation.setDuration(300)
        viewToMove.startAnimation(animation)
        // Shrinks from the view's current width to 0 over the same 300 ms.
        var heightAnim = ValueAnimator.ofInt(viewToSlide.width, 0)
        heightAnim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                val value = heightAnim.getAnimatedValue() as Int
                viewToSlide.layoutParams.apply {
                    width = value
                    viewToSlide.setLayoutParams(this)
                }
            }
        })
        heightAnim.setDuration(300)
        heightAnim.start()
    }

    fun togglePasswordVisibility(c: Context, passwordText: EditText, showHideBtn: TextView) {
        // The selection is captured before the change and restored afterwards, so the cursor and
        // selection stay where they were.
        val start = passwordText.selectionStart
        val end = passwordText.selectionEnd
        // Compares by identity, so only the shared singleton counts as masked. A separately
        // created instance, like the one toggleViewVisibility sets, reads as unmasked.
        val hiding = (passwordText.transformationMethod == PasswordTransformationMethod.getInstance())
        passwordText.transformationMethod = if (hiding) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        passwordText.setSelection(start, end)
        showHideBtn.textColor = Colors.get(if (hiding) R.color.black else R.color.transparent_black)
        showHideBtn.text = c.getString(if (hiding) R.string.dmpicon_hide else R.string.dmpicon_show)
    }

    fun toggleViewVisibility(context: Context, showBtn: TextView, v: EditText, num: String?) {
        // Reveals only when the field is masked and num is non-null. Revealing replaces the field
        // text with num and puts the cursor at its end. Every other case applies masking and keeps
        // the old selection.
        val hiding = (v.transformationMethod is PasswordTransformationMethod)
        showBtn.text = context.getString(if (hiding && num != null) R.string.hide else R.string.show)
        var start = v.selectionStart
        var end = v.selectionEnd

        if (hiding && num != null) {
            v.transformationMethod = HideReturnsTransformationMethod.getInstance()
            v.setText(num)
            start = v.text.length
            end = start
        }
        else {
            v.transformationMethod = PasswordTransformationMethod()
        }
        v.setSelection(start, end)
    }

    fun setBottomPadding(c: Context, v: View, desiredBottomPaddingDp: Int) {
        // Converts dp to pixels by truncation. For example, 16 dp at density 1.5 gives 24 px. Only
        // the bottom padding changes.
        val paddingDp = desiredBottomPaddingDp
        val density = c.resources.displayMetrics.density
        val paddingPixel = (paddingDp * density).toInt()
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingPixel)
        v.invalidate()
    }

    fun setBottomMargin(c: Context, v: View, desiredBottomMarginPx: Int): Boolean {
        var marginLayoutParams: ViewGroup.MarginLayoutParams
        // Only LinearLayout and RelativeLayout parameters are handled. Any other kind returns
        // false and leaves the view untouched. The margin is applied in raw pixels.
        marginLayoutParams = when (v.layoutParams) {
            is LinearLayout.LayoutParams -> v.layoutParams as LinearLayout.LayoutParams
            is RelativeLayout.LayoutParams -> v.layoutParams as RelativeLayout.LayoutParams
            else -> { return false }
        }

        marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, desiredBottomMarginPx)
        v.layoutParams = marginLayoutParams
        v.invalidate()
        return true
    }

    fun setTopMargin(c: Context, v:View, desiredTopMarginPx: Int): Boolean {
        var marginLayoutParams: ViewGroup.MarginLayoutParams
        // Follows the same rules as setBottomMargin, but replaces only the top margin.
        marginLayoutParams = when (v.layoutParams) {
            is LinearLayout.LayoutParams -> v.layoutParams as LinearLayout.LayoutParams
            is RelativeLayout.LayoutParams -> v.layoutParams as RelativeLayout.LayoutParams
            else -> { return false }
        }
        marginLayoutParams.setMargins(marginLayoutParams.leftMargin, desiredTopMarginPx, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin)
        v.layoutParams = marginLayoutParams
        v.invalidate()
        return true
    }

    fun getAppUsableScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.getDefaultDisplay()
        val size = Point()
        // Fills the Point with the default display size that getSize reports, in pixels.
        display.getSize(size)
        return size
    }

    fun usingDarkMode(): Boolean {
        var context = VirtualKeypadApplication.instance.getApplicationContext()
        // A missing context or configuration gives 0, which counts as not dark.
        var currentNightMode = context?.resources?.configuration?.uiMode ?: 0
        return currentNightMode and Configuration.UI_MODE_NIGHT_YES == Configuration.UI_MODE_NIGHT_YES
    }
}

/**
 * Styling is applied before init so init can change it. The text resource is set after init, so it
 * always replaces any text that init assigned.
 */
inline fun ViewManager.outlineButton(text: Int, init: Button.() -> Unit) = ankoView({ Button(it) }, 0, {
    horizontalPadding = dip(10);
    backgroundResource = R.drawable.rounded_accent_border;
    textColor = Colors.get(R.color.accent_text);
    init()
    setText(text)
})

inline fun ViewManager.dmpiconButton(init: Button.() -> Unit) = ankoView({ Button(it) }, 0, {
    typeface = Fonts.dmpIcons;
    init()
});

inline fun ViewManager.dmpiconView(init: TextView.() -> Unit) = ankoView({ TextView(it) }, 0, {
    typeface = Fonts.dmpIcons;
    init()
});

inline fun ViewManager.ioniconButton(init: Button.() -> Unit) = ankoView({ Button(it) }, 0, {
    typeface = Fonts.ionicons;
    init()
});

inline fun ViewManager.ioniconView(init: TextView.() -> Unit) = ankoView({ TextView(it) }, 0, {
    typeface = Fonts.ionicons;
    init()
});

/**
 * Supplies the settings glyph, zero padding, size 25 and an accent border. Each of these can be
 * overridden in init.
 */
inline fun ViewManager.editButton(init: Button.() -> Unit) = ankoView({ Button(it) }, 0, {
    typeface = Fonts.dmpIcons;
    setText(R.string.dmpicon_settings);
    setPadding(0, 0, 0, 0);
    textSize = 25f;
    backgroundResource = R.drawable.accent_border;
    textColor = Colors.get(R.color.accent_text);
    init()
});

/**
 * Supplies a trash glyph, centred, in white on red. As with editButton, init runs last and can
 * override any of it.
 */
inline fun ViewManager.deleteButton(init: Button.() -> Unit) = ankoView({ Button(it) }, 0, {
    typeface = Fonts.dmpIcons;
    setText(R.string.dmpicon_trashcan);
    setPadding(0, 0, 0, 0);
    textSize = 25f;
    backgroundColor = Colors.get(R.color.red);
    textColor = Colors.get(R.color.white);
    gravity = Gravity.CENTER;
    init()
});

/**
 * Creates a full-width bar 50 dp tall. The lparams call runs after init, so size settings made
 * inside init are replaced.
 */
inline fun _LinearLayout.backBar(init: _RelativeLayout.() -> Unit) = relativeLayout {
    backgroundColor = Colors.get(R.color.navbar);
    init()
}.lparams(matchParent, dip(50));

inline fun ViewManager.fullGrownListView(init: FullGrownListView.() -> Unit) = ankoView({ FullGrownListView(it) }, 0, init);

inline fun ViewManager.fullGrownGridView(init: FullGrownGridView.() -> Unit) = ankoView({ FullGrownGridView(it) }, 0, init);

// Moves the view so that it sits directly before old
fun ViewGroup.addBefore(new: View, old: View) {
    // Removing first and only then looking up the index keeps the position right. For example,
    // [new, a, old] becomes [a, old], old is at index 1, and the result is [a, new, old]. If old
    // is not a child, the index is -1 and new is appended.
    removeView(new)
    addView(new, indexOfChild(old))
}

inline fun ViewManager.squareLayout(init: SquareLayout.() -> Unit) = ankoView({ SquareLayout(it) }, 0, init);

/**
 * Builds a SquareLayout directly on a Context rather than inside a parent layout.
 */
inline fun Context.squareLayout(init: SquareLayout.() -> Unit) = ankoView({ SquareLayout(it) }, theme = 0, init = init);

/**
 * The click returns at once. The suspend handler runs in a GlobalScope coroutine on the main
 * thread, which is not tied to any screen's lifecycle.
 */
inline fun AlertBuilder<*>.okButton(noinline handler: suspend (DialogInterface) -> Unit) = positiveButton(R.string.ok) { GlobalScope.launch(Dispatchers.Main) { handler(it) } }

inline fun ViewManager.aspectRatioFrameLayout(init: AspectRatioFrameLayout.() -> Unit) = ankoView({ AspectRatioFrameLayout(it) }, 0, init);

inline fun ViewManager.mediaPlayer(init: MediaPlayer.() -> Unit) = ankoView({ MediaPlayer(it) }, 0, init);

inline fun ViewManager.verticalSeekBar(init: VerticalSeekBar.() -> Unit) = ankoView({ VerticalSeekBar(it) }, 0, init);

inline fun ViewManager.horizontalSeekBar(init: HorizontalSeekBar.() -> Unit) = ankoView({ HorizontalSeekBar(it) }, 0, init);

/**
 * Styling defaults come before init. The crosshair glyph is set before init too, so init can
 * replace it.
 */
inline fun ViewManager.presetIcon(init: TextView.() -> Unit) = ankoView({ TextView(it) }, 0, {
    typeface = Fonts.dmpIcons;
    background = null;
    isAllCaps = true;
    setText(R.string.dmpicon_crosshairs);
    setPadding(5, 5, 5, 5);
    textSize = 27f;
    textColor = Colors.get(R.color.high_contrast_text);
    init()
});

inline fun ViewManager.buttonLabel(init: TextView.() -> Unit) = ankoView({ TextView(it) }, 0, {
    background = null;
    textSize = 18f;
    textColor = Colors.get(R.color.high_contrast_text);
    init()
});

/**
 * Builds a Button but exposes it only as a TextView, and init receives it with that type.
 */
inline fun ViewManager.cameraControl(init: TextView.() -> Unit): TextView = ankoView({ Button(it) }, 0, {
    typeface = Fonts.ionicons;
    background = null;
    textSize = 54f;
    textColor = Colors.get(R.color.high_contrast_text);
    init()
});

/**
 * Convenience overload with an empty init block.
 */
inline fun ViewManager.fullGrownListView() = ankoView({ FullGrownListView(it) }, 0) {};

inline fun ViewManager.fullGrownGridView() = ankoView({ FullGrownGridView(it) }, 0) {};
