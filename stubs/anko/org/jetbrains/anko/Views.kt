// Stand-in for Anko (org.jetbrains.anko, not served): the view builders. Each makes the real
// Android view through ankoView, so inside a parent it is added to that parent, on a Context it
// stands alone, and on an Activity it becomes the content view.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView(::View, 0, init)

inline fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView(::TextView, 0, init)
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView =
    ankoView(::TextView, 0) { setText(text); init() }
inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}): TextView =
    ankoView(::TextView, 0) { setText(text); init() }

inline fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView(::Button, 0, init)
inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView(::EditText, 0, init)
inline fun ViewManager.checkBox(init: CheckBox.() -> Unit = {}): CheckBox = ankoView(::CheckBox, 0, init)
inline fun ViewManager.switch(init: Switch.() -> Unit = {}): Switch = ankoView(::Switch, 0, init)
inline fun ViewManager.seekBar(init: SeekBar.() -> Unit = {}): SeekBar = ankoView(::SeekBar, 0, init)
inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView(::ProgressBar, 0, init)

/** theme may be a style (applied as a theme) or a style attribute such as progressBarStyleLarge. */
inline fun ViewManager.themedProgressBar(theme: Int, init: ProgressBar.() -> Unit = {}): ProgressBar {
    // Anko always applies theme by wrapping the context in a ContextThemeWrapper; here an id whose
    // resource type is attr is passed instead as the ProgressBar's defStyleAttr, on the unwrapped
    // parent context.
    val isAttr = AnkoInternals.getContext(this).resources.getResourceTypeName(theme) == "attr"
    return if (isAttr) ankoView({ ProgressBar(it, null, theme) }, 0, init) else ankoView(::ProgressBar, theme, init)
}

inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView(::ImageView, 0, init)
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
    ankoView(::ImageView, 0) { setImageResource(imageResource); init() }

inline fun ViewManager.listView(init: ListView.() -> Unit = {}): ListView = ankoView(::ListView, 0, init)
inline fun ViewManager.gridView(init: GridView.() -> Unit = {}): GridView = ankoView(::GridView, 0, init)
inline fun ViewManager.frameLayout(init: FrameLayout.() -> Unit = {}): FrameLayout = ankoView(::FrameLayout, 0, init)
inline fun ViewManager.horizontalScrollView(init: _HorizontalScrollView.() -> Unit = {}): _HorizontalScrollView =
    ankoView(::_HorizontalScrollView, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView(::_LinearLayout, 0, init)
inline fun Context.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView(::_LinearLayout, 0, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView(::_LinearLayout, 0) { orientation = LinearLayout.VERTICAL; init() }
inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView(::_LinearLayout, 0) { orientation = LinearLayout.VERTICAL; init() }

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = ankoView(::_RelativeLayout, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = ankoView(::_RelativeLayout, 0, init)

/** Inflates layoutId into this parent (with the parent's LayoutParams) and adds it. */
inline fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit = {}): T =
    ankoView({ ctx ->
        @Suppress("UNCHECKED_CAST")
        LayoutInflater.from(ctx).inflate(layoutId, this as? ViewGroup, false) as T
    }, 0, init)
