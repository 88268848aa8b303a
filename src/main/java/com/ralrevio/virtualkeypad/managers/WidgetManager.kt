package com.ralrevio.virtualkeypad.managers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.WidgetOption
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.receivers.CamerasWidgetProvider
import com.ralrevio.virtualkeypad.receivers.EventsWidgetProvider
import com.ralrevio.virtualkeypad.receivers.OptionsWidgetProvider

import java.util.concurrent.ConcurrentSkipListSet

import org.json.JSONArray
import org.json.JSONException

object WidgetManager {

    init {
        //Reset on log out
        LoginManager.onLogout { state ->
            DataManager.clear("widgetPanel")

            // A partial logout clears only the current widget system. Per-panel options, flags and
            // events survive unless the logout is full.
            if (state.isFullLogout) {
                DataManager.clear("widgetHistory")
                DataManager.clear("widgetOptions")
                DataManager.clear("widgetEvents")
                DataManager.clear("widgetCamera")
                DataManager.clear("widgetChannels")
            }
        }
    }

    /**
     * The default argument is evaluated on each call. A null system or panel never matches the
     * family list, so the result then depends only on events and video.
     */
    fun available(system: ControlSystem? = ControlSystemsManager.getCurrentSystem()): Boolean {
        return  system?.panel?.hardwareFamily in arrayOf(
                    ControlSystemPanel.Family.XR550,
                    ControlSystemPanel.Family.XT30
                ) || EventManager.eventsEnabled(system) || VideoManager.available(system)
    }

    /**
     * Save widget options on disk
     *
     * @param panelId is the current system being used
     * @param options is the list of  [WidgetOption] parsed
     * @param refresh asks whether to fully refresh the options widget instead of only updating its options
     * @return true if saved successfully with out any problems, false otherwise
     */
    @JvmOverloads
    fun setWidgetOptions(panelId: Int, options: MutableList<WidgetOption>, refresh: Boolean = false): Boolean {
        val json = JSONArray()

        try {
            for (widgetOption in options) {
                json.put(widgetOption.jsonify())
            }

            //setting the widget data
            DataManager.putJsonArray("widgetOptions", panelId.toString(), json)
        } catch (e: JSONException) {
            // On failure, nothing is stored and no widget is touched.
            return false
        }

        //refresh or not
        if (refresh) refreshOptionWidget(VirtualKeypadApplication.instance) else updateOptionsWidget(VirtualKeypadApplication.instance)

        return true
    }

    /**
     * Get widget options on disk
     *
     * @param panelId is the current system being used
     * @return the saved list of [WidgetOption]
     */
    fun getWidgetOptions(panelId: Int): MutableList<WidgetOption>? {
        val array = mutableListOf<WidgetOption>()

        try {
            // Returns null when nothing is stored, so callers that edit options return without
            // writing anything back.
            val json = DataManager.getJsonArray("widgetOptions", panelId.toString())
                    ?: return null

            for (i in 0 until json.length()) {
                val widgetOption = WidgetOption()
                widgetOption.extract(json.getJSONObject(i))
                array.add(widgetOption)
            }
        } catch (e: JSONException) {
            // One malformed entry discards the whole list rather than returning the readable part.
            Log.e("WidgetManager", e.message, e)
            return null
        }

        return array
    }

    /**
     * Update favorite name
     *
     * @param panelId is the current system being used
     * @param number is the favorite number to update
     * @param newName is the name to update
     */
    fun updateOptionsWidgetFavorite(panelId: Int, number: Int, newName: String) {
        val options = getWidgetOptions(panelId) ?: return

        // Options keep number as a string, so the Int is converted before comparing.
        options.filter {
            it.type == WidgetOption.TYPE.FAVORITE && it.number == number.toString()
        }.forEach {
            it.name = newName
        }

        setWidgetOptions(panelId, options)
    }

    /**
     * Removes any saved widget options
     *
     * @param panelId is the current system being used
     */
    fun removeOptionsWidgetOptions(panelId: Int) {
        val list = getWidgetOptions(panelId) ?: return

        for (option in list) {
            option.reset()
        }

        // refresh is true so the widget fully redraws the reset slots rather than only updating
        // its options.
        setWidgetOptions(panelId, list, true)
    }

    /**
     * Update favorites
     *
     * @param panelId is the current system being used
     * @param favoritesMap maps favorite numbers to their [Favorite]
     */
    fun updateOptionsWidgetFavorites(panelId: Int, favoritesMap: Map<Int, Favorite>) {
        val options = getWidgetOptions(panelId) ?: return

        options.filter {
            it.type == WidgetOption.TYPE.FAVORITE
        }.forEach {
            // number must hold an integer string here; toInt throws NumberFormatException
            // otherwise.
            val favorite = favoritesMap[it.number.toInt()]
            // A favorite missing from the map is treated as deleted and its slot is reset.
            if (favorite == null) {
                it.reset()
            } else {
                it.name = favorite.name
                it.icon = favorite.appIcon
            }
        }

        setWidgetOptions(panelId, options)
    }

