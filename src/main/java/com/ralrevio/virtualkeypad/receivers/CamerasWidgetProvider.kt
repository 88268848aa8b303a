/*
 * Drives a home-screen widget that shows a grid of camera snapshots for the widget's chosen
 * system, or a set-up prompt when login or that system's widget camera flag is missing. update
 * builds a RemoteViews for each widget id, backs the grid with HomeWidgetCamerasService as its
 * remote adapter, and attaches broadcast PendingIntents that return to this provider. onReceive
 * branches on which marker extra the intent carries: refresh clears VideoManager's promise maps
 * and reloads the grid, view opens CameraView for one camera, and launch opens Splash preset to
 * widget settings. The companion's init registers login and logout hooks, so either event rebuilds
 * the widget and logout also clears stored snapshots.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.CameraView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.Splash
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.services.HomeWidgetCamerasService
import com.ralrevio.virtualkeypad.tabs.UserCodeTab

class CamerasWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Assigned at the end of the init block, after the login hooks are registered; onReceive
         * reads the camera id and name from the incoming extras under these keys and copies them
         * into the CameraView intent.
         */
        val WIDGET_CAMERA_ID_KEY: String
        val WIDGET_CAMERA_NAME_KEY: String

        /**
         * onReceive dispatches on extras named after these strings, not on the intent action. The
         * click template carries only CLICK_ACTION and the widget id, so the view branch runs only
         * if the delivered intent also has a VIEW_ACTION extra.
         */
        val CLICK_ACTION = "CameraWidgetProviderWidgetCLICK"
        val VIEW_ACTION = "CameraWidgetProviderWidgetVIEW"
        val REFRESH_ACTION = "CamerasWidgetProviderWidgetREFRESH"
        val LAUNCH_ACTION = "CamerasWidgetProviderWidgetLAUNCH"

        /**
         * Runs once, when the companion is first initialised, so the hooks are registered a single
         * time per process.
         */
        init {
            LoginManager.onLogin {
                WidgetManager.refreshCameraWidget(VirtualKeypadApplication.instance)
            }

            LoginManager.onLogout {
                WidgetManager.refreshCameraWidget(VirtualKeypadApplication.instance)
                HomeWidgetCamerasService.clearSnapshots(VirtualKeypadApplication.instance)
            }

            WIDGET_CAMERA_ID_KEY = "CameraWidgetProviderWidgetCameraID"
            WIDGET_CAMERA_NAME_KEY = "CameraWidgetProviderWidgetCameraName"
        }

        /**
         * Rebuilds each widget's layout, then asks the grid adapter to reload its items.
         */
        fun update(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
        ) {
            for (appWidgetId in appWidgetIds) {
                val layout =
                    buildLayout(context, appWidgetId)
                // A partial update merges these views into what the widget already shows rather
                // than replacing its whole layout.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, layout)
            }
            updateCameras(appWidgetManager, appWidgetIds)
        }

        fun updateCameras(
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
        ) {
            // The grid only gets a remote adapter when cameras are enabled, so it is only notified
            // in that case.
            if (camerasEnabled()) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.camera_grid)
            }
        }

        private fun buildLayout(
            context: Context,
            appWidgetId: Int,
        ): RemoteViews {
            val serviceIntent = Intent(context, HomeWidgetCamerasService::class.java)
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Intent equality ignores extras, so the intent's own URI is copied into its data to
            // keep each widget id's adapter intent distinct; without it, widgets could share one
            // adapter.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))

            val widgetView = RemoteViews(context.packageName, R.layout.camera_widget_layout)
            widgetView.setTextViewText(R.id.panel_name, WidgetManager.getSystemName())
            widgetView.setTextViewText(
                R.id.no_content,
                StringHelper.appReplace(context, R.string.set_up_in_virtual_keypad),
            )
            if (camerasEnabled()) {
                widgetView.setViewVisibility(R.id.no_content, View.GONE)
                widgetView.setViewVisibility(R.id.camera_layout, View.VISIBLE)

                widgetView.setRemoteAdapter(R.id.camera_grid, serviceIntent)
                widgetView.setEmptyView(R.id.camera_grid, R.id.empty_view)

                val clickIntent = Intent(context, CamerasWidgetProvider::class.java)
                clickIntent.action = CLICK_ACTION
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Same trick for the click template: with request code 0 and FLAG_UPDATE_CURRENT,
                // intents that differ only in extras would share one PendingIntent and overwrite
                // each other's widget id.
                clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))

                val clickPI =
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                // A template for grid items, which merge their own fill-in extras into this intent
                // when tapped.
                widgetView.setPendingIntentTemplate(R.id.camera_grid, clickPI)

                val typeface = ResourcesCompat.getFont(context, R.font.ionicons)
                // The refresh button is a bitmap rendered from an icon-font glyph, size 25 in
                // white.
                widgetView.setImageViewBitmap(
                    R.id.refresh,
                    ViewHelper.drawText(
                        context,
                        context.getString(R.string.ionicon_refresh),
                        25,
                        Color.WHITE,
                        false,
                        false,
                        typeface,
                    ),
                )

                // This intent has no data set, so every widget shares one refresh PendingIntent;
                // the boolean extra is just the marker onReceive checks.
                val refreshIntent = Intent(context, CamerasWidgetProvider::class.java)
                refreshIntent.action = REFRESH_ACTION
                refreshIntent.putExtra(REFRESH_ACTION, true)

                val refreshPI =
                    PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                widgetView.setOnClickPendingIntent(R.id.refresh, refreshPI)
            } else {
                widgetView.setViewVisibility(R.id.camera_layout, View.GONE)
                widgetView.setViewVisibility(R.id.no_content, View.VISIBLE)

                // Tapping the set-up prompt sends a broadcast that the launch branch of onReceive
                // turns into a Splash start.
                val launchIntent = Intent(context, CamerasWidgetProvider::class.java)
                launchIntent.action = LAUNCH_ACTION
                launchIntent.putExtra(LAUNCH_ACTION, true)

                val launchPI =
                    PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                widgetView.setOnClickPendingIntent(R.id.no_content, launchPI)
            }

            return widgetView
        }

        /**
         * Both conditions must hold; restoreLogin is called on every check, and the flag is read
         * for the current system id.
         */
        private fun camerasEnabled(): Boolean {
            val systemId = WidgetManager.getSystemId()
            return LoginManager.restoreLogin() && WidgetManager.getWidgetCameraFlag(systemId)
        }
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Logs the extra keys, or the text "null" when the intent has no extras.
        Logger.log(Logger.Level.DEBUG, "Camera Widget Provider", intent.extras?.keySet()?.joinToString().toString())
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetComponentName = ComponentName(context, CamerasWidgetProvider::class.java)
        // All instances of this widget, so a refresh reloads every placed widget, not only the one
        // tapped.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName)
        when {
            // Branches are tried in order and the first matching extra wins, so an intent carrying
            // several markers is handled as a refresh.
            intent.hasExtra(REFRESH_ACTION) -> {
                refreshSpinner(context)
                // Clears both promise maps before notifying the grid, so the reload that follows
                // starts without the stored entries.
                VideoManager.channelPromises.clear()
                VideoManager.devicePromises.clear()
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateCameras(appWidgetManager, appWidgetIds)
            }
            intent.hasExtra(VIEW_ACTION) -> {
                // Without extras there is no camera to show, so the branch returns without
                // starting anything.
                val viewExtras = intent.extras ?: return
                val viewIntent = Intent(context, CameraView::class.java)
                val systemId = WidgetManager.getSystemId()
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK
                // discards whatever task the app already had.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                viewIntent.putExtra("panelId", systemId)
                viewIntent.putExtra("back_text", R.string.close)
                // getInt falls back to 0 and getString to null if the fill-in extras are missing.
                viewIntent.putExtra(WIDGET_CAMERA_ID_KEY, viewExtras.getInt(WIDGET_CAMERA_ID_KEY))
                viewIntent.putExtra(WIDGET_CAMERA_NAME_KEY, viewExtras.getString(WIDGET_CAMERA_NAME_KEY))
                viewIntent.putExtra(VIEW_ACTION, true)
                context.startActivity(viewIntent)
            }
            intent.hasExtra(LAUNCH_ACTION) -> {
                val launchIntent = Intent(context, Splash::class.java)
                val systemId = WidgetManager.getSystemId()
                // The preset system and preset activity are set before Splash starts, so it opens
                // widget settings for this system.
                ControlSystemsManager.setPresetSystem(systemId)
                UserCodeTab.presetActivity = UserCodeTab.ActivityOption.WIDGET_SETTINGS
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(launchIntent)
            }
            else -> {
                // Tests for an extra with the update action's name, not the action itself; super
                // then runs the standard dispatch to onUpdate, onDisabled and the rest.
                if (intent.hasExtra("android.appwidget.action.APPWIDGET_UPDATE")) {
                    updateCameras(appWidgetManager, appWidgetIds)
                }

                super.onReceive(context, intent)
            }
        }
    }

    /**
     * Called when the last instance of this widget is removed, so stored snapshots are dropped
     * then.
     */
    override fun onDisabled(context: Context) {
        HomeWidgetCamerasService.clearSnapshots(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // update rebuilds the layout, so each system-driven update reflects the current login and
        // camera flag.
        update(context, appWidgetManager, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun refreshSpinner(
        context: Context,
    ) {
        // Shows the spinner in place of the refresh button for a short while.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A fresh RemoteViews holding only visibility changes, applied partially so the rest of
        // the widget stays as it is.
        val views = RemoteViews(context.packageName, R.layout.camera_widget_layout)
        val appWidgetIds =
            appWidgetManager
                .getAppWidgetIds(ComponentName(context, CamerasWidgetProvider::class.java))

        views.setViewVisibility(R.id.refresh, View.GONE)
        views.setViewVisibility(R.id.spinner, View.VISIBLE)

        // Handler() uses the current thread's looper; the spinner is applied first below, and 2500
        // ms later the same views object is flipped back and reapplied to all widgets.
        Handler().postDelayed({
            views.setViewVisibility(R.id.refresh, View.VISIBLE)
            views.setViewVisibility(R.id.spinner, View.GONE)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views)
        }, 2500)

        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views)
    }
}
