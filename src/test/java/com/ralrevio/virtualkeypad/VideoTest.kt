package com.ralrevio.virtualkeypad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ClipManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.receivers.CamerasWidgetProvider
import com.ralrevio.virtualkeypad.services.HomeWidgetCamerasService
import com.ralrevio.virtualkeypad.tabs.CamerasTab
import com.ralrevio.virtualkeypad.tabs.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import veg.mediaplayer.sdk.MediaPlayer

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @Before
    fun fresh() {
        LoginManager.logout()
        LoginManager.authPromise.clear()
        VideoManager.devicePromises.clear()
        VideoManager.channelPromises.clear()
        ClipManager.pagers.clear()
        com.ralrevio.virtualkeypad.managers.SharedVideoManager.manufacturerDevicePromises.clear()
        com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.clear()
        com.ralrevio.virtualkeypad.managers.ArmedStatusManager.clear()
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, value: String): View? = views(root).firstOrNull { it is TextView && it.text.toString() == value }

    /** Picks the tab of that type in the main screen's drawer, as a user does. */
    private fun <T : Tab> tab(main: MenuActivity, type: Class<T>): T {
        // The tab shown is the one picked, though the drawer's list may be made afresh meanwhile (refreshTabs),
        // and the main screen's first load may show its first tab again: then it is picked again.
        val shown = { type.isInstance(main.currentTab) && main.currentTab!!.view != null }
        repeat(3) {
            val list = views(main.window.decorView).filterIsInstance<ListView>()
                .first { l -> (0 until l.adapter.count).any { type.isInstance(l.adapter.getItem(it)) } }
            val position = (0 until list.adapter.count).first { type.isInstance(list.adapter.getItem(it)) }
            list.performItemClick(list, position, 0)
            Screens.settle(10, shown)
            Screens.settle(1)
            if (shown()) return type.cast(main.currentTab)
        }
        error("${type.simpleName} not shown")
    }

    /** Picks [label] in the open selection dialog; returns the screen that opens, if any. */
    private fun choose(label: String): android.content.Intent? {
        Screens.settle(3) { Screens.dialog() != null }
        val list = views(Screens.dialog()!!.window!!.decorView).filterIsInstance<ListView>().single()
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.getChildAt(position), position, 0)
        return Screens.settle(1)
    }

    /** The camera cell named [name] in the cameras tab, once loaded. */
    private fun cameraCell(main: MenuActivity, name: String, menu: String? = null): View {
        val tab = tab(main, CamerasTab::class.java)
        // The tab's menu is made once its cameras are loaded.
        Screens.settle(10) { text(tab.view!!, name) != null }
        menu?.let { main.menu.performClick(); choose(it); Screens.settle(10) { text(tab.view!!, name) != null } }
        return text(tab.requireView(), name)!!.parent.parent as View
    }

    /** The edit screen that [cell] opens, once it has read the camera's regions again (its onResume). */
    private fun cameraEdit(cell: View): CameraEditActivity {
        cell.performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no edit screen")) as CameraEditActivity
        val first = edit.camera.motionDetectionRegions
        Screens.settle(5) { edit.camera.motionDetectionRegions !== first }
        return edit
    }

    private fun liveView(): CameraView {
        val main = Screens.main()
        cameraCell(main, "Driveway").performClick()
        return Screens.open(Screens.settle(5) ?: error("no camera screen")) as CameraView
    }

    /** The view reading [label] under [root] that shows, with a size, once it does. */
    private fun shown(root: View, label: String): View {
        val find = { views(root).firstOrNull { it is TextView && it.text.toString() == label && it.isShown && it.width > 0 && it.height > 0 } }
        if (find() == null) Screens.settle(10) { find() != null }
        return find() ?: error("$label not shown")
    }

    /** Taps the shown control reading [label], or the row that holds it, as Screens.rowOf finds it. */
    private fun tap(root: View, label: String) {
        var row = shown(root, label)
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    @Test
    fun cameraLiveViewPlaysTheChannelStream() {
        val view = liveView()
        Screens.settle(3) { views(view.window.decorView).any { it is MediaPlayer && it.visibility == View.VISIBLE } }
        val player = views(view.window.decorView).filterIsInstance<MediaPlayer>().single()
        assertEquals("rtsp://media.vendor.example/live/11/hd", player.connectionUrl)
        assertEquals(View.VISIBLE, player.visibility)
        // The camera's status (its peripheral_status_url) reads with no alert.
        Screens.settle(3) { Screens.dialog() != null }
        assertNull(Screens.dialog())
    }

    @Test
    fun cameraEditSavesRecordingModeAndMotionRegions() {
        val devices = "https://api.keypad-cloud.example/v2/control_systems/1/video_devices"
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = Screens.cloud(devices)
        // One more camera on the system: device 22, channel 23.
        val yard = seeded.substring(1, seeded.length - 1).replace("\"id\":10", "\"id\":22").replace("\"id\":11", "\"id\":23")
            .replace("\"video_device_id\":10", "\"video_device_id\":22").replace("Driveway", "Side Yard")
        Screens.put(devices, seeded.dropLast(1) + ",$yard]")
        try {
        val main = Screens.main()
        val edit = cameraEdit(cameraCell(main, "Side Yard", menu = "Edit"))
        // The camera is renamed in its name field.
        val name = views(edit.window.decorView).first { it is TextView && it.hint?.toString() == "Camera name" }
        assertTrue(name is android.widget.EditText)
        (name as TextView).text = "Side Gate"
        tap(edit.window.decorView, "Recording mode")
        choose("When armed")
        assertEquals("When armed", edit.findViewById<TextView>(R.id.recording).text.toString())

        // The region editor adds a second region to the seeded one and saves the camera.
        tap(edit.window.decorView, "Edit regions")
        val regions = Screens.open(Screens.settle(5) ?: error("no region screen")) as MotionRegionEditActivity
        // The seeded region's slot reads Edit; the empty slots read Add.
        Screens.settle(5) { Screens.texts(regions.regionList).size == 4 }
        assertEquals(listOf("Edit", "Add", "Add", "Add"), Screens.texts(regions.regionList))
        tap(regions.regionList, "Add")
        assertEquals(listOf("Edit", "Edit", "Add", "Add"), Screens.texts(regions.regionList))
        tap(regions.window.decorView, "Save")
        Screens.settle(5) { regions.isFinishing }
        val saved = Screens.cloud("https://api.keypad-cloud.example/v2/video_devices/22")
        assertEquals(2, Regex("day_sensitivity_level").findAll(saved).count())
        // Back on the edit screen, which reads the camera's regions again.
        android.app.Instrumentation().callActivityOnResume(edit)
        Screens.settle(3) { edit.camera.motionDetectionRegions.count { it.id != null } == 2 }

        tap(edit.window.decorView, "Save")
        Screens.settle(5) { edit.isFinishing }
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/video_devices/22").contains("\"events_enabled\":\"armed\""))
        // Opened again under its new name, the camera has both regions.
        val again = cameraEdit(cameraCell(Screens.main(), "Side Gate", menu = "Edit"))
        Screens.settle(3) { again.camera.motionDetectionRegions.size == 2 }
        assertEquals(2, again.camera.motionDetectionRegions.size)
        } finally {
            Screens.put(devices, seeded)
        }
    }

    @Test
    fun clipsListPlayEditAndDelete() {
        val view = liveView()
        // Under the picture, the camera's controls: presets, record and Clips (its film icon).
        val film = view.getString(R.string.ionicon_ios7_film)
        tap(view.window.decorView, film)
        val clips = Screens.open(Screens.settle(5) ?: error("no clips screen")) as ClipsActivity
        Screens.settle(5) { clips.clipsList.adapter.count == 2 }
        assertEquals(2, clips.clipsList.adapter.count)

        var request: android.content.Intent? = null
        fun openClip(name: String): ClipEditActivity {
            (text(clips.clipsList, name)!!.parent.parent as View).performClick()
            request = Screens.settle(5) ?: error("no clip screen")
            return Screens.open(request!!) as ClipEditActivity
        }
        val clip = openClip("Front motion")
        Screens.settle(5) { (clip.supportFragmentManager.findFragmentByTag("clip") as com.ralrevio.virtualkeypad.fragments.VideoPlayerFragment).player != null }
        val player = (clip.supportFragmentManager.findFragmentByTag("clip") as com.ralrevio.virtualkeypad.fragments.VideoPlayerFragment).player!!
        assertEquals("https://media.vendor.example/clips/502.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())

        clip.nameView!!.setText("Mail truck")
        clip.onBackPressed()
        Screens.settle(5) { clip.isFinishing }
        assertTrue(clip.isFinishing)
        shadowOf(clips).receiveResult(request, Activity.RESULT_OK, shadowOf(clip).resultIntent)
        Screens.settle(5) { Screens.cloud("https://api.keypad-cloud.example/v2/clips/502").contains("Mail truck") }
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/clips/502").contains("Mail truck"))

        val again = openClip("Mail truck")
        again.deleteButton!!.performClick()
        Screens.settle(5) { again.isFinishing }
        assertTrue(Screens.gone("https://api.keypad-cloud.example/v2/clips/502"))
    }

    @Test
    fun linkThirdPartyAccountAndAddItsDevice() {
        val vsapi = "https://vsapi.keypad-cloud.example/api/v1"
        val main = Screens.main()
        val added = Screens.cloud("$vsapi/video_devices")
        cameraCell(main, "Loading Dock")
        main.menu.performClick()
        val link = Screens.open(choose("Connect eagle_eye") ?: error("no link screen")) as IntegrateThirdPartyActivity
        Screens.settle(5) { link.findViewById<View>(R.id.login_form).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, link.findViewById<View>(R.id.login_form).visibility)
        try {
            // The provider accepts the sign-in: the vendor's side then reports the account linked.
            Screens.put("$vsapi/integrations/status", "{\"account_linked\": true}")
            link.findViewById<TextView>(R.id.email).text = "owner@example.com"
            link.findViewById<TextView>(R.id.password).text = "secret"
            link.findViewById<View>(R.id.login_button).performClick()
            Screens.settle(5) { link.listView.adapter?.count == 2 }
            assertTrue(Screens.cloud("$vsapi/integrations/link").contains("owner@example.com"))

            // The device already on the system is on; turning on the other adds it.
            (text(link.listView, "Back Lot")!!.parent as ViewGroup).findViewById<View>(R.id.on_switch).performClick()
            link.findViewById<View>(R.id.connect_button).performClick()
            Screens.settle(5) { link.isFinishing }
            assertTrue(link.isFinishing)
            val posted = Screens.cloud("$vsapi/video_devices")
            assertTrue(posted, posted.contains("\"name\":\"Back Lot\""))
            // The cameras tab lists it, and it plays its channel's stream, opened once and again.
            repeat(2) {
                cameraCell(Screens.main(), "Back Lot").performClick()
                val view = Screens.open(Screens.settle(5) ?: error("no camera screen"))
                Screens.settle(3) { views(view.window.decorView).any { it is MediaPlayer && it.visibility == View.VISIBLE } }
                assertEquals("https://media.vendor.example/flv/33/live.flv", views(view.window.decorView).filterIsInstance<MediaPlayer>().single().connectionUrl)
            }
        } finally {
            Screens.put("$vsapi/integrations/status", "{\"account_linked\": false}")
            Screens.put("$vsapi/video_devices", added)
        }
    }

    @Test
    fun thirdPartyClipPlays() {
        val main = Screens.main()
        cameraCell(main, "Loading Dock").performClick()
        val view = Screens.open(Screens.settle(5) ?: error("no camera screen")) as CameraView
        val root = view.window.decorView
        Screens.settle(5) { views(root).any { it is MediaPlayer } }
        // Jump back plays the recording from a minute ago; Live plays the live stream again.
        val live = views(root).filterIsInstance<MediaPlayer>().single()
        tap(root, "« 1 min")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        Screens.settle(3) { live.connectionUrl.contains("/playback?") }
        assertTrue(live.connectionUrl, live.connectionUrl.startsWith("https://video-api.example/api/v1/video_channels/31/playback?"))
        tap(root, "Live")
        Screens.settle(3) { live.connectionUrl.endsWith("live.flv") }
        assertEquals("https://media.vendor.example/flv/31/live.flv", live.connectionUrl)
        tap(root, "Clips")
        val clips = Screens.open(Screens.settle(5) ?: error("no clips screen")) as EagleEyeClipsPlaybackActivity
        // Each clip listed once, page after page.
        Screens.settle(5) { clips.clipsList.adapter.count > 2 }
        assertEquals(2, clips.clipsList.adapter.count)
        clips.clipsList.getChildAt(0).performClick()
        val clip = Screens.open(Screens.settle(5) ?: error("no clip screen")) as ThirdPartyClipActivity
        val player = clip.findViewById<MediaPlayer>(R.id.media_player)
        Screens.settle(5) { player.connectionUrl.contains("1830") }
        assertEquals("https://media.vendor.example/flv/31/clip-20261215183000.flv", player.connectionUrl)
        clip.findViewById<View>(R.id.prev_button).performClick()
        Screens.settle(3) { player.connectionUrl.contains("0900") }
        assertEquals("https://media.vendor.example/flv/31/clip-20261215090000.flv", player.connectionUrl)
    }

    @Test
    fun camerasWidgetOpensACamera() {
        Screens.main()
        // What the widget settings store: the widget's system, with cameras shown.
        WidgetManager.setSystem(com.ralrevio.virtualkeypad.managers.ControlSystemsManager.currentSystem!!)
        WidgetManager.setWidgetCameraFlag(1, true)
        VideoManager.channels.clear()

        val factory = Robolectric.buildService(HomeWidgetCamerasService::class.java).create().get()
            .onGetViewFactory(android.content.Intent())
        // The launcher asks for the refresh on its binder thread, as Android does; the refresh waits for the cloud.
        Thread { factory.onDataSetChanged() }.start()
        Screens.settle(5) { factory.count == 1 }
        var item: android.widget.RemoteViews? = null
        // Android asks for the cell off the main thread; the snapshot it fetches is answered on the main one.
        Thread { item = factory.getViewAt(0) }.start()
        Screens.settle(5) { item != null }
        // As the widget host marks a grid's cells (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD).
        android.widget.RemoteViews::class.java.getMethod("addFlags", Int::class.java).invoke(item, 2)
        val cell = item!!.apply(Screens.app, android.widget.FrameLayout(Screens.app))
        val root = cell.findViewById<View>(R.id.root)
        val response = root.getTag(android.content.res.Resources.getSystem().getIdentifier("fillInIntent", "id", "android"))
        val fillIn = response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as android.content.Intent

        // A tap on the cell: Android merges the cell's fill-in into the grid's click template.
        val click = android.content.Intent(Screens.app, CamerasWidgetProvider::class.java).setAction(CamerasWidgetProvider.CLICK_ACTION)
        click.fillIn(fillIn, 0)
        CamerasWidgetProvider().onReceive(Screens.app, click)
        val view = Screens.open(Screens.settle(5) ?: error("no camera screen")) as CameraView
        Screens.settle(3) { views(view.window.decorView).any { it is MediaPlayer && it.visibility == View.VISIBLE } }
        assertEquals("Driveway", view.findViewById<TextView>(R.id.camera_name).text.toString())
        assertEquals("rtsp://media.vendor.example/live/11/hd", views(view.window.decorView).filterIsInstance<MediaPlayer>().single().connectionUrl)
    }

    @Test
    fun thirdPartyCameraRecordingAlwaysShowsItsDate() {
        val devices = "https://vsapi.keypad-cloud.example/api/v1/video_devices"
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = Screens.cloud(devices)
        // The Eagle Eye camera records all the time (its settings on the vendor's side).
        val always = seeded.replace(Regex("\"video_capture_mode\":\\s*\"event\""), "\"video_capture_mode\": \"always\"")
        assertTrue(always != seeded)
        Screens.put(devices, always)
        try {
            cameraCell(Screens.main(), "Loading Dock").performClick()
            val view = Screens.open(Screens.settle(5) ?: error("no camera screen")) as CameraView
            val root = view.window.decorView
            // Its date row reads Live (Live itself is offered in playback), with jump back; no Clips.
            assertEquals(R.id.date_view, shown(root, "Live").id)
            shown(root, "« 1 min")
            assertFalse(views(root).any { it is TextView && it.text.toString() == "Clips" && it.isShown })
            // The date picks the time to play back from.
            tap(root, "Live")
            Screens.settle(3) { Screens.dialog() != null }
            assertTrue(Screens.dialog() != null)
        } finally {
            Screens.put(devices, seeded)
        }
    }

    @Test
    fun thirdPartyClipListReopenedStepsBetweenItsClipsOnly() {
        cameraCell(Screens.main(), "Loading Dock").performClick()
        val view = Screens.open(Screens.settle(5) ?: error("no camera screen")) as CameraView
        // The clip list opened, closed and opened again lists the camera's two clips.
        var clips: EagleEyeClipsPlaybackActivity? = null
        repeat(2) {
            clips?.let { tap(it.window.decorView, "Back"); assertTrue(it.isFinishing) }
            tap(view.window.decorView, "Clips")
            val list = Screens.open(Screens.settle(5) ?: error("no clips screen")) as EagleEyeClipsPlaybackActivity
            Screens.settle(5) { list.clipsList.adapter.count > 2 }
            assertEquals(2, list.clipsList.adapter.count)
            clips = list
        }
        // The newest clip: Previous steps to the oldest and stops there; Next goes back to the newest.
        val list = clips!!.clipsList
        tap(list, Screens.texts(list.getChildAt(0)).last())
        val clip = Screens.open(Screens.settle(5) ?: error("no clip screen")) as ThirdPartyClipActivity
        val root = clip.window.decorView
        val player = clip.findViewById<MediaPlayer>(R.id.media_player)
        Screens.settle(5) { player.connectionUrl.contains("1830") }
        assertEquals("https://media.vendor.example/flv/31/clip-20261215183000.flv", player.connectionUrl)
        tap(root, "Previous")
        Screens.settle(3) { player.connectionUrl.contains("0900") }
        assertEquals("https://media.vendor.example/flv/31/clip-20261215090000.flv", player.connectionUrl)
        assertFalse(clip.findViewById<View>(R.id.prev_button).isEnabled)
        tap(root, "Previous")
        Screens.settle(2)
        assertEquals("https://media.vendor.example/flv/31/clip-20261215090000.flv", player.connectionUrl)
        tap(root, "Next")
        Screens.settle(3) { player.connectionUrl.contains("1830") }
        assertEquals("https://media.vendor.example/flv/31/clip-20261215183000.flv", player.connectionUrl)
        assertFalse(clip.findViewById<View>(R.id.next_button).isEnabled)
    }

    @Test
    fun olderDoorbellViewJoinsItsRoomAndUnmutes() {
        Screens.signedIn()
        val intent = android.content.Intent(Screens.app, DoorbellViewActivity::class.java)
            .putExtra("room", "doorbell-1001").putExtra("token", "room-token")
        val view = Screens.start(DoorbellViewActivity::class.java, intent)
        val audio = Screens.app.getSystemService(android.media.AudioManager::class.java)
        Screens.settle(5) { audio.mode == android.media.AudioManager.MODE_IN_COMMUNICATION }
        // Joined: the call audio mode stays on (a failed join restores it and shows an alert).
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(Screens.dialog() == null)

        val mute = view.findViewById<TextView>(R.id.button)
        assertEquals(view.getString(R.string.dmpicon_mic_mute), mute.text.toString())
        mute.performClick()
        Screens.settle(1) { mute.text.toString() == view.getString(R.string.dmpicon_mic) }
        assertEquals(view.getString(R.string.dmpicon_mic), mute.text.toString())

        // Hanging up leaves the room and gives the audio back.
        text(view.window.decorView, view.getString(R.string.dmpicon_phone))!!.performClick()
        Screens.settle(1) { view.isFinishing }
        assertTrue(view.isFinishing)
    }

    @Test
    fun hikDoorbellViewPlaysTalksAndMutes() {
        Screens.main()
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val intent = android.content.Intent(Screens.app, HikDoorbellViewActivity::class.java)
            .putExtra("serial_number", "E12345678").putExtra("SYSTEM_ID", 1)
        val view = Screens.start(HikDoorbellViewActivity::class.java, intent)
        // Once the doorbell's live video plays, its sound is turned on.
        Screens.settle(5) { !view.isMuted }
        assertEquals("ABCDEF", view.verificationCode)
        assertEquals(View.GONE, view.findViewById<View>(R.id.spinner).visibility)
        assertEquals(view.getString(R.string.dmpicon_speaker_full), view.muteButton.text.toString())

        view.voiceButton.performClick()
        Screens.settle(1) { view.isTalking }
        assertEquals(view.getString(R.string.dmpicon_mic), view.voiceButton.text.toString())
        view.muteButton.performClick()
        assertEquals(view.getString(R.string.dmpicon_speaker_mute), view.muteButton.text.toString())
    }

    @Test
    fun hikDoorbellDeleteFromItsTab() {
        val list = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells"
        val url = "$list/40"
        val main = Screens.main()
        val before = Screens.cloud(url)
        val listed = Screens.cloud(list)
        try {
            tab(main, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
            Screens.settle(5) { com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.size == 1 }
            main.menu.performClick()
            Screens.settle(2) { Screens.dialog() != null }
            choose("Delete")
            Screens.settle(3) { Screens.dialog() != null }
            Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
            Screens.settle(5) { Screens.gone(url) }
            assertTrue(Screens.gone(url))
            assertFalse(Screens.cloud(list).contains("\"id\":40"))
        } finally {
            Screens.put(url, before)
            Screens.put(list, listed)
        }
    }

    /** The doorbell's settings screen, opened from its tab's menu, once loaded. */
    private fun hikSettings(): HikDoorbellSettingsActivity {
        val main = Screens.main()
        val tab = tab(main, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
        // Loaded: the tab has set its menu and shows its setup view when the list is empty.
        Screens.settle(5) { com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.size == 1 && tab.listView.emptyView === tab.setupView }
        main.menu.performClick()
        val settings = Screens.open(choose("Edit") ?: error("no settings screen")) as HikDoorbellSettingsActivity
        Screens.settle(3) { settings.micInfo != null }
        return settings
    }

    /** A tap on [bar] at [fraction] of its track, as a finger sets it. */
    private fun slide(bar: android.widget.SeekBar, fraction: Float) {
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
            bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
    }

    /** Once the screen is done saving: the texts of the alert it left open (a failure), if any. */
    private fun alertAfterSaving(): List<CharSequence>? {
        Screens.settle(5) { Screens.dialog() == null }
        return Screens.dialog()?.let { views(it.window!!.decorView).filterIsInstance<TextView>().map { t -> t.text } }
    }

    @Test
    fun hikDoorbellSettingsRenameTheDoorbell() {
        val url = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells/40"
        stubs.cloud.CloudServer.ensureStarted()
        val before = Screens.cloud(url)
        try {
            val settings = hikSettings()
            assertEquals("Front Door", settings.nameView.text.toString())

            settings.findViewById<View>(R.id.name_layout).performClick()
            Screens.settle(3) { Screens.dialog() != null }
            val dialog = Screens.dialog()!!
            views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("Porch")
            dialog.findViewById<View>(android.R.id.button1).performClick()
            Screens.settle(5) { settings.nameView.text.toString() == "Porch" && Screens.cloud(url).contains("Porch") }
            assertTrue(Screens.cloud(url).contains("Porch"))
            assertEquals("Porch", settings.nameView.text.toString())
        } finally {
            Screens.put(url, before)
        }
    }

    @Test
    fun hikDoorbellSettingsSetTimeZoneAndVolumes() {
        val doorbell = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells/40"
        stubs.cloud.CloudServer.ensureStarted()
        val before = listOf(doorbell, "$doorbell/settings/mic", "$doorbell/settings/speaker").associateWith { Screens.cloud(it) }
        val zone = java.util.TimeZone.getDefault()
        // The phone's time zone, which the doorbell takes.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val settings = hikSettings()
            settings.findViewById<View>(R.id.tz_button).performClick()
            Screens.settle(5) { settings.tzView.text.contains("Asia/Tokyo") }
            assertTrue(Screens.cloud(doorbell).contains("\"time_zone\":\"Asia/Tokyo\""))
            assertEquals("Time zone: Asia/Tokyo", settings.tzView.text.toString())

            // Each volume's bar is the one under its label.
            val root = settings.window.decorView
            val bar = { label: Int -> shown(root, settings.getString(label)).let { l -> views(root).dropWhile { it !== l }.first { it is android.widget.SeekBar } as android.widget.SeekBar } }
            slide(bar(R.string.label_microphone_volume), 0.3f)
            slide(bar(R.string.label_speaker_volume), 0.8f)
            assertEquals(null, alertAfterSaving())
            assertTrue(Screens.cloud("$doorbell/settings/mic").contains("\"Volume\":30"))
            assertTrue(Screens.cloud("$doorbell/settings/speaker").contains("\"Volume\":80"))
            assertEquals("30" to "80", settings.micValue.text.toString() to settings.speakerValue.text.toString())
        } finally {
            java.util.TimeZone.setDefault(zone)
            before.forEach { (url, body) -> Screens.put(url, body) }
        }
    }

    @Test
    fun hikDoorbellMotionSensitivityAndRegions() {
        val motion = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells/40/settings/motion_detection"
        stubs.cloud.CloudServer.ensureStarted()
        val before = Screens.cloud(motion)
        try {
            val settings = hikSettings()
            // Sensitivity moves in the doorbell's steps of 20.
            slide(settings.sensitivityBar, 0.43f)
            assertEquals(null, alertAfterSaving())
            assertTrue(Screens.cloud(motion).contains("\"SensitivityLevel\":40"))
            assertEquals("40", settings.senseValue.text.toString())

            settings.findViewById<View>(R.id.motion_button).performClick()
            val request = Screens.settle(3) ?: error("no motion screen")
            val regions = Screens.open(request) as HikDoorbellMotionActivity
            Screens.settle(1)
            regions.findViewById<View>(R.id.select_none).performClick()
            regions.findViewById<View>(R.id.save_button).performClick()
            Screens.settle(5) { regions.isFinishing }
            assertTrue(Screens.cloud(motion).contains("\"GridMap\":\"0000\""))
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(regions).resultIntent)
            assertEquals("0000", settings.motionInfo!!.gridMatrix.joinToString(""))
        } finally {
            Screens.put(motion, before)
        }
    }

    @Test
    fun hikDoorbellChimeSetup() {
        val doorbells = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells"
        val chime = "$doorbells/40/settings/chime/enable/enable=1"
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = Screens.cloud(doorbells)
        // A model that is wired to the house's chime.
        Screens.put(doorbells, seeded.replace("\"DB1\"", "\"DS-2CV2C21G0-IW\""))
        // A place kept for ?enable=1: the stand-in stores the request there.
        Screens.forget(chime)
        try {
            val settings = hikSettings()
            Screens.rowOf(settings.window.decorView, settings.getString(R.string.label_chime)).performClick()
            val setup = Screens.open(Screens.settle(3) ?: error("no chime screen")) as HikDoorbellChimeSetupActivity
            Screens.rowOf(setup.window.decorView, setup.getString(R.string.label_chime)).performClick()
            setup.findViewById<View>(R.id.save_button).performClick()
            Screens.settle(5) { setup.isFinishing }
            assertTrue(setup.isFinishing)
            assertTrue(!Screens.gone(chime))
        } finally {
            Screens.put(doorbells, seeded)
        }
    }

    @Test
    fun ringDoorbellLinkAssociateWatchAndUnlink() {
        val vsapi = "https://vsapi.keypad-cloud.example/api/v1"
        val status = "$vsapi/integrations/status/provider=Ring"
        val ringDevices = "$vsapi/video_devices/manufacturer=ring"
        val account = "$vsapi/integrations/devices/provider=Ring"
        val main = Screens.main()
        val doorbells = Screens.cloud(account)
        val added = Screens.cloud("$vsapi/video_devices")
        val tab = tab(main, com.ralrevio.virtualkeypad.tabs.RingDoorbellTab::class.java)
        Screens.settle(5) { tab.view != null && tab.setupView.visibility == View.VISIBLE }
        try {
            // The account's doorbell streams on channel 57.
            Screens.put(account, doorbells.replace("\"id\":51", "\"id\":57"))
            tab.setupButton.performClick()
            val request = Screens.settle(3) ?: error("no sign-in screen")
            val auth = Screens.open(request) as ThirdPartyVideoAuthActivity
            // The provider's page ends on the vendor's callback; the vendor's side then reports the account linked.
            Screens.put(status, "{\"account_linked\": true}")
            val web = auth.findViewById<android.webkit.WebView>(R.id.web_view)
            shadowOf(web).webViewClient.onPageFinished(web, "https://vsapi.vendor.example/static/callback/success.html")
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            assertTrue(auth.isFinishing)
            shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)

            // Linked without a doorbell: the account's doorbells are offered; the chosen one is added to the system.
            Screens.settle(3) { Screens.dialog() != null }
            choose("Front Porch Ring")
            // Its channel has no snapshot: the tab asks again every 1.5 s of the looper's clock, then lists the events.
            repeat(200) { if (tab.eventsAdapter.count == 0) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) } }
            assertTrue(Screens.cloud("$vsapi/video_devices").contains("ring-50"))
            assertEquals(1, tab.eventsAdapter.count)

            // Live view calls the doorbell's SIP address; the stand-in's call ends, which closes the screen.
            val calls = mutableListOf<String>()
            com.ralrevio.virtualkeypad.managers.LinphoneManager.core.addListener(object : org.linphone.core.LinphoneCoreListenerBase() {
                override fun callState(lc: org.linphone.core.LinphoneCore?, call: org.linphone.core.LinphoneCall?, cstate: org.linphone.core.LinphoneCall.State?, message: String?) {
                    calls += "$cstate $call"
                }
            })
            // The doorbell list: the snapshot header with its live-view link, then the events.
            val list = views(tab.requireView()).filterIsInstance<ListView>().single()
            text(list.adapter.getView(0, null, list), main.getString(R.string.live_view))!!.performClick()
            val live = Screens.open(Screens.settle(3) ?: error("no live view")) as RingDoorbellLiveViewActivity
            // The SIP core is driven every 20 ms of the main looper's clock.
            repeat(100) { if (!live.isFinishing) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(30) } }
            assertTrue(calls.toString(), calls.firstOrNull().orEmpty().startsWith("OutgoingInit call to sip:ring-50@sip.vendor.example"))
            assertTrue(live.isFinishing)

            // An event's clip opens in the player.
            list.adapter.getView(1, null, list).performClick()
            val clip = Screens.settle(5) ?: error("no clip screen")
            assertEquals(VideoViewActivity::class.java.name, clip.component!!.className)
            assertEquals("https://media.vendor.example/ring/60.mp4", clip.getStringExtra("url"))

            main.menu.performClick()
            choose(main.getString(R.string.unlink_and_delete))
            Screens.settle(3) { Screens.dialog() != null }
            Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
            Screens.settle(5) { tab.setupView.visibility == View.VISIBLE }
            assertEquals(View.GONE, tab.doorbellView.visibility)
            // Reopened, the tab offers its set-up: unlinked, and, linked again, without the unlinked doorbell.
            for (linked in listOf(false, true)) {
                if (linked) Screens.put(status, "{\"account_linked\": true}")
                val again = tab(Screens.main(), com.ralrevio.virtualkeypad.tabs.RingDoorbellTab::class.java)
                Screens.settle(5) { again.setupButton.isShown && again.setupButton.height > 0 }
                assertTrue(again.setupButton.isShown && again.setupButton.height > 0)
            }
        } finally {
            Screens.put(account, doorbells)
            Screens.put(status, "{\"account_linked\": false}")
            Screens.put(ringDevices, "[]")
            Screens.put("$vsapi/video_devices", added)
        }
    }

    @Test
    fun hikDoorbellLandingShowsItsDisplay() {
        val main = Screens.main()
        tab(main, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
        Screens.settle(5) { com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.size == 1 }
        // What a doorbell cell's tap opens (HikDoorbellSection).
        val intent = android.content.Intent(Screens.app, HikDoorbellLandingActivity::class.java)
            .putExtra("doorbell", com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.first()).putExtra("SYSTEM_ID", 1)
        val landing = Screens.start(HikDoorbellLandingActivity::class.java, intent)
        val live = landing.findViewById<View>(R.id.live_button)
        Screens.settle(5) { landing.findViewById<View>(R.id.clips_list).height > 0 && live.isShown && live.height > 0 }
        assertTrue(landing.findViewById<View>(R.id.clips_list).height > 0 && live.isShown && live.height > 0)
    }

    @Test
    fun hikDoorbellClipOpensPlaybackOfItsRecording() {
        val main = Screens.main()
        tab(main, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
        Screens.settle(5) { com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager.devices.size == 1 }
        val display = main.supportFragmentManager.findFragmentByTag("doorbell") as com.ralrevio.virtualkeypad.fragments.HikDoorbellDisplayFragment
        // Today's recordings that the doorbell holds are listed, newest first, each row naming the doorbell.
        Screens.settle(10) { display.clipsList.isNotEmpty() && display.doorbell?.name?.let { text(display.clipsListView, it) }?.let { it.isShown && it.height > 0 } == true }
        val newest = display.clipsList.first().record!!
        tap(display.clipsListView, display.doorbell!!.name)
        var playback = Screens.open(Screens.settle(3) ?: error("no playback screen")) as HikDoorbellPlaybackActivity
        assertEquals(newest.startTime.timeInMillis, playback.record!!.startTime.timeInMillis)
        Screens.settle(5) { playback.timer != null }
        tap(playback.window.decorView, "Play")
        assertTrue(playback.isPaused)
        tap(playback.window.decorView, "Restart")
        playback = Screens.open(Screens.settle(3) ?: error("no restarted playback")) as HikDoorbellPlaybackActivity
        Screens.settle(5) { playback.timer != null }
        // Download plays the clip again, recording it to a file, and shares it once it has played (no storage mounted).
        tap(playback.window.decorView, "Download")
        playback = Screens.open(Screens.settle(3) ?: error("no downloading playback")) as HikDoorbellPlaybackActivity
        Screens.settle(5) { playback.isRecording }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(playback.length.seconds.toLong()))
        assertEquals(android.content.Intent.ACTION_CHOOSER, Screens.settle(5)?.action)
        val clip = java.io.File(playback.cacheDir, org.joda.time.DateTime(newest.startTime.timeInMillis).toString("M_d_yy, hh_mm a") + ".mp4")
        assertTrue(clip.length() > 0)
    }

    @Test
    fun hikDoorbellViewOpensTheDoorAndArms() {
        val main = Screens.main()
        val armedStatus = "https://api.keypad-cloud.example/v2/panels/1/armed_status"
        val seededStatus = Screens.cloud(armedStatus)
        // The view offers its panel controls once the app is connected to the panel.
        Screens.settle(10) { com.ralrevio.virtualkeypad.managers.ControlSystemsManager.connected }
        // The door the doorbell's settings picked for it (Access control), kept by serial number.
        com.ralrevio.virtualkeypad.managers.DataManager.putInt("HikDoorbellAccessControl", "E12345678", 1)
        val intent = android.content.Intent(Screens.app, HikDoorbellViewActivity::class.java)
            .putExtra("serial_number", "E12345678").putExtra("SYSTEM_ID", 1)
        val view = Screens.start(HikDoorbellViewActivity::class.java, intent)
        try {
            Screens.settle(10) { view.accessButton.visibility == View.VISIBLE && text(view.menuView, main.getString(R.string.away)) != null }
            assertTrue(text(view.menuView, main.getString(R.string.away)) != null)
            view.accessButton.performClick()
            Screens.settle(3)
            assertEquals(null, Screens.dialog())

            // Away arms the panel: its status, as the app then holds it, is armed away.
            (text(view.menuView, main.getString(R.string.away))!!.parent as View).performClick()
            Screens.settle(5) { com.ralrevio.virtualkeypad.managers.ArmedStatusManager.armedStatus?.armedMode == "AWAY" }
            assertEquals("AWAY", com.ralrevio.virtualkeypad.managers.ArmedStatusManager.armedStatus?.armedMode)
        } finally {
            com.ralrevio.virtualkeypad.managers.DataManager.putInt("HikDoorbellAccessControl", "E12345678", 0)
            Screens.put(armedStatus, seededStatus)
        }
    }

    private val doorbells = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells"

    /** With the system's one doorbell place free, the doorbell tab's Add opens [block]'s add screen; the seed is put back after. */
    private fun addingDoorbell(block: (HikDoorbellAddActivity) -> Unit) {
        val main = Screens.main()
        val seeded = Screens.cloud(doorbells)
        Screens.put(doorbells, "[]")
        try {
            val tab = tab(main, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
            Screens.settle(10) { tab.addButton?.visibility == View.VISIBLE && tab.setupView.visibility == View.VISIBLE }
            tab.addButton!!.performClick()
            val add = Screens.open(Screens.settle(3) ?: error("no add screen")) as HikDoorbellAddActivity
            Screens.settle(2)
            block(add)
        } finally {
            Screens.put(doorbells, seeded)
        }
    }

    @Test
    fun hikDoorbellAddFromItsTab() = addingDoorbell { add ->
        // Without the camera, scanning gives way to manual entry: serial and verification code
        // typed in; the camera cloud finds the doorbell online and not yet added, so Wi-Fi
        // set-up is passed over.
        assertFalse(add.findViewById<View>(R.id.enter_button).isShown)
        add.findViewById<View>(R.id.scan_button).performClick()
        add.onRequestPermissionsResult(shadowOf(add).lastRequestedPermission.requestCode, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(-1))
        add.findViewById<android.widget.EditText>(R.id.serial_view).setText("E87654321")
        add.findViewById<android.widget.EditText>(R.id.verification_view).setText("QWERTY")
        add.findViewById<View>(R.id.enter_button).also { assertTrue(it.isShown) }.performClick()
        Screens.settle(10) { add.findViewById<View>(R.id.add_button) != null }
        add.findViewById<View>(R.id.add_button).performClick()
        Screens.settle(10) { add.isFinishing }
        assertTrue(add.isFinishing)
        assertEquals("E87654321", shadowOf(add).resultIntent.getStringExtra("serialNo"))
        val posted = Screens.cloud(doorbells)
        assertTrue(posted, posted.contains("\"serial_number\":\"E87654321\"") && posted.contains("\"verification_code\":\"QWERTY\""))
        // The new doorbell's view asks for its events: none yet.
        val again = Screens.main()
        tab(again, com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab::class.java)
        val display = { again.supportFragmentManager.findFragmentByTag("doorbell") as? com.ralrevio.virtualkeypad.fragments.HikDoorbellDisplayFragment }
        Screens.settle(10) { display()?.doorbell?.serialNumber == "E87654321" && !display()!!.swipeRefreshLayout.isRefreshing }
        assertEquals("E87654321", display()?.doorbell?.serialNumber)
        assertTrue(display()!!.clipsList.isEmpty())
        assertNull(Screens.dialog())
        // Its settings screen loads the settings it was added with.
        val settings = hikSettings()
        assertNull(Screens.dialog())
        assertEquals("60" to "50", settings.senseValue.text.toString() to settings.micValue.text.toString())
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun hikDoorbellWiredToAChimeIsAddedFromItsCodeWithItsChimeSetting() = addingDoorbell { add ->
        // The camera app photographs the doorbell's code: serial, verification code and model on its lines.
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.CAMERA)
        add.findViewById<View>(R.id.scan_button).performClick()
        val camera = Screens.settle(3) ?: error("no camera")
        val code = com.google.zxing.qrcode.QRCodeWriter().encode("DS\nE87654321\nQWERTY\nDS-2CV2C21G0-IW", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300)
        val photo = android.graphics.Bitmap.createBitmap(IntArray(90000) { if (code[it % 300, it / 300]) -16777216 else -1 }, 300, 300, android.graphics.Bitmap.Config.ARGB_8888)
        val step = add.supportFragmentManager.findFragmentByTag("step") as com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments.ScanQRCodeStep
        step.tempFile!!.outputStream().use { photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, android.content.Intent())
        // This model rings the house's chime: Add asks for the chime setting, picked by its row.
        Screens.settle(10) { add.findViewById<View>(R.id.add_button) != null }
        Screens.rowOf(add.window.decorView, add.getString(R.string.label_chime)).performClick()
        add.findViewById<View>(R.id.add_button).performClick()
        Screens.settle(10) { add.isFinishing }
        assertTrue(add.isFinishing)
        val id = org.json.JSONArray(Screens.cloud(doorbells)).getJSONObject(0).getInt("id")
        assertTrue(!Screens.gone("$doorbells/$id/settings/chime/enable"))
    }

    @Test
    fun olderDoorbellProgramsItsWifiOverBluetooth() {
        Screens.main()
        val devices = "https://api.keypad-cloud.example/v2/control_systems/1/video_devices"
        val before = Screens.cloud(devices)
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        val radio = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
        shadowOf(radio).setEnabled(true)
        // The service the screen binds, as Android creates and connects it.
        val service = Robolectric.buildService(com.ralrevio.virtualkeypad.services.BluetoothLeService::class.java).create().get()
        shadowOf(Screens.app).setComponentNameAndServiceForBindService(android.content.ComponentName(Screens.app, service.javaClass), service.onBind(null))
        try {
            val program = Screens.start(DoorbellProgramActivity::class.java)
            Screens.settle(1)
            program.findViewById<View>(R.id.continue_button).performClick()
            Screens.settle(1) { shadowOf(radio).leScanCallbacks.isNotEmpty() }
            // The doorbell in range answers the scan; picking it connects.
            shadowOf(radio).leScanCallbacks.toList().forEach { it.onLeScan(radio.getRemoteDevice(stubs.doorbell.BleDoorbell.ADDRESS), -40, ByteArray(0)) }
            Screens.settle(5) { program.findViewById<ListView>(R.id.doorbell_list).adapter.count > 0 }
            val found = program.findViewById<ListView>(R.id.doorbell_list)
            found.adapter.getView(0, null, found).performClick()
            // The networks the doorbell sees; one is picked and its password entered.
            val networks = { program.findViewById<ListView>(R.id.wifi_list) }
            Screens.settle(3) { networks()?.adapter?.count == 2 }
            networks().adapter.getView(0, null, networks()).performClick()
            Screens.settle(2) { program.findViewById<View>(R.id.password) != null }
            assertEquals("HomeNet", program.findViewById<TextView>(R.id.selected_network).text.toString())
            program.findViewById<TextView>(R.id.password).text = "wifi-secret"
            program.findViewById<View>(R.id.continue_button).performClick()
            Screens.settle(10) { program.isFinishing }
            assertEquals("HomeNet" to "wifi-secret", stubs.doorbell.BleDoorbell.ssid to stubs.doorbell.BleDoorbell.password)
            // Once online the doorbell is found by its camera's MAC address and added to the system.
            assertTrue(program.isFinishing)
            assertTrue(Screens.cloud(devices).contains("\"mac_address\":\"AA:BB:CC:00:00:70\""))
        } finally {
            Screens.put(devices, before)
        }
    }

    @Test
    fun deletingOneOfTwoMotionRegionsKeepsTheOther() {
        val main = Screens.main()
        val edit = cameraEdit(cameraCell(main, "Driveway", menu = "Edit"))
        edit.findViewById<View>(R.id.region_edit).performClick()
        val regions = Screens.open(Screens.settle(5) ?: error("no region screen")) as MotionRegionEditActivity
        Screens.settle(5) { regions.regionList.childCount == 4 }
        // A second region is added; the seeded one is picked and deleted, which clears the selection.
        regions.regionList.getChildAt(1).performClick()
        regions.regionList.getChildAt(0).performClick()
        regions.findViewById<View>(R.id.delete_button).performClick()
        assertEquals(View.GONE, regions.findViewById<View>(R.id.delete_button).visibility)
        regions.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { regions.isFinishing }
        // The seeded region (id 1) is gone from the camera; the added one is saved.
        val saved = org.json.JSONArray(Screens.cloud("https://api.keypad-cloud.example/v2/video_devices/10"))
            .getJSONObject(0).getJSONObject("video_device").getJSONArray("channels").getJSONObject(0).getJSONArray("motion_detection_regions")
        val ids = (0 until saved.length()).map { saved.getJSONObject(it).getInt("id") }
        assertTrue(ids.toString(), 1 !in ids && ids.isNotEmpty())
    }

    /** The shown field under [root] that says it takes [hint]: an EditText. */
    private fun field(root: View, hint: String): android.widget.EditText =
        Screens.all(root, TextView::class.java).single { it.isShown && it.hint?.toString() == hint }
            .also { assertTrue(it is android.widget.EditText) } as android.widget.EditText

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun hikDoorbellJoinsWifiFromItsCodeAndIsAddedWithTheNameTyped() = addingDoorbell { add ->
        val serial = "E55501234"
        val root = add.window.decorView
        try {
            // Serial and verification code typed (no camera): a serial the camera cloud doesn't have online.
            Screens.rowOf(root, add.getString(R.string.label_scan)).performClick()
            add.onRequestPermissionsResult(shadowOf(add).lastRequestedPermission.requestCode, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(-1))
            field(root, add.getString(R.string.serial_number)).setText(serial)
            field(root, add.getString(R.string.verification_code)).setText("ZXCVBN")
            // Taps the control reading [label] once a frame has passed, so what the last tap showed is laid out.
            fun tapShown(label: Int) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                shown(root, add.getString(label)).performClick()
            }
            tapShown(R.string.enter)
            // The Wi-Fi step: its choices, no QR yet.
            Screens.settle(10) { Screens.all(root, TextView::class.java).any { it.isShown && it.hint?.toString() == add.getString(R.string.hint_wifi_ssid) } }
            assertFalse(add.findViewById<View>(R.id.qr_image).isShown)
            tapShown(R.string.wep)
            field(root, add.getString(R.string.hint_wifi_ssid)).setText("CabinNet")
            field(root, add.getString(R.string.label_password)).setText("pine-4471")
            tapShown(R.string.label_wifi_continue)
            Screens.settle(3) { add.findViewById<android.widget.ImageView>(R.id.qr_image).drawable != null }
            // The QR alone: the network's fields and choices are gone.
            val qr = add.findViewById<android.widget.ImageView>(R.id.qr_image)
            assertTrue(qr.isShown && qr.height > 0)
            assertTrue(Screens.all(root, TextView::class.java).none { it.isShown && (it is android.widget.EditText || it.text.toString() == add.getString(R.string.wep)) })
            // The doorbell reads the code: the network typed, with the type chosen.
            val bitmap = (qr.drawable as android.graphics.drawable.BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val code = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(
                com.google.zxing.RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
            assertEquals("WIFI:T:WEP;S:CabinNet;P:pine-4471;", code)
            // Continue: the app looks for the doorbell every 5 s; a few seconds on it has joined
            // that network, is found online and not yet added, and is added with the name typed.
            tapShown(R.string.label_qr_continue)
            Screens.settle(1)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            assertTrue(com.videogo.openapi.EZGlobalSDK.doorbellReadsCode(serial, code))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
            Screens.settle(10) { Screens.all(root, TextView::class.java).any { it.isShown && it.hint?.toString() == add.getString(R.string.hint_doorbell_name) } }
            val name = field(root, add.getString(R.string.hint_doorbell_name))
            assertEquals(add.getString(R.string.front_door), name.text.toString())
            name.setText("Garden Gate")
            tapShown(R.string.add)
            Screens.settle(10) { add.isFinishing }
            assertTrue(add.isFinishing)
            val posted = org.json.JSONArray(Screens.cloud(doorbells)).getJSONObject(0)
            assertEquals(serial to "Garden Gate", posted.getString("serial_number") to posted.getString("name"))
            // Its settings screen, opened from the doorbell tab, names it so.
            assertEquals("Garden Gate", hikSettings().nameView.text.toString())
        } finally {
            com.videogo.openapi.EZGlobalSDK.doorbellLeaves(serial)
        }
    }
}
