/*
 * Supplies the rows of a home-screen widget list of events. The factory loads the events for the
 * current system id from WidgetManager when it is created and on every refresh, and keeps them in
 * the service-level events field. Each event becomes a one-line RemoteViews whose text is a
 * localized template filled with the event's formatted date and its message.
 */
package com.ralrevio.virtualkeypad.services

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.Event

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import org.apache.commons.lang3.text.StrSubstitutor

class HomeWidgetEventsService : RemoteViewsService() {

    /**
     * Held on the service rather than the factory and replaced whole by each reload; it starts
     * empty, so getCount returns 0 before the first load.
     */
    internal var events: List<Event> = ArrayList()

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {

        return HomeWidgetEventsViewsFactory(intent)
    }

    internal inner class HomeWidgetEventsViewsFactory(mIntent: Intent) : RemoteViewsService.RemoteViewsFactory {
        var mAppWidgetId: Int = 0
        var d: DateFormat

        init {
            this.mAppWidgetId = mIntent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)

            // From API 18 the skeleton of day, month and two-digit year is reordered to the device
            // locale's convention, for example month first in US English; older versions fall back
            // to the system's short date format for this context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                val bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "d/M/yy")
                d = SimpleDateFormat(bestDateTimePattern, Locale.getDefault())
            } else {
                d = android.text.format.DateFormat.getDateFormat(this@HomeWidgetEventsService)
            }
        }

        override fun onCreate() {
            events = WidgetManager.getWidgetEvents(WidgetManager.getSystemId())
        }

        override fun onDataSetChanged() {
            events = WidgetManager.getWidgetEvents(WidgetManager.getSystemId())
        }

        override fun onDestroy() {}

        override fun getCount(): Int {
            return events.size
        }

        override fun getViewAt(position: Int): RemoteViews? {

            // Guards against a position past the end of the current list, which can happen if a
            // reload shrank the list after the count was read.
            if (position >= events.size) {
                return null
            }

            val event = events[position]

            val rv = RemoteViews(
                    packageName,
                    R.layout.partial_event_widget)

            val eventMessage = event.message
            val dateString = d.format(event.dateTime.toDate())
            val eventText = getString(R.string.event_dated_message)

            val values = HashMap<String, String>()
            values.put("date", dateString)
            values.put("message", eventMessage)


            // StrSubstitutor replaces the ${date} and ${message} placeholders in the resource
            // string with the map values; a placeholder with no matching key is left as written.
            val eventFinal = StrSubstitutor(values).replace(eventText)

            rv.setTextViewText(R.id.eventText, eventFinal)

            return rv
        }

        override fun getLoadingView(): RemoteViews? {
            return null
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }
    }
}
