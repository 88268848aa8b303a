/*
 * Drives a home-screen widget that lists arming and favorite options for one control system and
 * fires them only after a second, confirming tap. The companion's update and buildLayout render
 * each widget instance, binding its option list to HomeWidgetOptionsService and sending list taps
 * back here as broadcasts. onReceive passes a first tap to confirmAction, which swaps in a confirm
 * panel, stores a one-time token for that widget id and schedules a 2.5 second revert. A tap on
 * confirm reaches sendCommand, which consumes the token and then arms or activates a favorite. The
 * token and revert maps live in the companion because each broadcast may be handled by a new
 * receiver instance.
 */
package com.ralrevio.virtualkeypad.receivers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.Splash
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.WidgetOption
import com.ralrevio.virtualkeypad.services.HomeWidgetOptionsService
import com.ralrevio.virtualkeypad.tabs.UserCodeTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.toast

import java.util.UUID

class OptionsWidgetProvider : HandlerWidgetProvider() {

    init {
        // Receivers can be constructed once per broadcast, so this runs often, but
        // ensureWorkerQueue creates and starts the HandlerThread only the first time.
        ensureWorkerQueue()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Each broadcast assigns a new IO scope to localScope before dispatching.
        localScope = CoroutineScope(Dispatchers.IO)
        Logger.log(Logger.Level.DEBUG, "Option Widget Provider", intent.extras?.keySet()?.joinToString().toString())

        // Branch order matters: the configure extra is tested first, and the start and confirm
        // branches each also need the type and number extras, so an intent missing either falls
        // through to the base provider.
        when {

            intent.hasExtra(CONFIGURE_ACTION) -> {
                val intent = Intent(context, Splash::class.java)

                // Presets the widget's system and the widget-settings activity before Splash
                // starts; NEW_TASK is required to start an activity from a receiver context, and
                // CLEAR_TASK replaces any existing app stack.
                ControlSystemsManager.setPresetSystem(WidgetManager.getSystemId())
                UserCodeTab.presetActivity = UserCodeTab.ActivityOption.WIDGET_SETTINGS

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }

            intent.hasExtra(START_FIRE__ACTION) && intent.hasExtra(WIDGET_OPTIONS_TYPE_KEY) &&
                    intent.hasExtra(WIDGET_OPTIONS_NUMBER_KEY) -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val remoteViews = RemoteViews(context.packageName, R.layout.options_widget_layout)

                confirmAction(remoteViews, context, appWidgetManager, intent)
            }

            intent.hasExtra(CONFIRM_FIRE_ACTION) && intent.hasExtra(WIDGET_OPTIONS_TYPE_KEY) &&
                    intent.hasExtra(WIDGET_OPTIONS_NUMBER_KEY) -> {
                sendCommand(intent, context)
            }

            else -> {
                super.onReceive(context, intent)
            }
        }
    }

    /**
     * Renders the layouts and refreshes the list before handing off to the base provider's
     * onUpdate.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        update(context, appWidgetManager, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun sendCommand(intent: Intent, context: Context) {
        // A missing extra just returns, while an unknown type name makes valueOf throw
        // IllegalArgumentException.
        val dmpWidgetOptionType =
            WidgetOption.TYPE.valueOf(intent.getStringExtra(WIDGET_OPTIONS_TYPE_KEY) ?: return)
        val command = intent.getStringExtra(WIDGET_OPTIONS_NUMBER_KEY) ?: return
        // The token is removed before the comparison, so each confirm panel fires at most once and
        // a mismatched tap still uses it up. After the timeout, or if the process restarted, there
        // is no entry and the tap is ignored. A missing widget id reads as 0.
        val expectedToken = confirmationTokens.remove(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        if (expectedToken == null || expectedToken != intent.getStringExtra(CONFIRM_FIRE_ACTION)) {
            return
        }
        val legacyId = WidgetManager.getSystemLegacyId()

        if (legacyId == null) {
            context.toast(R.string.an_error_occurred_widget)
            return
        }

        val systemId = WidgetManager.getSystemId()
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val optionName = intent.getStringExtra(WIDGET_OPTIONS_NAME_KEY) ?: ""

        val usercode = ControlSystemsManager.getUsercode(systemId)

        // Cancels the pending revert so it does not run after this method has already restored the
        // buttons itself.
        runnableMap[appWidgetId]?.let {
            delayedHandler.removeCallbacks(it)
        }
        runnableMap.remove(appWidgetId)

        uiTryTo {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val remoteViews = RemoteViews(context.packageName, R.layout.options_widget_layout).also { v ->
                v.setViewVisibility(R.id.quick_buttons, View.VISIBLE)
                v.setViewVisibility(R.id.confirm_layout, View.GONE)
            }
            // The option buttons are put back before the command is issued.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews)

            when (dmpWidgetOptionType) {

                WidgetOption.TYPE.ARMING, WidgetOption.TYPE.INSTANT_ARMING -> {
                    try {
                        // usercode!! throws when no code is stored; the catch below turns that,
                        // like any arming error, into the arming-failed toast.
                        val status = ArmedStatusManager.backgroundArm(
                            legacyId, command, ArmedStatusManager.Mode.REFUSE, systemId, usercode!!,
                            dmpWidgetOptionType == WidgetOption.TYPE.INSTANT_ARMING
                        )

                        // Success needs status.armedAreas to equal the command string exactly:
                        // command "12" with armedAreas "12" succeeds, while "1" or "21" fails.
                        if (status.armedAreas == command) {
                            makeToast(optionName, R.string.arming_succeeded, context)
                        } else {
                            makeToast(optionName, R.string.arming_failed, context)
                        }
                    } catch (e: Throwable) {
                        makeToast(optionName, R.string.arming_failed, context)
                    }
                }

                WidgetOption.TYPE.FAVORITE -> {
                    try {
                        // command.toInt() throws NumberFormatException for non-numeric text, which
                        // reaches the catch along with any activation error and is logged.
                        FavoriteManager.backgroundActivate(legacyId, command.toInt(), usercode)
                        makeToast(optionName, R.string.favorite_activated, context)
                    } catch (e: Throwable) {
                        Logger.log(Logger.Level.ERROR, "Option Widget Provider", e.message, e)
                        makeToast(optionName, R.string.favorite_failed, context)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Fills ${action_name} in the string resource with the option name using StrSubstitutor's
     * default ${...} syntax; for an option named Garage, a template "${action_name} done" becomes
     * "Garage done". A template with no placeholder is shown unchanged.
     */
    private fun makeToast(optionName: String,  toastMessage: Int, context: Context) {
        val template = context.getString(toastMessage)

        StrSubstitutor(mapOf("action_name" to optionName)).replace(template).also {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns the widget into a confirm prompt for one tapped option and arms the second tap. The
     * prompt uses the favorite template for FAVORITE and the arming template for every other type,
     * with ${action} replaced by the option name. The same remoteViews object is reused by the
     * revert runnable to switch back.
     */
    private fun confirmAction(remoteViews: RemoteViews, context: Context, appWidgetManager: AppWidgetManager, intent: Intent) {

        val dmpWidgetOptionType =
            WidgetOption.TYPE.valueOf(intent.getStringExtra(WIDGET_OPTIONS_TYPE_KEY) ?: return)
        val command = intent.getStringExtra(WIDGET_OPTIONS_NUMBER_KEY) ?: return
        val optionName = intent.getStringExtra(WIDGET_OPTIONS_NAME_KEY) ?: ""
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)

        remoteViews.setViewVisibility(R.id.quick_buttons, View.GONE)
        remoteViews.setViewVisibility(R.id.confirm_layout, View.VISIBLE)

        when (dmpWidgetOptionType) {

            WidgetOption.TYPE.FAVORITE -> {
                remoteViews.setTextViewText(
                    R.id.confirm_text, StrSubstitutor(mapOf("action" to optionName)).replace(
                        context.getString(R.string.confirm_option_favorite)
                    )
                )
            }
            else -> {
                remoteViews.setTextViewText(
                    R.id.confirm_text, StrSubstitutor(mapOf("action" to optionName)).replace(
                        context.getString(R.string.confirm_option_arming)
                    )
                )
            }
        }

        // A new random token per prompt replaces any earlier one for this widget, so only the
        // confirm button from the latest prompt can fire.
        val confirmationToken = UUID.randomUUID().toString()
        confirmationTokens[appWidgetId] = confirmationToken

        val confirmationIntent = Intent(context, OptionsWidgetProvider::class.java).also {

            it.action = CONFIRM_FIRE_ACTION
            it.putExtras(
                Bundle().also { bundle ->
                    bundle.run {
                        putString(CONFIRM_FIRE_ACTION, confirmationToken)
                        putString(WIDGET_OPTIONS_TYPE_KEY, dmpWidgetOptionType.toString())
                        putString(WIDGET_OPTIONS_NUMBER_KEY, command)
                        putString(WIDGET_OPTIONS_NAME_KEY, optionName)
                    }
                }
            )

            it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Setting data to the intent's own URI, which encodes its extras and token, makes each
            // confirmation intent distinct under Intent.filterEquals. Without it, request code 0
            // with FLAG_UPDATE_CURRENT would make all widgets share one PendingIntent whose extras
            // get overwritten.
            it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME))
        }

        remoteViews.setOnClickPendingIntent(
            R.id.confirm_button,
            PendingIntent.getBroadcast(context, 0, confirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        )

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews)

        // Falls back to the option buttons if the action is not confirmed in time
        val runnable = Runnable {
            remoteViews.setViewVisibility(R.id.quick_buttons, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.confirm_layout, View.GONE)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews)
            // Dropping the token here means a confirm tap after the timeout does nothing.
            runnableMap.remove(appWidgetId)
            confirmationTokens.remove(appWidgetId)
        }

        // Any earlier revert for this widget is cancelled so two timers cannot race; the new one
        // runs on the main looper after 2500 ms and is recorded so sendCommand can cancel it.
        runnableMap[appWidgetId]?.let {
            delayedHandler.removeCallbacks(it)
        }
        delayedHandler.postDelayed(runnable, 2500L)
        runnableMap[appWidgetId] = runnable
    }

    companion object {
        private lateinit var workerQueue: Handler

        /**
         * Called from the provider's init; the isInitialized check ensures the HandlerThread is
         * created and started once per process.
         */
        private fun ensureWorkerQueue() {
            if (!::workerQueue.isInitialized) {
                workerQueue = Handler(HandlerThread("OptionsWidgetProvider-worker").also { it.start() }.looper)
            }
        }
        /**
         * These strings serve both as intent actions and as extra keys; onReceive branches on the
         * extras, not on the action.
         */
        val CLICK_ACTION = "OptionsWidgetProviderWidgetCLICK"
        val START_FIRE__ACTION = "OptionsWidgetProviderWidgetFire"
        val CONFIRM_FIRE_ACTION = "OptionsWidgetProviderWidgetCONFIRM"
        val WIDGET_OPTIONS_TYPE_KEY = "OptionsWidgetProviderWidgetOptionType"
        val WIDGET_OPTIONS_NUMBER_KEY = "OptionsWidgetProviderWidgetOptionNumber"
        val WIDGET_OPTIONS_NAME_KEY = "OptionsWidgetProviderWidgetOptionName"
        val CONFIGURE_ACTION = "OptionsWidgetProviderWidgetCONFIGURE"

        /**
         * Runs once when the companion is initialized, re-rendering the widgets on login and
         * logout because optionsEnabled depends on login state.
         */
        init {
            LoginManager.onLogin {
                WidgetManager.refreshOptionWidget(VirtualKeypadApplication.instance)
            }

            LoginManager.onLogout {
                WidgetManager.refreshOptionWidget(VirtualKeypadApplication.instance)
            }
        }

        /**
         * Companion-level so this state outlives individual receiver instances; both maps are
         * keyed by widget id, and revert runnables run on the main thread.
         */
        private val delayedHandler = Handler(Looper.getMainLooper())
        val runnableMap = HashMap<Int, Runnable>()
        private val confirmationTokens = HashMap<Int, String>()

        /**
         * For each id, builds the complete layout and pushes it with a partial update, then asks
         * the option list to reload its data.
         */
        fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

            for (id in appWidgetIds.indices) {
                val remoteViewsLayout = buildLayout(context, appWidgetIds[id])
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[id], remoteViewsLayout)
            }

            updateOptions(appWidgetManager, appWidgetIds)
        }

        /**
         * Changes only the panel title on every instance of this provider, leaving each widget's
         * other views as they were.
         */
        fun updateName(context: Context, manager : AppWidgetManager, name: String) {
            val remoteViewsLayout = RemoteViews(
                context.packageName,
                R.layout.options_widget_layout
            )

            remoteViewsLayout.setTextViewText(R.id.panel_name, name)
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(ComponentName(context, OptionsWidgetProvider::class.java)), remoteViewsLayout)
        }

        /**
         * Makes the list factory behind quick_buttons reload its rows; this is skipped when the
         * options are hidden.
         */
        fun updateOptions(appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            if (optionsEnabled()) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.quick_buttons)
            }
        }

        /**
         * Builds the full view for one widget id: the title, the configure icon and its tap, and
         * either the option list or the setup message.
         */
        private fun buildLayout(context: Context, appWidgetId: Int): RemoteViews {
            val layoutIntent = Intent(context, HomeWidgetOptionsService::class.java).also {
                it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The URI-encoded data gives each widget id a distinct adapter intent, so each
                // widget gets its own list factory instead of sharing one.
                it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME))
            }

            val remoteViewsLayout = RemoteViews(context.packageName, R.layout.options_widget_layout)
            remoteViewsLayout.setTextViewText(R.id.panel_name, WidgetManager.getSystemName())

            val dmpFont = ResourcesCompat.getFont(context, R.font.dmpicons)

            // The settings glyph from the dmpicons font is drawn into a white 25-size bitmap,
            // because RemoteViews cannot set a custom font on a view.
            remoteViewsLayout.setImageViewBitmap(
                R.id.configure,
                ViewHelper.drawText(
                    context,
                    context.getString(R.string.dmpicon_settings),
                    25, Color.WHITE, false, false, dmpFont
                )
            )

            val intent = Intent(context, OptionsWidgetProvider::class.java)
            intent.action = CONFIGURE_ACTION
            // onReceive tests this true extra. The intent has no data and no widget id, so all
            // widgets share one PendingIntent.
            intent.putExtra(CONFIGURE_ACTION, true)

            remoteViewsLayout.setOnClickPendingIntent(
                R.id.configure,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            )

            remoteViewsLayout.setTextViewText(R.id.no_content, StringHelper.appReplace(context, R.string.set_up_in_virtual_keypad))

            when (optionsEnabled()) {

                true -> {
                    remoteViewsLayout.setViewVisibility(R.id.no_content, View.GONE)
                    remoteViewsLayout.setViewVisibility(R.id.quick_buttons_layout, View.VISIBLE)

                    // List rows come from HomeWidgetOptionsService, and empty_options is shown
                    // when it returns none.
                    remoteViewsLayout.setRemoteAdapter(R.id.quick_buttons, layoutIntent)
                    remoteViewsLayout.setEmptyView(R.id.quick_buttons, R.id.empty_options)

                    val actionIntent = Intent(context, OptionsWidgetProvider::class.java).also {
                        it.action = CLICK_ACTION
                        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME))
                    }

                    // Each row's fill-in intent merges into this CLICK_ACTION template; onReceive
                    // acts on a tap only if the fill-in adds the start, type and number extras.
                    remoteViewsLayout.setPendingIntentTemplate(
                        R.id.quick_buttons,
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }

                // Logged out, or a code is required but none is stored, so the setup text replaces
                // the list.
                false -> {
                    remoteViewsLayout.setViewVisibility(R.id.quick_buttons_layout, View.GONE)
                    remoteViewsLayout.setViewVisibility(R.id.no_content, View.VISIBLE)
                }
            }

            return remoteViewsLayout

        }

        // Options are shown only when logged in and, if a code is required, a user code is stored
        private fun optionsEnabled(): Boolean {
            // Example: logged in, with a code required and none stored, gives true && (false ||
            // (true && false)), which is false.
            val systemId = WidgetManager.getSystemId()

            return LoginManager.restoreLogin() && (!WidgetManager.requiresCode() ||
                    (WidgetManager.requiresCode() && (ControlSystemsManager.getUsercode(systemId) != null)))
        }
    }
}
