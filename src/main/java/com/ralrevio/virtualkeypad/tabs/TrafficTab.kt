/*
 * Shows one plot per traffic-count zone of daily counts over a 30-day window. onCreateView builds
 * a fixed header and a scrolling column, then fetches the counts under uiTryTo and passes them to
 * render. render clears the column and, for each zone with data, adds a title and a PlotView. The
 * tab is available only while TrafficCountManager reports counting enabled.
 */
package com.ralrevio.virtualkeypad.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.managers.TrafficCountManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import com.ralrevio.virtualkeypad.models.TrafficData
import com.ralrevio.virtualkeypad.views.PlotView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.joda.time.Days
import org.joda.time.LocalDate
import java.util.AbstractMap

/**
 * Daily people counts of each traffic-count zone over the last 30 days, one plot per zone.
 */
class TrafficTab : Tab() {
    /**
     * The column inside the ScrollView that render refills. It is assigned in onCreateView, so
     * render must not run before that.
     */
    private lateinit var list: LinearLayout

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.label_traffic_count)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_running)

    override fun available() = TrafficCountManager.isEnabled

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = container?.context ?: return null
        val root = context.verticalLayout {
            id = R.id.section_root
            textView { id = R.id.panel_label }
            textView { id = R.id.page_name; textSize = 20f; padding = dip(10) }
        }
        list = context.verticalLayout { padding = context.dip(10) }
        // The scroll view takes the rest of the root, so a long list of plots scrolls below the
        // fixed header.
        root.addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(matchParent, matchParent))
        setDefaultViews(root, true)
        uiTryTo { render(ZoneInformationManager.getTrafficCounts()) }
        return root
    }

    private fun render(counts: Map<Int, TrafficData>) {
        // Clears earlier plots, so a second render does not stack duplicates.
        list.removeAllViews()
        // With today as day 0, end is day 1 and start is day -29. The window therefore covers
        // today and the 29 days before it; which ends are included is up to getDateRange.
        val end = LocalDate.now().plusDays(1)
        val start = end.minusDays(30)
        // A null zone list draws nothing. A zone with no entry in counts, or a null range, is
        // skipped, and its title is not added either.
        for (zone in ZoneInformationManager.trafficZones ?: emptyList()) {
            val days = counts[zone.number]?.getDateRange(start, end) ?: continue
            list.textView(zone.name) { textSize = 16f; textColor = Colors.get(R.color.high_contrast_text) }
            val plot = PlotView(list.context)
            // x is the day's offset from the start of the window, y that day's count.
            plot.minX = 0
            // The x range 0 to 30 spans the whole window; a count on the start day sits at x 0.
            plot.maxX = 30
            plot.points = days.entries.map {
                // Each day's x is its distance from start. For example, a count of 12 seven days
                // after start becomes the point (7, 12).
                AbstractMap.SimpleEntry(Days.daysBetween(start, it.key).days.toLong(), it.value.toLong())
            }.toSet()
            // The y range tops out at the busiest day; a zone with no days passes 0.
            plot.setYRange(days.values.maxOrNull()?.toLong() ?: 0)
            list.addView(plot, LinearLayout.LayoutParams(matchParent, list.context.dip(200)))
        }
    }

    companion object {
        fun key(): String = "Traffic"
    }
}
