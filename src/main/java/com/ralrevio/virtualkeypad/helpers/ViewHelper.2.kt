package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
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
import org.jetbrains.anko.textColor
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import veg.mediaplayer.sdk.MediaPlayer

/**
 * Styling is applied before init so init can override it, but setText(text) runs last, so the text
 * argument always wins over any text set inside init.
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
 * The icon, zero padding, size and colours are defaults; init runs after them and may replace any
 * of them.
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
 * lparams here takes LinearLayout params, which is why this only extends _LinearLayout. The bar is
 * full width and a fixed 50dp high.
 */
inline fun _LinearLayout.backBar(init: _RelativeLayout.() -> Unit) = relativeLayout {
    backgroundColor = Colors.get(R.color.navbar);
    init()
}.lparams(matchParent, dip(50));

inline fun ViewManager.fullGrownListView(init: FullGrownListView.() -> Unit) = ankoView({ FullGrownListView(it) }, 0, init);

inline fun ViewManager.fullGrownGridView(init: FullGrownGridView.() -> Unit) = ankoView({ FullGrownGridView(it) }, 0, init);

// Moves the view so that it sits directly before old
fun ViewGroup.addBefore(new: View, old: View) {
    // Removing first makes indexOfChild(old) read the index after new is gone, so new lands
    // directly before old whether it started before or after it. If old is not a child,
    // indexOfChild gives -1 and addView appends new at the end.
    removeView(new)
    addView(new, indexOfChild(old))
}

inline fun ViewManager.squareLayout(init: SquareLayout.() -> Unit) = ankoView({ SquareLayout(it) }, 0, init);

/**
 * This builds a SquareLayout from a Context rather than inside a parent. Theme 0 uses the context
 * without a theme wrapper.
 */
inline fun Context.squareLayout(init: SquareLayout.() -> Unit) = ankoView({ SquareLayout(it) }, theme = 0, init = init);

/**
 * The suspend handler runs in a GlobalScope coroutine on the main thread, so it is not cancelled
 * when the dialog or its screen goes away.
 */
inline fun AlertBuilder<*>.okButton(noinline handler: suspend (DialogInterface) -> Unit) = positiveButton(R.string.ok) { GlobalScope.launch(Dispatchers.Main) { handler(it) } }

inline fun ViewManager.aspectRatioFrameLayout(init: AspectRatioFrameLayout.() -> Unit) = ankoView({ AspectRatioFrameLayout(it) }, 0, init);

inline fun ViewManager.mediaPlayer(init: MediaPlayer.() -> Unit) = ankoView({ MediaPlayer(it) }, 0, init);

inline fun ViewManager.verticalSeekBar(init: VerticalSeekBar.() -> Unit) = ankoView({ VerticalSeekBar(it) }, 0, init);

inline fun ViewManager.horizontalSeekBar(init: HorizontalSeekBar.() -> Unit) = ankoView({ HorizontalSeekBar(it) }, 0, init);

inline fun ViewManager.presetIcon(init: TextView.() -> Unit) = ankoView({ TextView(it) }, 0, {
    typeface = Fonts.dmpIcons;
    background = null;
    isAllCaps = true;
    setText(R.string.dmpicon_crosshairs);
    // These are raw pixels, unlike the dip values used elsewhere.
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
 * A Button is created, but init and the return type only expose TextView members.
 */
inline fun ViewManager.cameraControl(init: TextView.() -> Unit): TextView = ankoView({ Button(it) }, 0, {
    typeface = Fonts.ionicons;
    background = null;
    textSize = 54f;
    textColor = Colors.get(R.color.high_contrast_text);
    init()
});

inline fun ViewManager.fullGrownListView() = ankoView({ FullGrownListView(it) }, 0) {};

inline fun ViewManager.fullGrownGridView() = ankoView({ FullGrownGridView(it) }, 0) {};
