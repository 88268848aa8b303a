/*
 * Supplies the rows of a home-screen widget that lists tappable options. On creation and on each
 * refresh, the factory rebuilds the shared options list from WidgetManager for the current system
 * id, skipping UNSET entries. Each row shows the option name and an icon glyph drawn as a bitmap,
 * and carries fill-in extras that identify the option. The list lives in the companion object, so
 * every factory of this service reads and replaces the same list.
 */
package com.ralrevio.virtualkeypad.services

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.WidgetOption
import com.ralrevio.virtualkeypad.receivers.OptionsWidgetProvider

class HomeWidgetOptionsService : RemoteViewsService() {

    internal val TAG = "HomeWidget"

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {

        return HomeWidgetOptionsViewsFactory(intent)
    }

    internal inner class HomeWidgetOptionsViewsFactory(mIntent: Intent) : RemoteViewsService.RemoteViewsFactory {

        var mAppWidgetId: Int = 0

        init {
            this.mAppWidgetId = mIntent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        override fun onCreate() {
            updateOptions()
        }

        override fun onDataSetChanged() {
            updateOptions()
        }

        fun updateOptions() {
            val systemId = WidgetManager.getSystemId()
            // Reset before the lookup so that a null or empty result leaves an empty list rather
            // than the previous options; this assignment also initializes the lateinit list, and
            // onCreate runs it before any getCount.
            options = ArrayList()

            val dbOptions = WidgetManager.getWidgetOptions(systemId)

            if (dbOptions == null || dbOptions.size < 1) {
                return
            }

            for (option in dbOptions) {
                if (option.type == WidgetOption.TYPE.UNSET) {
                    continue // unset options are not shown
                }

                options.add(option) //add the option to the list

            }


        }

        override fun onDestroy() {

        }

        override fun getCount(): Int {
            return options.size
        }

        override fun getViewAt(position: Int): RemoteViews? {

            if (position >= options.size) {
                return null
            }


            val option = options[position]


            val rv = RemoteViews(
                    packageName,
                    R.layout.partial_widget_option)

            // RemoteViews cannot set a custom font on a TextView, so the icon glyph is rendered
            // with the dmpicons typeface into a bitmap at size 20 and shown as an image.
            val optionIcon = option.getIconValue(this@HomeWidgetOptionsService)
            val typeFace = ResourcesCompat.getFont(this@HomeWidgetOptionsService, R.font.dmpicons)
            val optionColor = Colors.get(R.color.option_widget_text)

            val optionBitmap = ViewHelper.drawText(this@HomeWidgetOptionsService, optionIcon, 20, optionColor, false, false, typeFace)

            rv.setTextViewText(R.id.option_name, option.name)
            rv.setImageViewBitmap(R.id.option_icon, optionBitmap)

            val fillIn = Intent()

            val b = Bundle()
            // setOnClickFillInIntent below merges these extras into the widget's click template;
            // the type travels as the enum's string form, and START_FIRE__ACTION is set to true on
            // every row.
            b.putString(OptionsWidgetProvider.WIDGET_OPTIONS_TYPE_KEY, option.type.toString())
            b.putString(OptionsWidgetProvider.WIDGET_OPTIONS_NUMBER_KEY, option.number)
            b.putString(OptionsWidgetProvider.WIDGET_OPTIONS_NAME_KEY, option.name)
            b.putBoolean(OptionsWidgetProvider.START_FIRE__ACTION, true)

            fillIn.putExtras(b)

            rv.setOnClickFillInIntent(R.id.option_root, fillIn)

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

    companion object {

        /**
         * Shared by all factory instances; each updateOptions call replaces it with a new list, so
         * every factory sees the most recent load.
         */
        internal lateinit var options: MutableList<WidgetOption>
    }
}