    /**
     * Removes a favorite from the widget
     *
     * @param panelId is the current system being used
     * @param number is the favorite number needed to remove
     */
    fun removeOptionsWidgetFavorite(panelId: Int, number: Int) {
        val options = getWidgetOptions(panelId) ?: return

        options.filter { widgetOption ->
            widgetOption.type == WidgetOption.TYPE.FAVORITE && widgetOption.number == number.toString()
        }.forEach {
            it.reset()
        }

        setWidgetOptions(panelId, options)
    }

    /**
     * Get widgetHistory flag for a certain system
     *
     * @param panelId is the current system being used
     * @return the widget history preference for the system
     */
    fun getWidgetHistoryFlag(panelId: Int): Boolean = DataManager.getBool("widgetHistory", panelId.toString())

    /**
     * Store widgetHistory flag for the history widget display
     *
     * @param panelId is the current system being used
     * @param showHistory is the widget history preference for a certain system
     */
    fun setWidgetHistoryFlag(panelId: Int, showHistory: Boolean?) {
        // showHistory must not be null; the !! throws NullPointerException otherwise.
        DataManager.putBool("widgetHistory", panelId.toString(), showHistory!!)
    }

    /**
     * Get widgetCamera flag for a certain system
     *
     * @param panelId is the current system being used
     * @return the widget camera preference for the system
     */
    fun getWidgetCameraFlag(panelId: Int): Boolean = DataManager.getBool("widgetCamera", panelId.toString())

    /**
     * Store widgetCamera flag for the camera widget display
     *
     * @param panelId is the current system being used
     * @param showCamera is the widget camera preference for a certain system
     */
    fun setWidgetCameraFlag(panelId: Int, showCamera: Boolean?) {
        // showCamera must not be null; the !! throws NullPointerException otherwise.
        DataManager.putBool("widgetCamera", panelId.toString(), showCamera!!)
    }

    /**
     * Keep only up to [EventManager.FETCH_LIMIT] events, merged with the saved ones.
     *
     * @param panelId is the current system being used
     * @param newEvents is the list of [Event] to set
     */
    fun setWidgetEvents(panelId: Int, newEvents: Collection<Event>) {

        //if empty
        if (newEvents.isEmpty()) {
            // An empty batch leaves the saved events and the widget untouched.
            return
        }

        //thread safe structure
        val list = ConcurrentSkipListSet<Event> { e1, e2 -> e2.dateTime.compareTo(e1.dateTime) } //Newer events on top
        list.addAll(getWidgetEvents(panelId))
        list.addAll(newEvents)

        // Keeps only the newest FETCH_LIMIT events. For example, 3 saved and 2 new events with
        // distinct times, under a limit of 4, keep the 4 newest and discard the oldest.
        val finalEvents = list.toList().subList(0, Math.min(list.size, EventManager.FETCH_LIMIT))

        //json now
        val json = JSONArray()

        try {
            finalEvents.forEach { event -> json.put(event.jsonify()) }

            //setting the widget data
            DataManager.putJsonArray("widgetEvents", panelId.toString(), json)
        } catch (e: JSONException) {
            // If an event fails to serialize, the events already put into json are still stored,
            // so the saved list can be shorter than finalEvents.
            DataManager.putJsonArray("widgetEvents", panelId.toString(), json)
        }

        updateEventsWidget(VirtualKeypadApplication.instance)
    }

    /**
     * Get saved events
     *
     * @param panelId is the current system being used
     * @return the event list for the system
     */
    fun getWidgetEvents(panelId: Int): List<Event> {
        val array = mutableListOf<Event>()

        try {
            val json = DataManager.getJsonArray("widgetEvents", panelId.toString())
                    ?: return mutableListOf()

            for (i in 0 until json.length()) {
                val event = Event()
                event.extract(json.getJSONObject(i))
                array.add(event)
            }
        } catch (e: Exception) {
            Log.e("WidgetManager", e.message, e)
            return mutableListOf()
        }

        return array
    }

    /**
     * Save the video channels for the system
     *
     * @param panelId is the current system being used
     * @param rawChannels is the array of channels to save
     */
    internal fun setWidgetChannels(panelId: Int, rawChannels: Collection<VideoChannel>) {
        val json = JSONArray()

        if (rawChannels.isEmpty()) {
            // An empty collection overwrites the saved channels with an empty array and returns
            // without updating any widget.
            DataManager.putJsonArray("widgetChannels", panelId.toString(), json)
            return
        }

        val videoChannels = ArrayList<VideoChannel>(rawChannels)

        try {
            videoChannels.forEach { channel ->
                json.put(channel.jsonify(true))
            }

            DataManager.putJsonArray("widgetChannels", panelId.toString(), json)
        } catch (e: JSONException) {
            // As with events, a failed jsonify still stores the channels serialized before the
            // failure.
            DataManager.putJsonArray("widgetChannels", panelId.toString(), json)
        }

        updateEventsWidget(VirtualKeypadApplication.instance)
    }

