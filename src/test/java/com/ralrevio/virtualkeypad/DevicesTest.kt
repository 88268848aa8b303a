/*
 * Drives the app's device screens under Robolectric and checks what each user action writes to the
 * cloud server started by stubs.cloud.CloudServer. Each test opens a tab or activity through the
 * Screens helpers and waits with Screens.settle until the seeded devices are drawn. It then
 * clicks, drags or touches views and reads the device's record back with held or held2, asserting
 * on the JSON text. The reset before each test clears shared state in the manager objects, which
 * outlive a single test. Tests that change seeded records run inside keeping, which snapshots the
 * server bodies first and writes them back afterwards, so the next test sees the same data.
 */
package com.ralrevio.virtualkeypad

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.Screens.all
import com.ralrevio.virtualkeypad.Screens.clickText
import com.ralrevio.virtualkeypad.Screens.menu
import com.ralrevio.virtualkeypad.Screens.tab
import com.ralrevio.virtualkeypad.Screens.texts
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.tabs.LightsTab
import com.ralrevio.virtualkeypad.tabs.OutputsTab
import com.ralrevio.virtualkeypad.tabs.RoomsTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.ThermostatsTab
import com.ralrevio.virtualkeypad.views.RoomView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so that every row of a tab's list is laid out.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Before
    fun reset() {
        // Every test starts logged out and disconnected, and each manager listed below goes
        // through Screens.freeLoads, so nothing a previous test loaded into these objects carries
        // over.
        LoginManager.logout()
        ControlSystemsManager.connected = false
        Screens.freeLoads(LockManager, BarrierOperatorManager, DoorManager, ZWaveDeviceManager, FavoriteManager, RoomsManager, AreasManager, OutputManager)
    }

    /**
     * Base of the panel's records: held appends a relative path to it, and several tests pass
     * paths under it to keeping.
     */
    private val panel = "https://api.keypad-cloud.example/1/panels/1-1001"

    @Test
    fun lockIsUnlockedAndLocked() {
        // tab returns the main activity and the opened tab fragment as a pair; the tab's views are
        // reached through doors.view.
        val (main, doors) = tab(DoorsTab::class.java)
        // Waits until the lock's row is drawn, so the click below has a target.
        Screens.settle(5) { texts(doors.view!!).contains("BACK DOOR LOCK") }
        clickText(doors.view!!, main.getString(R.string.dmpicon_unlock))
        // The lock's status record is read back until the command reaches it.
        Screens.settle(3) { held("lock_statuses/5").contains("UNSECURED") }
        assertTrue(held("lock_statuses/5").contains("\"UNSECURED\""))
        // Uses the last view carrying the lock icon text rather than clickText, so the lock
        // command goes to the intended view.
        all(doors.view!!, TextView::class.java).last { it.text.toString() == main.getString(R.string.dmpicon_lock) }.performClick()
        // The quotes matter: the body still holding "UNSECURED" contains SECURED as a bare
        // substring, but only a locked status contains the quoted "SECURED".
        Screens.settle(3) { held("lock_statuses/5").contains("\"SECURED\"") }
        assertTrue(held("lock_statuses/5").contains("\"SECURED\""))
    }

    @Test
    fun barrierIsOpenedAndClosed() {
        val (_, doors) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(doors.view!!).contains("GARAGE") }
        // findViewById returns the first open_button in the tab, here the garage barrier's.
        doors.view!!.findViewById<View>(R.id.open_button).performClick()
        Screens.settle(3) { held("barrier_operator_statuses/7").contains("OPEN") }
        // The settle waits on the bare word, but the assertion needs the quoted JSON value, so it
        // checks the status field itself.
        assertTrue(held("barrier_operator_statuses/7").contains("\"OPEN\""))
        doors.view!!.findViewById<View>(R.id.close_button).performClick()
        Screens.settle(3) { held("barrier_operator_statuses/7").contains("CLOSED") }
        assertTrue(held("barrier_operator_statuses/7").contains("\"CLOSED\""))
    }

    /** Runs [block], then puts back what the stand-in held at [urls] (records the block's commands change). */
    private fun keeping(vararg urls: String, block: () -> Unit) {
        // The server must be running before its bodies are read for the snapshot.
        stubs.cloud.CloudServer.ensureStarted()
        // One body per url, in the same order, so zip below pairs each url with its own saved
        // body.
        val held = urls.map { Screens.cloud(it) }
        // The restore is in finally, so even a failing block leaves the records as they were for
        // later tests.
        try { block() } finally { urls.zip(held).forEach { (url, body) -> Screens.put(url, body) } }
    }

    /** The door row's status text, as the Doors tab shows it. */
    private fun doorStatus(doors: DoorsTab, name: String): String? =
        all(doors.view!!, TextView::class.java).firstOrNull { it.text.toString() == name }?.let { label ->
            generateSequence(label.parent as View) { it.parent as? View }.mapNotNull { it.findViewById<TextView>(R.id.status) }.first().text.toString()
        }

    /** Pulls the tab's list down, as a user refreshes it. */
    private fun pullToRefresh(tab: com.ralrevio.virtualkeypad.tabs.SectionTab) {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // the same callback a pull gesture ends in. This depends on the library keeping that field
        // name.
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(tab.swipeLayout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Record of the panel's doors. The access, lock and lockdown tests change it, so they keep it.
     */
    private val doorRecords = "https://api.keypad-cloud.example/v2/panels/1/device_informations"

    @Test
    fun panelDoorIsAccessedAndLocked() = keeping(doorRecords) {
        val (main, doors) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(doors.view!!).contains("FRONT ENTRY") }
        // Access, then lock, on the first door row; each click gets a short settle for its request
        // to finish.
        doors.view!!.findViewById<View>(R.id.access_button).performClick()
        Screens.settle(2)
        doors.view!!.findViewById<View>(R.id.lock_button).performClick()
        Screens.settle(2)
        // No dialog is open after both commands, which is how the test checks that neither showed
        // an alert.
        assertEquals(null, Screens.dialog())
        // Refreshed, the door's row shows the state the panel reports for it.
        pullToRefresh(doors)
        // Waits until the reloaded row's status text equals the app's locked string.
        Screens.settle(5) { doorStatus(doors, "FRONT ENTRY") == main.getString(R.string.locked) }
        assertEquals(main.getString(R.string.locked), doorStatus(doors, "FRONT ENTRY"))
    }

    @Test
    fun lockdownIsSent() = keeping(doorRecords) {
        val (main, doors) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(doors.view!!).contains("FRONT ENTRY") }
        // Sends the lockdown for the panel's doors.
        doors.lockdownButton.performClick()
        // The button being enabled is the test's sign that the lockdown request has finished.
        Screens.settle(5) { doors.lockdownButton.isEnabled }
        assertTrue(doors.lockdownButton.isEnabled)
        // The tab reloads after the lockdown: the public door shows locked, and no alert.
        Screens.settle(5) { doorStatus(doors, "FRONT ENTRY") == main.getString(R.string.locked) }
        assertEquals(main.getString(R.string.locked), doorStatus(doors, "FRONT ENTRY"))
        assertEquals(null, Screens.dialog())
    }

    /** What the stand-in holds at [path] under the panel, or "" while nothing is there. */
    private fun held(path: String) = runCatching { Screens.cloud("$panel/$path") }.getOrDefault("")

    /** Lets the app's timers run: [seconds] of the main looper's clock, then the replies. */
    private fun later(seconds: Long) {
        // Advances the main looper's clock by the given seconds, so postDelayed timers due in that
        // span fire. The settle with a condition that never holds then runs its whole bound,
        // letting their replies be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Screens.settle(1) { false }
    }

    @Test
    fun lightsAreSwitchedAndDimmedAndAppliancesSwitched() {
        val (_, lights) = tab(LightsTab::class.java)
        Screens.settle(5) { texts(lights.view!!).containsAll(listOf("KITCHEN LIGHT", "COFFEE MAKER")) }
        // The switches are in view-tree order: the first is KITCHEN LIGHT's, which writes
        // light_statuses/10, and the last is COFFEE MAKER's, which writes appliance_statuses/11.
        val switches = all(lights.view!!, Switch::class.java)
        switches[0].performClick()
        // Switching the light on writes level 99.
        Screens.settle(3) { held("light_statuses/10").contains("\"level\":99") }
        assertTrue(held("light_statuses/10").contains("\"level\":99"))

        // Dimmed: the light's status keeps its shape, and its row is drawn from it (on, at 40).
        val bar = all(lights.view!!, SeekBar::class.java).first()
        // Setting progress in code does not run the user-drag callbacks, so the test calls
        // onStopTrackingTouch itself. That is the point at which the level is sent, and 40 goes
        // out.
        bar.progress = 40
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Screens.settle(3) { held("light_statuses/10").contains("\"level\":40") }
        // The light's name is still in the record after the dim, so the write kept the other
        // fields.
        assertTrue(held("light_statuses/10").contains("\"KITCHEN LIGHT\""))
        // Lets delayed refreshes run before the row is checked.
        later(2)
        assertEquals(null, Screens.dialog())
        // The views are looked up again because the rows may have been redrawn. The switch still
        // shows on and the bar shows 40, as read from the status.
        assertTrue(all(lights.view!!, Switch::class.java)[0].isChecked)
        assertEquals(40, all(lights.view!!, SeekBar::class.java).first().progress)

        all(lights.view!!, Switch::class.java).last().performClick()
        // Only the digits are checked for the appliance, not a quoted field.
        Screens.settle(3) { held("appliance_statuses/11").contains("99") }
        assertTrue(held("appliance_statuses/11").contains("99"))
    }

    @Test
    fun thermostatModeFanAndSetPointAreSent() {
        val (main, stats) = tab(ThermostatsTab::class.java)
        Screens.settle(5) { texts(stats.view!!).contains("HALLWAY") }
        // Heat mode, fan on and one step up are clicked in turn. later(2) then lets any delayed
        // send fire before the record is read.
        clickText(stats.view!!, main.getString(R.string.label_heat))
        clickText(stats.view!!, main.getString(R.string.on))
        clickText(stats.view!!, main.getString(R.string.label_up))
        later(2)
        Screens.settle(3) { held("thermostat_statuses/12").contains("HEAT") }
        val sent = held("thermostat_statuses/12")
        // The record must carry all three changes at once. The body is used as the failure
        // message, so a mismatch shows what was stored.
        assertTrue(sent, sent.contains("\"mode\":\"HEAT\"") && sent.contains("\"fan_mode\":\"ON\"") &&
            sent.contains("\"setpoint_heating\":69.0"))
    }

    @Test
    fun outputIsSwitchedOnOffAndMomentary() = keeping("$panel/output_statuses") {
        // A second output on the panel, after the porch light.
        Screens.put("$panel/output_statuses", held("output_statuses").replace("}]", "}, {\"number\": 4, \"name\": \"YARD LIGHT\", \"status\": \"STEADY\", \"type\": \"output\"}]"))
        // The added YARD LIGHT entry (status STEADY) must be listed before the porch light is
        // switched.
        val (main, outputs) = tab(OutputsTab::class.java)
        Screens.settle(5) { texts(outputs.view!!).contains("YARD LIGHT") }
        // The segment of a row's toggle that shows as on (the one that takes no tap), the row drawn anew.
        fun shown(name: String): List<String> {
            // Each row is built anew with getView(null), so the labels reflect the adapter's
            // current data rather than a reused view.
            val list = outputs.listView
            val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.first { name in texts(it) }
            val labels = listOf(R.string.off, R.string.on, R.string.momentary).map { main.getString(it) }
            // The selected segment is the label that has no click listener. For a porch light sent
            // STEADY this gives [the on label].
            return all(row, TextView::class.java).filter { it.text.toString() in labels && !it.hasOnClickListeners() }.map { it.text.toString() }
        }
        // Goes on, off, on again (to return from off), then momentary. Each tapped label is paired
        // with the status string it must write to output_statuses/3.
        for ((label, status) in listOf(R.string.on to "STEADY", R.string.off to "OFF", R.string.on to "STEADY", R.string.momentary to "MOMENTARY")) {
            clickText(outputs.view!!, main.getString(label))
            // clickText targets the first matching label, PORCH LIGHT's, which writes output 3.
            Screens.settle(3) { held("output_statuses/3").contains("\"status\":\"$status\"") }
            assertTrue(held("output_statuses/3").contains("\"status\":\"$status\""))
            // The rows are drawn again from the panel's answer: both outputs, the porch light in the state sent.
            Screens.settle(1)
            assertEquals(listOf(main.getString(label)), shown("PORCH LIGHT"))
            // YARD LIGHT stays on throughout, showing that only the porch light changed.
            assertEquals(listOf(main.getString(R.string.on)), shown("YARD LIGHT"))
        }
    }

    @Test
    fun zwaveDeviceIsAdded() = keeping("$panel/nodes", "$panel/light_statuses") {
        // Bodies are saved here as well, because the test puts them back itself before its last
        // refresh, while keeping restores them again at the end.
        val held = listOf("nodes", "light_statuses").map { it to held(it) }
        Screens.signedIn()
        Screens.main()
        // AddDeviceActivity is started directly, after a signed-in main screen is in place.
        val add = Screens.start(AddDeviceActivity::class.java)
        // The name field says what it takes; Retry stays gone while no step has failed.
        val name = all(add.window.decorView, TextView::class.java).single { it.hint?.toString() == add.getString(R.string.zwave_name_hint) }
        assertTrue(name is EditText)
        assertFalse(all(add.window.decorView, TextView::class.java).single { it.text.toString() == add.getString(R.string.retry) }.isShown)
        name.setText("PATIO LIGHT")
        // Enter in the name field starts the add.
        name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The adding text turns to the accent colour once the add is under way.
        Screens.settle(5) { add.findViewById<TextView>(R.id.adding).currentTextColor == add.resources.getColor(R.color.accent_text) }
        // At most five rounds of three clock seconds, stopping early once the activity is
        // finishing.
        repeat(5) { if (!add.isFinishing) later(3) }
        assertEquals(add.getString(R.string.added_device), add.findViewById<TextView>(R.id.adding).text.toString())
        assertTrue(add.isFinishing)
        // The new node is listed with the panel's lights.
        val (_, lights) = tab(LightsTab::class.java)
        Screens.settle(5) { texts(lights.view!!).contains("PATIO LIGHT") }
        assertTrue(texts(lights.view!!).contains("PATIO LIGHT"))
        // The panel's nodes as the other tests read them, and the tab drawn from them again.
        held.forEach { (path, body) -> Screens.put("$panel/$path", body) }
        pullToRefresh(lights)
        Screens.settle(5) { !texts(lights.view!!).contains("PATIO LIGHT") }
    }

    /** Opens the room [name] from the rooms tab, as a tap on its cell does, and waits for its photo. */
    private fun room(edit: Boolean, name: String = "LIVING ROOM"): RoomActivity {
        // Shared by the room tests. edit switches the tab to its edit mode through the menu before
        // the room's cell is tapped.
        val (main, rooms) = tab(RoomsTab::class.java)
        Screens.settle(5) { texts(rooms.view!!).contains(name) }
        if (edit) menu(main, R.string.edit)
        // The settle with a condition that never holds runs its whole bound, so the menu change
        // takes effect.
        Screens.settle(1) { false }
        Screens.rowOf(rooms.view!!, name).performClick()
        // settle's result is the intent the tap started; open turns it into the running
        // RoomActivity, and a null result fails here.
        val room = Screens.open(Screens.settle(5) ?: error("no room screen")) as RoomActivity
        val view = room.findViewById<RoomView>(R.id.image)
        // touch scales by the view's width and the image's size, so both must be in place first.
        Screens.settle(5) { view.image != null && view.width > 0 }
        return room
    }

    /** Touches the room's picture at image point [x], [y]. */
    private fun touch(room: RoomActivity, x: Int, y: Int) {
        val view = room.findViewById<RoomView>(R.id.image)
        // Scale from image pixels to view pixels on each axis. For example, a 400-wide image in a
        // 1000-pixel view gives fx = 2.5, so image x 100 lands at view x 250.
        val fx = view.width.toFloat() / view.image!!.intrinsicWidth
        val fy = view.height.toFloat() / view.image!!.intrinsicHeight
        // A single ACTION_DOWN, with down and event times of 0, is the whole touch sent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * fx, y * fy, 0))
        // Every touch is expected to open a dialog: a progress dialog, a spot menu or a
        // confirmation.
        Screens.settle(2) { Screens.dialog() != null }
    }

    @Test
    fun roomShowsItsHotSpotsAndRunsOne() {
        val room = room(edit = false)
        val spots = room.findViewById<RoomView>(R.id.image).spots
        // The seeded room has exactly one spot, a FAVORITE for item 1, and the touch below at
        // 100,100 hits it.
        assertEquals(listOf("FAVORITE" to 1), spots.map { it.type to it.itemNumber })
        touch(room, 100, 100)
        val progress = Screens.dialog() as ProgressDialog
        // The progress dialog must close on its own once the favorite has run.
        Screens.settle(5) { !progress.isShowing }
        assertFalse(progress.isShowing)
        assertEquals(null, Screens.dialog())
    }

    @Test
    fun roomHotSpotsAreAddedAndRemovedAndTheRoomSaved() {
        val rooms = "$panel/rooms"
        // Does the same as keeping, written out, so the rooms record is restored even if the edit
        // fails.
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = held("rooms")
        try {
            roomIsEdited()
        } finally {
            Screens.put(rooms, seeded)
        }
    }

    private fun roomIsEdited() {
        val room = room(edit = true)
        // A new GOOD NIGHT spot goes at 300,250, away from the seeded one.
        addSpot(room, 300 to 250)
        Screens.settle(1) { false }
        // In edit mode, touching the seeded spot asks about it, and the positive button removes
        // it.
        touch(room, 100, 100)
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(1) { false }
        room.findViewById<EditText>(R.id.name_field).setText("FAMILY ROOM")
        room.findViewById<View>(R.id.save_button).performClick()
        // The room activity finishes after a successful save.
        Screens.settle(5) { room.isFinishing }
        assertTrue(room.isFinishing)
        // Opened again, the room has its new name and shows the spot added, not the one deleted.
        val again = room(edit = false, name = "FAMILY ROOM")
        val spots = again.findViewById<RoomView>(R.id.image).spots
        // Only the spot added at 300,250 is left, under the new name.
        assertEquals(listOf(listOf(300, 250)), spots.map { listOf(it.x, it.y) })
    }

    /** Rooms tab, Add, Choose photo (the gallery hands back a picture of 64 x 48), [name] and a GOOD NIGHT spot at [spot] where one is given, Save. */
    private fun addRoom(name: String, spot: Pair<Int, Int>?) {
        val (main, _) = tab(RoomsTab::class.java)
        // Reading the picked photo needs storage permission, which is granted up front.
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        menu(main, R.string.add)
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        // Item 1 of the Add dialog is the choice to pick a photo.
        shadowOf(Screens.dialog() as AlertDialog).clickOnItem(1)
        // settle's result is the gallery intent, which receiveResult answers below.
        val gallery = Screens.settle(3)!!
        val photo = java.io.File(Screens.app.cacheDir, "room.png")
        // Writes a real 64 x 48 PNG, so the saved room's picture can be checked by size.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // Hands the main activity the gallery's result, pointing at the file, as if a user had
        // picked it.
        shadowOf(main).receiveResult(gallery, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        val add = Screens.open(Screens.settle(5)!!) as RoomActivity
        Screens.settle(2) { Screens.dialog() != null }
        // A dialog shows when the new room opens; its positive button is pressed before spots are
        // placed.
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        if (spot != null) addSpot(add, spot)
        add.findViewById<EditText>(R.id.name_field).setText(name)
        add.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { add.isFinishing }
    }

    /** A GOOD NIGHT spot touched in at [spot]. */
    private fun addSpot(room: RoomActivity, spot: Pair<Int, Int>) {
        touch(room, spot.first, spot.second)
        // Item 0 of the spot dialog leads to a list that includes GOOD NIGHT, which is tapped once
        // it shows.
        shadowOf(Screens.dialog() as AlertDialog).clickOnItem(0)
        Screens.settle(2) { Screens.dialog()?.window?.decorView?.let { texts(it).contains("GOOD NIGHT") } == true }
        Screens.rowOf(Screens.dialog()!!.window!!.decorView, "GOOD NIGHT").performClick()
    }

    @Test
    fun roomIsAddedWithItsPictureAndSpot() = keeping("$panel/rooms") {
        addRoom("PATIO", 30 to 20)
        // Opened again, the room has its name, its picture and its spot; both rooms are listed with their pictures.
        val again = room(edit = false, name = "PATIO")
        val view = again.findViewById<RoomView>(R.id.image)
        // The room's picture has the size written in addRoom.
        assertEquals(64 to 48, view.image!!.intrinsicWidth to view.image!!.intrinsicHeight)
        assertEquals(listOf(listOf(30, 20)), view.spots.map { listOf(it.x, it.y) })
        val rooms = tab(RoomsTab::class.java).second.view!!
        val pictures = { all(rooms, android.widget.ImageView::class.java).mapNotNull { Screens.pictureWidth(it) } }
        Screens.settle(5) { pictures().size == 2 }
        assertTrue(texts(rooms).containsAll(listOf("LIVING ROOM", "PATIO")))
        // Widths in list order: LIVING ROOM's picture (400 wide) first, then PATIO's (64).
        assertEquals(listOf(400, 64), pictures())
    }

    @Test
    fun roomAddedWithoutSpotsLeavesTheRoomsListReadable() = keeping("$panel/rooms") {
        addRoom("DEN", null)
        // The Rooms tab loaded again lists both rooms.
        val rooms = tab(RoomsTab::class.java).second.view!!
        // Listing DEN proves the list still loads after a room saved without spots.
        Screens.settle(5) { texts(rooms).contains("DEN") }
        assertTrue(texts(rooms).toString(), texts(rooms).containsAll(listOf("LIVING ROOM", "DEN")))
        // A spot added to it later reads back.
        val den = room(edit = true, name = "DEN")
        addSpot(den, 12 to 34)
        Screens.settle(1) { false }
        den.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { den.isFinishing }
        // The spot saved in a second edit reads back at 12,34.
        assertEquals(listOf(listOf(12, 34)), room(edit = false, name = "DEN").findViewById<RoomView>(R.id.image).spots.map { listOf(it.x, it.y) })
    }

    /** Connected on "Home", as the user code tab leaves the app. */
    private fun connected() {
        val main = Screens.main()
        // The user code view is present only while that screen is shown; otherwise nothing is
        // typed.
        main.findViewById<TextView>(R.id.usercode)?.let {
            it.text = "1234"
            main.findViewById<View>(R.id.ready_view).performClick()
        }
        // The remaining tests need a live connection, and up to 10 is allowed for it.
        Screens.settle(10) { ControlSystemsManager.connected }
    }


    @Test
    fun zoneChimeSoundIsSet() {
        connected()
        val chime = Screens.start(ChimeSettingsActivity::class.java)
        Screens.settle(15) { texts(chime.window.decorView).contains("FRONT DOOR") }
        // The SMOKE zone is not listed among the chime rows.
        assertFalse(texts(chime.window.decorView).contains("SMOKE"))
        Screens.rowOf(chime.window.decorView, "FRONT DOOR").performClick()
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        val dialog = Screens.dialog() as AlertDialog
        // The Doorbell item's index is looked up by its label, not assumed.
        shadowOf(dialog).clickOnItem((0 until dialog.listView.count).first { dialog.listView.adapter.getItem(it).toString() == chime.getString(R.string.doorbell) })
        // Picking Doorbell writes chime sound "1" into zone 1's record.
        Screens.settle(3) { held2("v2/panels/1/zone_informations/1").contains("\"chime_snd\":\"1\"") }
        assertTrue(held2("v2/panels/1/zone_informations/1").contains("\"chime_snd\":\"1\""))
    }

    /** The same for a path of the cloud's v2 API. */
    private fun held2(path: String) = runCatching { Screens.cloud("https://api.keypad-cloud.example/$path") }.getOrDefault("")

    @Test
    fun areaAutoArmIsSaved() {
        connected()
        // uiTryTo runs the screen's own edit entry point, which needs the main activity.
        val main = MenuActivity.instance as MainActivity
        // The screen's own entry point: it loads the areas and options, then opens the screen.
        main.uiTryTo { AreaSettingsActivity.edit(main) }
        val area = Screens.open(Screens.settle(5) ?: error("no area screen")) as AreaSettingsActivity
        Screens.settle(1) { false }
        // Only auto-arm switches that are shown and laid out count; there must be two of them.
        val rows = all(area.window.decorView, Switch::class.java).filter { it.text == area.getString(R.string.auto_arm) && it.isShown && it.width > 0 }
        assertEquals(2, rows.size)
        rows.first().performClick()
        area.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(3) { held2("v2/panels/1/area_informations/1").contains("\"auto_arm\":\"Y\"") }
        // Saving with the first area's switch on finishes the screen and writes auto_arm Y for
        // area 1.
        assertTrue(area.isFinishing)
        assertTrue(held2("v2/panels/1/area_informations/1").contains("\"auto_arm\":\"Y\""))
    }

    @Test
    fun zwaveDeviceIsRenamed() = keeping("$panel/nodes", "$panel/lock_statuses") {
        val (main, doors) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(doors.view!!).contains("BACK DOOR LOCK") }
        // Rename mode adds a settings icon to each device row.
        menu(main, R.string.rename)
        Screens.settle(1) { false }
        var row: View = all(doors.view!!, TextView::class.java).first { it.text.toString() == "BACK DOOR LOCK" }
        // Climbs from the label until it reaches the view that also holds the settings icon, which
        // is the lock's own row.
        while (!texts(row).contains(main.getString(R.string.dmpicon_settings))) row = row.parent as View
        clickText(row, main.getString(R.string.dmpicon_settings))
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        val dialog = Screens.dialog() as AlertDialog
        all(dialog.window!!.decorView, EditText::class.java).first().setText("SIDE DOOR LOCK")
        // The positive button sends the new name.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(5) { texts(doors.view!!).contains("SIDE DOOR LOCK") }
        assertTrue(texts(doors.view!!).contains("SIDE DOOR LOCK"))
        assertFalse(Screens.dialog() is AlertDialog)
        // Opened again, the tab reads the new name from the panel.
        val (_, again) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(again.view!!).contains("SIDE DOOR LOCK") }
        assertTrue(texts(again.view!!).contains("SIDE DOOR LOCK"))
        assertFalse(texts(again.view!!).contains("BACK DOOR LOCK"))
    }

    @Test
    fun zwaveDeviceIsRemoved() = keeping("$panel/nodes", "$panel/thermostat_statuses") {
        // The stand-in panel removes the node it listed last, the HALLWAY thermostat.
        val (main, _) = tab(DoorsTab::class.java)
        // The Remove menu item opens RemoveDeviceActivity.
        menu(main, R.string.remove)
        val remove = Screens.open(Screens.settle(5) ?: error("no remove screen")) as RemoveDeviceActivity
        Screens.settle(5) { remove.findViewById<TextView>(R.id.removing).currentTextColor == remove.resources.getColor(R.color.accent_text) }
        // The same bounded wait as the add test: at most five rounds of three seconds.
        repeat(5) { if (!remove.isFinishing) later(3) }
        assertEquals(remove.getString(R.string.removed_device), remove.findViewById<TextView>(R.id.removing).text.toString())
        assertTrue(remove.isFinishing)
        val (_, stats) = tab(ThermostatsTab::class.java)
        // With the node removed, the thermostat tab no longer lists HALLWAY.
        Screens.settle(5) { !texts(stats.view!!).contains("HALLWAY") }
        assertFalse(texts(stats.view!!).contains("HALLWAY"))
    }
}
