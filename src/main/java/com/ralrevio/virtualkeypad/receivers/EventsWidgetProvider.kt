/*
 * Draws and refreshes a home-screen widget that shows event history for one stored control system,
 * or a set-up prompt when history is off or there is no saved login. Layouts are built in the
 * companion, while the instance reacts to broadcasts from the widget's own buttons and to update
 * requests. A refresh shows a spinner, reloads events in the background, then rebuilds every
 * widget and asks the list service to reload its rows. Login and logout callbacks also redraw the
 * widget, so its state follows the session.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.Splash
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.services.HomeWidgetEventsService
import com.ralrevio.virtualkeypad.tabs.UserCodeTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class EventsWidgetProvider: HandlerWidgetProvider() {

    companion object {
        var REFRESH_ACTION = "EventsWidgetProviderWidgetREFRESH"
            private set
        var CONFIGURE_ACTION = "EventsWidgetProviderWidgetLAUNCH"
            private set

        /**
         * Runs once, when the companion is first used, so the callbacks are only registered after
         * the widget code has loaded.
         */
        init {
            LoginManager.onLogin {
                WidgetManager.refreshEventWidget(VirtualKeypadApplication.instance)
            }

            LoginManager.onLogout {
                WidgetManager.refreshEventWidget(VirtualKeypadApplication.instance)
            }
        }

        /**
         * Builds a fresh layout for each id and pushes it, then sends one data-changed notice for
         * all ids so the history list reloads.
         */
        fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (widget in appWidgetIds.indices) {
                val views = buildLayout(context, appWidgetIds[widget])

                appWidgetManager.updateAppWidget(appWidgetIds[widget], views)
            }

            updateEvents(appWidgetManager, appWidgetIds)
        }

        /**
         * Partial update: only the panel name changes, on every widget of this provider, and the
         * other views keep their current state.
         */
        fun updateName(context: Context, manager: AppWidgetManager, name: String) {
            val views = RemoteViews(context.packageName, R.layout.events_widget_layout)

            views.setTextViewText(R.id.panel_name, name)

            manager.partiallyUpdateAppWidget(
                manager.getAppWidgetIds(
                    ComponentName(context, EventsWidgetProvider::class.java)), views)
        }

        fun updateEvents(appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            if (eventsEnabled()) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.history_list)
            }
        }

        /**
         * Kotlin's Boolean.and does not short-circuit, so restoreLogin() is called even when the
         * history flag is false. Both must be true to show events.
         */
        internal fun eventsEnabled(): Boolean = WidgetManager.getSystemId().let { id ->
            WidgetManager.getWidgetHistoryFlag(id)
                .and(LoginManager.restoreLogin())
        }

        private fun buildLayout(context: Context, appWidgetId: Int): RemoteViews {
            val screenIntent = Intent(context, HomeWidgetEventsService::class.java)
                .apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // Intents that differ only in extras count as equal to the system. Encoding
                    // the intent, widget id included, into its data URI gives each widget its own
                    // list adapter.
                    data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
                }

            return RemoteViews(context.packageName, R.layout.events_widget_layout).apply {
                setTextViewText(R.id.no_content,
                    StringHelper.appReplace(context, R.string.set_up_in_virtual_keypad))

                // Both click intents use request code 0, but their actions differ, so they remain
                // separate pending intents. FLAG_UPDATE_CURRENT refreshes their extras in place.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT

                val intent = Intent(context, EventsWidgetProvider::class.java).apply {
                    action = CONFIGURE_ACTION
                    putExtra(CONFIGURE_ACTION, true)
                }

                setOnClickPendingIntent(R.id.no_content,
                    PendingIntent.getBroadcast(context, 0, intent, flags))

                // Events view: hides the prompt, shows the header with the system name and a
                // refresh icon drawn from the icon font, and binds the list to the events service
                // with an empty-state view.
                if (eventsEnabled()) {
                    setViewVisibility(R.id.no_content, View.GONE)
                    setViewVisibility(R.id.header, View.VISIBLE)
                    setTextViewText(R.id.panel_name, WidgetManager.getSystemName())

                    val ionicons = ResourcesCompat.getFont(context, R.font.ionicons)

                    setImageViewBitmap(R.id.refresh,
                        ViewHelper.drawText(context, context.getString(R.string.ionicon_refresh),
                            25, Color.WHITE, false, false, ionicons))

                    val refreshIntent = Intent(context, EventsWidgetProvider::class.java).apply {
                        action = REFRESH_ACTION
                        putExtra(REFRESH_ACTION, true)
                    }

                    setOnClickPendingIntent(R.id.refresh,
                        PendingIntent.getBroadcast(context, 0, refreshIntent, flags))

                    setViewVisibility(R.id.history_layout, View.VISIBLE)
                    setRemoteAdapter(R.id.history_list, screenIntent)
                    setEmptyView(R.id.history_list, R.id.empty_history)
                } else {
                    setViewVisibility(R.id.history_layout, View.GONE)
                    setViewVisibility(R.id.no_content, View.VISIBLE)
                    setViewVisibility(R.id.header, View.GONE)
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // When the intent has no extras, the safe calls yield null, and toString() logs the text
        // "null".
        Logger.log(Logger.Level.DEBUG, "Events Widget Provider", intent.extras?.keySet()?.joinToString().toString())

        val manager = AppWidgetManager.getInstance(context)
        val widgets = manager.getAppWidgetIds(ComponentName(context, EventsWidgetProvider::class.java))

        // Branches are tested in order, so an intent that carries both the refresh and configure
        // extras takes the refresh path.
        when {
            intent.hasExtra(REFRESH_ACTION) -> {
                refreshSpinner(context)
                onUpdate(context, manager, widgets)
            }

            intent.hasExtra(CONFIGURE_ACTION) -> {
                // Marks the stored system as preset and asks the user-code tab to open widget
                // settings, then starts Splash in a cleared new task. A new task is needed because
                // a receiver context has no activity stack.
                Intent(context, Splash::class.java).run {
                    WidgetManager.getSystemId().let { id ->
                        ControlSystemsManager.setPresetSystem(id)
                        UserCodeTab.presetActivity = UserCodeTab.ActivityOption.WIDGET_SETTINGS
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK.or(Intent.FLAG_ACTIVITY_NEW_TASK))
                        context.startActivity(this)
                    }
                }
            }
            intent.hasExtra(AppWidgetManager.ACTION_APPWIDGET_UPDATE) -> {
                onUpdate(context, manager, widgets)
                super.onReceive(context, intent)
            }
            else -> {
                super.onReceive(context, intent)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // A new IO scope is assigned on every update, replacing the one from any earlier call.
        localScope = CoroutineScope(Dispatchers.IO)

        // Three blocks are passed: reload events only when enabled, report any error and return
        // true, and redraw all widgets.
        bkgTryTo({
            if (eventsEnabled()) {
                EventManager.refresh(WidgetManager.getSystemId())
            }
        }, { e ->
            ErrorHelper.report(e); true
        }, {
            update(context, appWidgetManager, appWidgetIds)
            super.onUpdate(context, appWidgetManager, appWidgetIds)
        })
    }

    /**
     * Shows the spinner at once by a partial update, then after 2500 ms swaps back to the refresh
     * icon. The same RemoteViews object is changed again inside the delayed block.
     */
    private fun refreshSpinner(context: Context) {
        val manager = AppWidgetManager.getInstance(context)

        val views = RemoteViews(context.packageName, R.layout.events_widget_layout)
        val widgets = manager.getAppWidgetIds(ComponentName(context, EventsWidgetProvider::class.java))

        views.setViewVisibility(R.id.refresh, View.GONE)
        views.setViewVisibility(R.id.spinner, View.VISIBLE)

        // Swap the spinner back to the refresh button after a short delay
        Handler().postDelayed({
            views.setViewVisibility(R.id.refresh, View.VISIBLE)
            views.setViewVisibility(R.id.spinner, View.GONE)

            manager.partiallyUpdateAppWidget(widgets, views)
        }, 2500)

        manager.partiallyUpdateAppWidget(widgets, views)
    }
}
