/*
 * Robolectric tests that drive the app's background paths: following a panel job, notification
 * actions, push messages, geofence registration and transitions, the home-screen widgets and
 * push-token registration. Two shadows stand in for platform pieces. One records the geofences the
 * app registers. The other applies partial widget updates to the view the launcher shows. The
 * await and runUntil helpers step the main looper's clock while they wait in real time, so
 * coroutines on the main dispatcher and delayed handler posts can finish. Each test begins from
 * signedIn, which resets the device lookups, so no test reuses a device that an earlier test
 * found.
 */
package com.ralrevio.virtualkeypad

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.JobIntentService
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.WidgetOption
import com.ralrevio.virtualkeypad.receivers.CamerasWidgetProvider
import com.ralrevio.virtualkeypad.receivers.EventsWidgetProvider
import com.ralrevio.virtualkeypad.receivers.OptionsWidgetProvider
import com.ralrevio.virtualkeypad.services.HomeWidgetCamerasService
import com.ralrevio.virtualkeypad.services.HomeWidgetEventsService
import com.ralrevio.virtualkeypad.services.HomeWidgetOptionsService
import android.os.Parcel
import android.os.Parcelable
import android.Manifest
import android.app.job.JobScheduler
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.services.GeofencingService
import com.ralrevio.virtualkeypad.services.InitiateGeofenceService
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.HttpURLConnection
import java.net.URL
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.api.TimeoutError
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.JobStatusManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.receivers.ArmingReceiver
import com.ralrevio.virtualkeypad.services.FCMService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

/** The location library's client cannot reach Play services here: it keeps the fences it is given. */
@Implements(GeofencingClient::class)
class ShadowGeofencingClient {
    /**
     * Stores the request together with the PendingIntent the app gave. The geofence test later
     * fires that intent to simulate a transition. Tasks.forResult returns an already completed
     * task, so the app's success listeners run without any Play services call.
     */
    @Implementation
    fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void?> {
        added += request to intent
        return Tasks.forResult(null)
    }

    /**
     * Removal stores nothing and succeeds at once, so it never shrinks the list of added fences.
     */
    @Implementation
    fun removeGeofences(ids: List<String>): Task<Void?> = Tasks.forResult(null)

    companion object {
        // Lives in a companion object, so it outlives a single test; the geofence test clears it
        // before the app registers anything.
        val added = mutableListOf<Pair<GeofencingRequest, PendingIntent>>()
    }
}

/** The launcher that hosts the widgets: it applies partial updates to the widget it shows. */
@Implements(AppWidgetManager::class)
class ShadowLauncherWidgets : ShadowAppWidgetManager() {
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) {
        // Passes each id to the single-id overload, so updating several widgets behaves the same
        // as updating them one by one.
        appWidgetIds.forEach { partiallyUpdateAppWidget(it, views) }
    }

    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        // reapply applies only the actions carried by views onto the view already shown. State set
        // by earlier updates stays. With no view for the id, getViewFor gives null and the update
        // is dropped.
        getViewFor(appWidgetId)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) }
    }
}