    /**
     * Get the saved [VideoChannel] for the system
     *
     * @param panelId is the current system being used
     * @return  the array of video channels for the system
     */
    fun getWidgetChannels(panelId: Int): List<VideoChannel> {
        val array = mutableListOf<VideoChannel>()

        try {
            val json = DataManager.getJsonArray("widgetChannels", panelId.toString())
                    ?: return mutableListOf()

            for (i in 0 until json.length()) {
                val ch = VideoChannel()
                ch.extract(json.getJSONObject(i))
                array.add(ch)
            }
        } catch (e: JSONException) {
            Log.e("WidgetManager", e.message, e)
            return mutableListOf()
        }

        return array
    }

    /**
     * Store the current system to be used by the widgets.
     *
     * @param system is the system to store
     */
    fun setSystem(system: ControlSystem) {
        // All values are written before refreshWidgets so the providers read the new system.
        DataManager.putInt("widgetPanel", "currentSystem", system.id)
        DataManager.putString("widgetPanel", "currentLegacyId", system.panel.legacyId)
        // update is false because refreshWidgets below redraws every widget, labels included.
        setSystemName(system.name, false)
        // A system without capabilities is stored as not requiring a code.
        DataManager.putBool("widgetPanel", "requiresCode", system.capabilities?.userCodeRequired == true)
        refreshWidgets(VirtualKeypadApplication.instance)
    }

    /**
     * Check whether system needs authentication
     *
     * @return true if requires code, false otherwise
     */
    fun requiresCode(): Boolean = DataManager.getBool("widgetPanel", "requiresCode")

    /**
     * Get system id
     *
     */
    fun getSystemId(): Int = DataManager.getInt("widgetPanel", "currentSystem")

    /**
     * Get system legacy id
     *
     */
    fun getSystemLegacyId(): String = DataManager.getString("widgetPanel", "currentLegacyId", "")

    /**
     * Set display name being used.
     *
     * @param name the system's display name
     * @param update check if to update the widget labels
     */
    fun setSystemName(name: String, update: Boolean) {
        DataManager.putString("widgetPanel", "currentName", name)

        //refresh widget labels too
        if (update) {
            val context = VirtualKeypadApplication.instance
            val appWidgetManager = AppWidgetManager.getInstance(context)
            OptionsWidgetProvider.updateName(context, appWidgetManager, name)
            EventsWidgetProvider.updateName(context, appWidgetManager, name)
        }
    }

    /**
     * Get system display name
     *
     * @return  the name saved in preferences
     */
    fun getSystemName(): String {
        // Falls back to the no_system_set text when no name is stored, for example after logout
        // clears widgetPanel.
        val noSystemSet = VirtualKeypadApplication.instance.getString(R.string.no_system_set)
        return DataManager.getString("widgetPanel", "currentName", noSystemSet)
    }

    /**
     * Ask widgets to refresh themselves. Usually called upon data modifications
     *
     * @param context is the context to use
     */
    fun refreshWidgets(context: Context) {
        refreshOptionWidget(context)
        refreshEventWidget(context)
        refreshCameraWidget(context)
    }

    /**
     * Ask the option widget to refresh itself(changed data)
     *
     * @param context is the context to use
     */
    fun refreshOptionWidget(context: Context?) {
        // A null context makes this a no-op.
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(it)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(it, OptionsWidgetProvider::class.java))
            OptionsWidgetProvider.update(it, appWidgetManager, ids)
        }
    }

    /**
     * Ask the event widget to refresh itself(changed data)
     *
     * @param context is the context to use
     */
    fun refreshEventWidget(context: Context?) {
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(it)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(it, EventsWidgetProvider::class.java))
            EventsWidgetProvider.update(it, appWidgetManager, ids)
        }
    }

    /**
     * Ask the camera widget to refresh itself(changed data)
     *
     * @param context is the context to use
     */
    fun refreshCameraWidget(context: Context?) {
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(it)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(it, CamerasWidgetProvider::class.java))
            CamerasWidgetProvider.update(it, appWidgetManager, ids)
        }
    }

    /**
     * Ask the event widget to update itself only
     *
     * @param context is the context to use
     */
    private fun updateEventsWidget(context: Context?) {
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, EventsWidgetProvider::class.java))
            EventsWidgetProvider.updateEvents(appWidgetManager, ids)
        }
    }

    /**
     * Ask the option widget to update itself only
     *
     * @param context is the context to use
     */
    private fun updateOptionsWidget(context: Context?) {
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, OptionsWidgetProvider::class.java))
            OptionsWidgetProvider.updateOptions(appWidgetManager, ids)
        }
    }
}
