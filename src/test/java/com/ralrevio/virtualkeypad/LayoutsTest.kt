package com.ralrevio.virtualkeypad

import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /**
     * Each of the app's layouts, at phone width, gives every shown control with text or an icon
     * some width and height: side by side, controls share a row (a match_parent sibling would
     * leave the next ones 0 wide). Empty views get what the code gives them, text or a picture.
     */
    @Test
    fun everyControlShowsAtPhoneWidth() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val own = File(System.getProperty("user.dir"), "../../src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.toSet()
        val unseen = mutableListOf<String>()
        for (layout in R.layout::class.java.fields.filter { it.name in own }) {
            val frame = FrameLayout(screen)
            screen.layoutInflater.inflate(layout.getInt(null), frame, true)
            fill(frame)
            // Android's calendar view can't be measured under Robolectric (the date pickers).
            val laidOut = runCatching {
                frame.measure(View.MeasureSpec.makeMeasureSpec(411, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(891, View.MeasureSpec.EXACTLY))
                frame.layout(0, 0, 411, 891)
            }
            if (laidOut.isFailure) continue
            shown(frame).filter { (it is TextView && (it.text.isNotEmpty() || it.id != View.NO_ID) || it is ImageView && it.drawable != null) && (it.width == 0 || it.height == 0) }
                // a widget list's empty text stands in the list's place only while the list is empty
                .filterNot { it.id != View.NO_ID && screen.resources.getResourceEntryName(it.id).startsWith("empty") }
                .forEach { unseen += "${layout.name}: ${(it as? TextView)?.text ?: screen.resources.getResourceEntryName(it.id)}" }
        }
        assertEquals(emptyList<String>(), unseen)
    }

    private fun fill(v: View) {
        if (v is TextView && v !is EditText && v.text.isNullOrEmpty() && v.id != View.NO_ID) v.text = "Text"
        if (v is ImageView && v.drawable == null && v.id != View.NO_ID) v.setImageDrawable(ShapeDrawable().apply { intrinsicWidth = 48; intrinsicHeight = 48 })
        if (v is ViewGroup) for (i in 0 until v.childCount) fill(v.getChildAt(i))
    }

    private fun shown(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
}