/**
 * instrumentedPackages lets Robolectric instrument the location library's classes, which the
 * shadow of GeofencingClient needs in order to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGeofencingClient::class, ShadowLauncherWidgets::class], instrumentedPackages = ["com.google.android.gms.location"])
class BackgroundJobsTest {
    private val app get() = Screens.app
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun signedIn() {
        Screens.signedIn()
        // A fixed ANDROID_ID is this phone's identity during the device lookup;
        // newPushTokenRegistersTheDevice swaps in an unknown one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1d0c2e9a7b4e13")
        LoginManager.restoreLogin()
        // Clearing both promises and thisDevice makes the next findThisDevice query again instead
        // of reusing an earlier test's device.
        MobileDeviceManager.registerPromise.clear()
        MobileDeviceManager.accountPromise.clear()
        MobileDeviceManager.thisDevice = null
    }

    /** Runs [block] as the app's coroutines run (main dispatcher), letting the main clock run on. */
    private fun <T> await(seconds: Int = 10, block: suspend () -> T): Result<T> {
        // Null means the block has not finished. runCatching turns a thrown exception into a
        // failed Result, so callers can inspect errors instead of failing at once.
        var result: Result<T>? = null
        GlobalScope.launch(Dispatchers.Main) { result = runCatching { block() } }
        // The deadline is wall-clock time, but each turn advances the looper clock by 500 ms. With
        // seconds = 60, a block that waits 60 s of main-clock time finishes after about 120 turns.
        val end = System.currentTimeMillis() + seconds * 1000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The short sleep gives threads off the main looper time to run between clock steps.
            Thread.sleep(2)
        }
        // Throws IllegalStateException when the block has not finished before the wall-clock
        // deadline.
        return result ?: error("no result in $seconds s")
    }

    /** Runs the main looper (and its clock) until [done]. */
    private fun runUntil(seconds: Int = 10, done: () -> Boolean) {
        // Unlike await, this helper returns quietly when time runs out; the caller's assertions
        // then report the failure.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** The intent the location library sends through a fence's PendingIntent on a transition. */
    private fun transition(fence: Geofence, type: Int) = Intent().apply {
        // The extras a GeofencingEvent is read from: the transition type and the fences as parcel
        // bytes.
        putExtra("com.google.android.location.intent.extra.transition", type)
        // The fence is written into a parcel and marshalled to a byte array. The array is wrapped
        // in a one-item list because the extra holds a list of fences.
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
        // The bytes were already copied out by marshall, so the parcel can go back to the pool.
        parcel.recycle()
    }

    /**
     * Finds the most recently posted notification whose body text matches exactly; gives null if
     * none matches.
     */
    private fun posted(text: String): Notification? = shadowOf(notifications).allNotifications
        .lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    @Test
    fun panelJobEndsInSuccessErrorOrTimeout() {
        // The command's reply as the request layer leaves it: a job number and the request's times.
        fun job(id: String) = APIResponse().apply {
            // Sets both times to now, so the job looks like it was just requested.
            `object` = JSONObject().put("job_number", id); startTime = Date(); endTime = Date()
        }

        // Each job number ends in a different way: job-success completes with a status of success,
        // job-error raises RejectionError and job-pending times out.
        val done = await { JobStatusManager.waitOnJob(job("job-success")) }
        assertEquals("success", done.getOrThrow().`object`!!.getJSONObject("job").getString("status"))

        val refused = await { JobStatusManager.waitOnJob(job("job-error")) }.exceptionOrNull()
        assertTrue(refused.toString(), refused is RejectionError)
        assertEquals("panel refused", (refused as RejectionError).response!!.`object`!!.getString("error_message"))

        // 121 polls half a second apart; the main clock runs on without waiting in real time.
        val timedOut = await(60) { JobStatusManager.waitOnJob(job("job-pending")) }.exceptionOrNull()
        assertTrue(timedOut is TimeoutError)
        assertEquals(app.getString(R.string.not_responding), timedOut!!.message)
    }

    @Test
    fun armFromNotificationActionFollowsTheJob() {
        // The saved user code for system 1; the arming command sends it.
        DataManager.putString("usercodes", "1", "1234")
        // Notification 77 is posted first, so the test can check that the receiver cancels it.
        notifications.notify(77, Notification.Builder(app, FCMService.GEOFENCE_ID).setContentText("arm?").build())
        app.sendBroadcast(Intent(app, ArmingReceiver::class.java)
            .putExtra("legacyId", "1-1001").putExtra("level", "ALL")
            .putExtra("notificationId", 77).putExtra("panelId", 1))
        runUntil { ShadowToast.getLatestToast() != null }
        // The toast follows the arm job that the panel made for the command.
        assertEquals(app.getString(R.string.arming_success), ShadowToast.getTextOfLatestToast())
        // getNotification gives null once notification 77 has been cancelled.
        assertEquals(null, shadowOf(notifications).getNotification(77))
    }

    @Test
    fun snoozeFromNotificationActionReachesTheCloud() {
        // The device is known once the app has looked itself up (settings, geofences, push).
        await { MobileDeviceManager.findThisDevice() }.getOrThrow()
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("notification_category", "vk:sensor_activity"); putString("message", "BACK DOOR opened") }))
        // The seconds to the snooze's end, as the app reads its device back.
        fun left() = MobileDeviceManager.thisDevice?.features?.snoozeExpiration?.let { (it.millis - System.currentTimeMillis()) / 1000 } ?: 0
        // Each option's action ("Snooze for 30 minutes", "... 2 hours") snoozes for its own time.
        for ((action, seconds) in posted("BACK DOOR opened")!!.actions.zip(listOf(1800, 7200))) {
            action.actionIntent.send()
            // The 60 s window allows for time spent in the requests. For the 30-minute action,
            // anything from 1740 to 1800 s left passes.
            runUntil { left() in seconds - 60..seconds }
            assertTrue(action.title.toString(), left() in seconds - 60..seconds)
        }
    }

    @Test
    fun pushOfEachCategoryPostsAndOpensItsScreen() {
        // One service instance handles all six messages in turn.
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        val cases = listOf(
            Triple(mapOf("notification_category" to "vk:sensor_activity", "message" to "FRONT DOOR opened"),
                FCMService.NOTICE_ID, Splash::class.java),
            Triple(mapOf("notification_category" to "vk:alarm:burglary_alarm", "message" to "**Burglary Alarm** FRONT DOOR",
                "account_number" to "1001", "system_name" to "Home"), FCMService.BURG_ID, Splash::class.java),
            Triple(mapOf("notification_category" to "hikvision:doorbell", "event_type" to "RING", "message" to "Someone is at the door",
                "serial_number" to "D1", "control_system_id" to "1"), FCMService.DMP_DOORBELL_RING_ID, HikDoorbellViewActivity::class.java),
            Triple(mapOf("notification_category" to "ring", "message" to "Motion at Porch", "video_device_id" to "5",
                "device_manufacturer" to "RING", "event_type" to "MOTION", "control_system_id" to "1"),
                FCMService.CAMERA_ID, RingDoorbellLiveViewActivity::class.java),
            Triple(mapOf("notification_category" to "geofence", "message" to "You left the Home geofence"),
                FCMService.GEOFENCE_ID, Splash::class.java),
            Triple(mapOf("notification_category" to "site_push:door_access", "message" to "Office door opened"),
                FCMService.NOTICE_ID, Splash::class.java))
        val shown = mutableMapOf<String, Notification>()
        val opened = mutableMapOf<String, Intent>()
        for ((data, channel, screen) in cases) {
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.key, it.value) } }))
            // Every case has a different message text, so posted finds the notification for this
            // case and not an earlier one.
            val notice = posted(data.getValue("message"))
            assertNotNull(data.toString(), notice)
            assertEquals(data.toString(), channel, notice!!.channelId)
            shown[data.getValue("notification_category")] = notice
            notice.contentIntent.send()
            // Idling lets the PendingIntent start its activity. nextStartedActivity then takes
            // that intent off the queue, so the next case sees only its own.
            shadowOf(Looper.getMainLooper()).idle()
            val screenIntent = shadowOf(app).nextStartedActivity
            assertEquals(data.toString(), screen.name, screenIntent?.component?.className)
            opened[data.getValue("notification_category")] = screenIntent
        }
        // Sensor activity offers snoozing; the burglary alarm opens on its account and is also
        // broadcast to the open screens.
        assertEquals(2, shown.getValue("vk:sensor_activity").actions.size)
        // The account_number 1001 from the push reaches the opened screen as the burgAccount
        // extra.
        assertEquals(1001, opened.getValue("vk:alarm:burglary_alarm").getIntExtra("burgAccount", 0))
        assertEquals(MenuActivity.BURGLARY_ALARM_ACTION,
            shadowOf(app).broadcastIntents.last { it.action == MenuActivity.BURGLARY_ALARM_ACTION }.action)
    }

    @Test
    fun geofencesAreRegisteredAndTheirTransitionsCheckInAndOutWithAnArmingReminder() {
        // Login enqueues the registration job; the job scheduler then runs its work off the main thread.
        // (JobIntentService keeps the scheduler of an earlier test's application: forget it.)
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        GeofencesManager.start(app)
        // single() fails unless exactly one job is pending, the registration job that start
        // scheduled.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(InitiateGeofenceService::class.java.name, job.service.className)
        // The device's id builds the geofence URLs and appears in the fence's mobile_device_ids.
        val device = await { MobileDeviceManager.findThisDevice() }.getOrThrow()
        // arming_reminder is true, so the later exit leads to the reminder notification with
        // arming actions.
        val fence = """{"geofence": {"id": 7, "name": "Home", "panel_id": 1, "owner_id": 1, "active": true,
            "arming_reminder": true, "entry_favorite_id": null, "exit_favorite_id": null, "mobile_device_ids": [${device.id}],
            "notify_device_movement": false, "notify_strategy_trigger": false, "origin_latitude": 37.2,
            "origin_longitude": -93.3, "radius": 150}}"""
        // The list URL and the single-fence URL both answer with this fence.
        Screens.put("https://api.keypad-cloud.example/v2/mobile_devices/${device.id}/geofences", "[$fence]")
        Screens.put("https://api.keypad-cloud.example/v2/mobile_devices/${device.id}/geofences/7", "[$fence]")
        // Location permission is granted before the registration work runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Clears the stored fences, registration flags and device promise, so registration starts
        // from nothing and its results belong to this test only.
        ShadowGeofencingClient.added.clear()
        DataManager.clear("deviceFences")
        DataManager.clear("geofences")
        GeofencesManager.devicePromise.clear()
        val service = Robolectric.buildService(InitiateGeofenceService::class.java).create().get()
        // onHandleWork is not public, so it is reached by reflection. It runs on its own thread,
        // as the job scheduler would run it off the main thread.
        val work = InitiateGeofenceService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        val worker = Thread { work.invoke(service, Intent()) }.apply { start() }
        // deviceFences "7" becoming true marks the end of registration; the looper keeps running
        // meanwhile for any posted callbacks.
        runUntil { !worker.isAlive && DataManager.getBool("deviceFences", "7") }
        // Exactly one addGeofences call is expected. Its PendingIntent is the target that later
        // transitions are sent through.
        val (request, target) = ShadowGeofencingClient.added.single()
        val registered = request.geofences.single()
        assertEquals("7", registered.requestId)

        // The app's session, as Splash restores it (users and their systems), and a saved user code.
        await { LoginManager.authPromise.get() }.getOrThrow()
        DataManager.putString("usercodes", "1", "1234")
        // Clears the armed-status cache, so the transitions begin without a saved armed status.
        ArmedStatusManager.clear()
        // The location library reports dwelling, then leaving, through the registered intent.
        fun deliver(type: Int, done: () -> Boolean) {
            // The transition intent is a fill-in: its extras are merged into the registered
            // PendingIntent's intent when it is sent.
            target.send(app, 0, transition(registered, type))
            shadowOf(Looper.getMainLooper()).idle()
            // The service start that the PendingIntent caused; it must be GeofencingService.
            val started = shadowOf(app).nextStartedService
            assertEquals(GeofencingService::class.java.name, started.component!!.className)
            // Creates the service from the delivered intent and starts it with flags 0 and start
            // id 1.
            Robolectric.buildService(GeofencingService::class.java, started).create().startCommand(0, 1)
            runUntil(done = done)
        }
        val fences = "https://api.keypad-cloud.example/v2/mobile_devices/${device.id}/geofences/7"
        // Dwelling marks fence 7 as inside in DataManager's geofences store.
        deliver(Geofence.GEOFENCE_TRANSITION_DWELL) { DataManager.getBool("geofences", "7") }
        // Screens.cloud on the check_in URL must not throw after the dwell.
        assertTrue(runCatching { Screens.cloud("$fences/check_in") }.isSuccess)
        // Leaving posts a notification under id 7, the fence's id.
        deliver(Geofence.GEOFENCE_TRANSITION_EXIT) { shadowOf(notifications).getNotification(7) != null }
        assertTrue(runCatching { Screens.cloud("$fences/check_out") }.isSuccess)
        assertEquals(false, DataManager.getBool("geofences", "7"))
        val reminder = shadowOf(notifications).getNotification(7)
        assertEquals("Home", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The reminder offers Away then Home, and the first action is sent to ArmingReceiver.
        assertEquals(listOf(app.getString(R.string.away), app.getString(R.string.home)), reminder.actions.map { it.title.toString() })
        assertEquals(ArmingReceiver::class.java.name, shadowOf(reminder.actions[0].actionIntent).savedIntent.component!!.className)
    }

    /** The texts of a widget list row as the launcher shows it. */
    private fun row(views: RemoteViews): String {
        // Inflates the row into a throwaway FrameLayout parent, so layout params resolve as they
        // would in a list.
        val root = views.apply(app, FrameLayout(app))
        // Collects TextView texts depth-first, so the joined string follows the layout's child
        // order.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> listOf()
        }
        return texts(root).joinToString(" ")
    }

    /** The rows a launcher asks the list's factory for (on its binder thread, as Android does). */
    private fun rows(factory: RemoteViewsService.RemoteViewsFactory): List<String> {
        var views: List<RemoteViews>? = null
        // count and getViewAt run on a worker thread, while runUntil keeps the main looper going
        // in case the factory posts to it.
        Thread { views = (0 until factory.count).map { factory.getViewAt(it)!! } }.start()
        runUntil { views != null }
        return views!!.map { row(it) }
    }

    private fun <T : RemoteViewsService> factory(type: Class<T>, widget: Int): RemoteViewsService.RemoteViewsFactory {
        val intent = Intent(app, type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        // onCreate runs before any rows are asked for, as a launcher would call it.
        return Robolectric.buildService(type, intent).create().get().onGetViewFactory(intent).apply { onCreate() }
    }

    @Test
    fun widgetsListTheCloudsEventsCamerasAndOptionsAndAnOptionRunsAFavorite() {
        // Choosing the system in the app hands it to the widgets; the widget settings screen saves the rest.
        await {
            LoginManager.authPromise.get()
            ControlSystemsManager.setSystem(ControlSystemsManager.get().first { it.id == 1 })
        }.getOrThrow()
        // History, cameras and two options are saved under key 1; the second option is UNSET.
        WidgetManager.setWidgetHistoryFlag(1, true)
        WidgetManager.setWidgetCameraFlag(1, true)
        WidgetManager.setWidgetOptions(1, mutableListOf(
            WidgetOption().apply { type = WidgetOption.TYPE.FAVORITE; number = "1"; name = "GOOD NIGHT"; icon = "night" },
            WidgetOption().apply { type = WidgetOption.TYPE.UNSET }))
        DataManager.putString("usercodes", "1", "1234")
        // With the config above, this AppWidgetManager is shadowed by ShadowLauncherWidgets, so
        // partial updates reach getViewFor.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))

        val events = widgets.createWidget(EventsWidgetProvider::class.java, R.layout.events_widget_layout)
        // The events are stored, then the widget is drawn (both on the IO dispatcher).
        runUntil { WidgetManager.getWidgetEvents(1).isNotEmpty() && widgets.getViewFor(events).findViewById<TextView>(R.id.panel_name).text.isNotEmpty() }
        assertEquals("Home", widgets.getViewFor(events).findViewById<TextView>(R.id.panel_name).text.toString())
        val eventRows = rows(factory(HomeWidgetEventsService::class.java, events))
        // Only the first row is checked, and only for the disarm text.
        assertTrue(eventRows.toString(), eventRows.first().contains("Disarmed by DEMO USER"))

        val cameras = widgets.createWidget(CamerasWidgetProvider::class.java, R.layout.camera_widget_layout)
        val grid = factory(HomeWidgetCamerasService::class.java, cameras)
        // The launcher asks for the refresh on its binder thread, as Android does; the refresh waits for the cloud.
        Thread { grid.onDataSetChanged() }.start()
        // count is polled because the refresh thread fills the grid asynchronously.
        runUntil { grid.count > 0 }
        assertEquals(listOf("Driveway"), rows(grid))

        val options = widgets.createWidget(OptionsWidgetProvider::class.java, R.layout.options_widget_layout)
        // The UNSET option produces no row, so only GOOD NIGHT is listed.
        assertEquals(listOf("GOOD NIGHT"), rows(factory(HomeWidgetOptionsService::class.java, options)))
        // A tap on the row merges its extras into the list's click template; the confirm button then sends it.
        val tap = Intent(app, OptionsWidgetProvider::class.java)
            .setAction(OptionsWidgetProvider.CLICK_ACTION)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, options)
            .putExtra(OptionsWidgetProvider.WIDGET_OPTIONS_TYPE_KEY, "FAVORITE")
            .putExtra(OptionsWidgetProvider.WIDGET_OPTIONS_NUMBER_KEY, "1")
            .putExtra(OptionsWidgetProvider.WIDGET_OPTIONS_NAME_KEY, "GOOD NIGHT")
            .putExtra(OptionsWidgetProvider.START_FIRE__ACTION, true)
        // The first tap shows the confirm prompt.
        app.sendBroadcast(tap)
        // Tapped again before the prompt's 2.5 s are up: the new prompt has its own 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        app.sendBroadcast(tap)
        // 3 s after the first tap but only 1.5 s after the second. The prompt is still visible
        // only if the second tap restarted its 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val shown = widgets.getViewFor(options)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.confirm_layout).visibility)
        // The click reaches the confirm button through the view that ShadowLauncherWidgets kept up
        // to date.
        shown.findViewById<View>(R.id.confirm_button).performClick()
        runUntil { ShadowToast.getLatestToast() != null }
        // The favorite's job, which the panel made for the command, was followed on the job-status host before the toast.
        assertEquals(app.getString(R.string.favorite_activated).replace("\${action_name}", "GOOD NIGHT"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newPushTokenRegistersTheDevice() {
        // A phone the cloud does not know yet.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a063e6295b3f1457")
        // A precondition: the device list must not contain the new id before the token arrives.
        assertFalse(Screens.cloud("https://api.keypad-cloud.example/v2/mobile_devices").contains("a063e6295b3f1457"))
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        // The messaging library calls onNewToken on its own worker thread.
        val worker = Thread { service.onNewToken("token-1") }.apply { start() }
        // Waits for onNewToken's thread to end while still running the main looper.
        runUntil { !worker.isAlive }
        val devices = Screens.cloud("https://api.keypad-cloud.example/v2/mobile_devices")
        // The device list is passed as the failure message, so a failed check shows what the cloud
        // held.
        assertTrue(devices, devices.contains("a063e6295b3f1457"))
    }
}
