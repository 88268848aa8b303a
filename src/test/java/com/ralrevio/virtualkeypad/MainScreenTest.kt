package com.ralrevio.virtualkeypad

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ralrevio.virtualkeypad.fragments.diy_fragments.DevicePluginFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.KeypadPluginFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.ProgrammingFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.SensorSetupFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.ShippingFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.UsercodeSetFragment
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.ModemUpgradeManager
import com.ralrevio.virtualkeypad.tabs.ArmingTab
import com.ralrevio.virtualkeypad.tabs.OnDemandTab
import com.ralrevio.virtualkeypad.tabs.PanicTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.UserCodeTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun fresh() {
        Screens.loggedOut()
        ArmedStatusManager.clear()
        DataManager.clear("usercodes")
        ModemUpgradeManager.removeBanner()
    }

    /** The main screen on "Cabin", connected with its remembered code. */
    private fun cabinConnected(): MainActivity {
        DataManager.putString("usercodes", "3", "1234")
        val cabin = Screens.openCabin()
        settle { cabin.currentTab is ArmingTab }
        assertTrue(ControlSystemsManager.connected)
        // Its history loads, with no alert.
        settle(5) { EventManager.events.any { it?.message?.contains("Armed Stay by DEMO USER") == true } }
        assertNull(Screens.dialog())
        return cabin
    }

    /** Picks the tab from the drawer's list, as a tap on its row does. */
    private fun openTab(main: MainActivity, key: String): Tab {
        fun lists(v: View): List<ListView> = when (v) {
            is ListView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> listOf()
        }
        val drawer = lists(main.window.decorView).first { list -> (0 until list.count).any { list.getItemAtPosition(it) is Tab } }
        val position = (0 until drawer.count).first { drawer.getItemAtPosition(it) === main.tabs.getValue(key) }
        drawer.performItemClick(null, position, position.toLong())
        settle(1)
        return main.currentTab!!
    }

    private fun press(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    /** Runs [block], then puts back the panel's armed status as the other tests read it. */
    private fun keepingArmedStatus(block: () -> Unit) {
        stubs.cloud.CloudServer.ensureStarted()
        val url = "https://api.keypad-cloud.example/v2/panels/1/armed_status"
        val held = Screens.cloud(url)
        try { block() } finally { Screens.put(url, held) }
    }

    /** Screens.settle, with the main looper's clock running along (the screens wait with delay()). */
    private fun settle(seconds: Int = 5, until: () -> Boolean = { false }): android.content.Intent? {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(Screens.app).nextStartedActivity?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
            if (until()) return null
            Thread.sleep(50)
        }
        return null
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else listOf()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    private fun shows(screen: android.app.Activity, text: String) = texts(screen.window.decorView).contains(text)

    @Test
    fun pickAnotherSystemFromTheSystemList() {
        val cabin = Screens.openCabin()
        assertEquals(3, ControlSystemsManager.currentSystem?.id)
        assertTrue(shows(cabin, "Cabin"))
        // The Cabin panel asks for a user code before it connects.
        assertTrue(cabin.currentTab is UserCodeTab)
        // A main screen that closes leaves no listener of its own on the system changes (each
        // screen adds the one same empty listener too).
        val listeners = ControlSystemsManager.listeners.distinct().size
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(listeners, ControlSystemsManager.listeners.distinct().size)
    }

    @Test
    fun connectWithAUserCodeAndRememberIt() {
        val cabin = Screens.openCabin()
        val tab = cabin.currentTab as UserCodeTab
        val root = tab.view!!
        val code = root.findViewById<TextView>(R.id.usercode)
        settle(2)

        // The panel refuses a code that is none of its user codes: the screen says so and offers another try.
        code.text = "9999"
        root.findViewById<View>(R.id.ready_view).performClick()
        settle { Screens.dialog() != null }
        val refusal = Screens.dialog()!!
        assertEquals(cabin.getString(R.string.invalid_usercode), refusal.findViewById<TextView>(android.R.id.message).text.toString())
        refusal.findViewById<View>(android.R.id.button2).performClick()
        assertEquals(false, ControlSystemsManager.connected)

        code.text = "1234"
        root.findViewById<SwitchCompat>(R.id.rememberCode).isChecked = true
        root.findViewById<View>(R.id.ready_view).performClick()
        settle { cabin.currentTab is ArmingTab }
        assertTrue(cabin.currentTab is ArmingTab)
        assertTrue(ControlSystemsManager.connected)
        // Kept for the next start.
        assertEquals("1234", ControlSystemsManager.getUsercode(3))
    }

    @Test
    fun armEachModeAndDisarmTheWholeSystem() = keepingArmedStatus {
        val main = Screens.main()
        // The overview draws its sections again as each one loads: views are looked up each time.
        fun status() = main.findViewById<TextView>(R.id.armed_text)?.text?.toString()
        fun option(i: Int) = main.findViewById<GridView>(R.id.arming_view).let { it.adapter.getView(i, null, it) }
        val disarmed = main.getString(R.string.your_system_is_disarmed)
        settle(5) { status() == disarmed }
        assertEquals(listOf(main.getString(R.string.home), main.getString(R.string.away)),
            (0..1).map { option(it).findViewById<TextView>(R.id.name).text.toString() })

        // Home arms the perimeter (area 1); the screen shows what the panel answers.
        option(0).performClick()
        settle { status() == main.getString(R.string.armed_home) }
        assertEquals(main.getString(R.string.armed_home), status())

        main.findViewById<View>(R.id.armed_view).performClick()
        settle { status() == disarmed }
        assertEquals(disarmed, status())

        // Away arms areas 1 and 2; the main screen opened again reads the panel's status.
        option(1).performClick()
        settle { status() == main.getString(R.string.armed_away) }
        assertEquals(main.getString(R.string.armed_away), status())
        ArmedStatusManager.clear()
        val again = Screens.main()
        settle(5) { again.findViewById<TextView>(R.id.armed_text)?.text?.toString() == main.getString(R.string.armed_away) }
        assertEquals(main.getString(R.string.armed_away), again.findViewById<TextView>(R.id.armed_text)?.text?.toString())
    }

    @Test
    fun reviewIsAskedForAfterArming() = keepingArmedStatus {
        val main = Screens.main()
        fun status() = main.findViewById<TextView>(R.id.armed_text)?.text?.toString()
        settle(5) { status() == main.getString(R.string.your_system_is_disarmed) }
        // Four arming changes seen before: the fifth asks for a review.
        DataManager.putInt("PromptConnections", com.ralrevio.virtualkeypad.managers.UserManager.getUser().personId.toString(), 4)
        main.findViewById<GridView>(R.id.arming_view).let { it.adapter.getView(0, null, it) }.performClick()
        settle(8) { Screens.dialog() != null }
        val review = (Screens.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).text.toString()
        assertTrue(review, review.isNotBlank() && !review.contains("$"))
    }

    @Test
    fun armAndDisarmAreas() {
        val cabin = cabinConnected()
        settle(5) { cabin.findViewById<ListView>(R.id.area_list)?.adapter?.count == 2 }
        fun row(i: Int) = cabin.findViewById<ListView>(R.id.area_list).let { it.adapter.getView(i, null, it) }
        fun states() = (0..1).map { row(it).findViewById<TextView>(R.id.status).text.toString() }
        val armed = cabin.getString(R.string.armed)
        val disarmed = cabin.getString(R.string.disarmed)
        assertEquals("HOUSE", row(0).findViewById<TextView>(R.id.name).text.toString())
        assertEquals(listOf(disarmed, disarmed), states())

        // A tap on a disarmed area arms that area alone; the rows follow the panel's answer.
        row(0).performClick()
        settle { states() == listOf(armed, disarmed) }
        assertEquals(listOf(armed, disarmed), states())

        cabin.findViewById<View>(R.id.disarm_all).performClick()
        settle { states() == listOf(disarmed, disarmed) }
        assertEquals(listOf(disarmed, disarmed), states())
    }

    @Test
    fun zoneStatusBypassAndRestore() {
        val panel = "https://api.keypad-cloud.example/v2/panels/1/zone_statuses"
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = Screens.cloud(panel)
        // The smoke zone reads short: troubled, but not bypassed.
        Screens.put(panel, seeded.replace(Regex("\"status\": *\"N\""), "\"status\":\"S\""))
        try { bypassAndRestore() } finally { Screens.put(panel, seeded) }
    }

    /** The zones screen from the main screen: its rows by zone number. */
    private fun zoneRows(main: MainActivity): Pair<ZoneStatusActivity, Map<Int, View>> {
        settle(5) { main.findViewById<View>(R.id.zones) != null }
        Screens.rowOf(main.window.decorView, main.getString(R.string.label_zones)).performClick()
        val zones = Screens.open(settle()!!) as ZoneStatusActivity
        settle { zones.adapter != null }
        val list = zones.findViewById<ListView>(R.id.zone_list)
        return zones to (0 until zones.adapter!!.count).associate {
            zones.adapter!!.getItem(it).number to zones.adapter!!.getView(it, null, list)
        }
    }

    private fun bypassAndRestore() {
        val main = Screens.main()
        val (zones, rows) = zoneRows(main)
        // The open front door comes first and shows its state; the bypassed back door's switch is on.
        assertEquals(1, zones.adapter!!.getItem(0).number)
        assertEquals(zones.getString(R.string.dmpicon_alert), rows[1]!!.findViewById<TextView>(R.id.status).text.toString())
        assertTrue(rows[2]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked)
        assertFalse(rows[3]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked)

        rows[1]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked = true
        rows[2]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked = false
        zones.findViewById<View>(R.id.save_button).performClick()
        settle { zones.isFinishing }
        assertTrue(zones.isFinishing)
        // Opened again, the screen shows the front door bypassed and the back door not.
        val (_, again) = zoneRows(main)
        assertTrue(again[1]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked)
        assertFalse(again[2]!!.findViewById<android.widget.Switch>(R.id.switch_1).isChecked)
    }

    @Test
    fun panicPoliceEmergencyFire() {
        val cabin = cabinConnected()
        val panic = openTab(cabin, PanicTab.key())
        val header = panic.view!!.findViewById<TextView>(R.id.header_text)
        val panics = listOf(Triple(R.id.police_layout, R.string.police, "P"),
            Triple(R.id.emergency_layout, R.string.emergency, "E"), Triple(R.id.fire_layout, R.string.fire, "F"))
        for ((button, name, type) in panics) {
            val sent = cabin.getString(R.string.panic_sent).replace("\${type}", cabin.getString(name))
            press(panic.view!!.findViewById(button), MotionEvent.ACTION_DOWN)
            settle(6) { header.text.toString() == sent }
            press(panic.view!!.findViewById(button), MotionEvent.ACTION_UP)
            assertEquals(sent, header.text.toString())
            assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/panels/3/panic").contains("\"panic_type\":\"$type\""))
            header.text = ""
        }
    }

    @Test
    fun alarmOnConnectIsCancelledOrVerified() {
        Screens.openCabin()
        // An alarm arrived while the app ran: the main screen opens again with its details.
        val alarm = android.content.Intent(Screens.app, MainActivity::class.java)
            .putExtra("burgAccount", 1003).putExtra("receivedAlarmWhileRunning", true)
        val main = Screens.start(MainActivity::class.java, alarm)
        val root = (main.currentTab as UserCodeTab).view!!
        settle(2)
        root.findViewById<TextView>(R.id.usercode).text = "1234"
        root.findViewById<View>(R.id.ready_view).performClick()
        val falseAlarm = Screens.open(settle(10)!!) as FalseAlarmActivity

        falseAlarm.findViewById<View>(R.id.false_alarm_button).performClick()
        assertEquals(MainActivity::class.java.name, settle()?.component?.className)
        Screens.cloud("https://api.keypad-cloud.example/1/panels/1-1003/cancel_alarm")
        assertEquals(falseAlarm.getString(R.string.alarm_cancelled), shadowOf(Screens.dialog()).title.toString())

        val again = Screens.start(FalseAlarmActivity::class.java)
        again.findViewById<View>(R.id.verify_alarm_button).performClick()
        assertEquals(MainActivity::class.java.name, settle()?.component?.className)
        Screens.cloud("https://api.keypad-cloud.example/1/panels/1-1003/verify_alarm")
        assertEquals(again.getString(R.string.alarm_verified), shadowOf(Screens.dialog()).title.toString())
    }

    @Test
    fun alarmScreenDatesItsRecentClipsOnce() {
        // Two clips of the last ten minutes on the front camera, of one date: one date row above them.
        val clips = "https://api.keypad-cloud.example/v2/video_channels/11/clips"
        Screens.main()
        val seeded = Screens.cloud(clips)
        Screens.put(clips, """[{"clip": {"id": 602, "name": "Hall motion", "url": "https://media.vendor.example/clips/602.mp4", "flagged": false,
            "created_at": "${org.joda.time.DateTime.now().minusMinutes(2)}", "video_channel_id": 11}},
            {"clip": {"id": 601, "name": "Door opens", "url": "https://media.vendor.example/clips/601.mp4", "flagged": false,
            "created_at": "${org.joda.time.DateTime.now().minusMinutes(3)}", "video_channel_id": 11}}]""")
        try {
            val alarm = Screens.start(FalseAlarmActivity::class.java)
            val list = alarm.findViewById<ViewGroup>(R.id.clips_list)
            settle(10) { list.childCount == 2 }
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.date_break).visibility })
            assertTrue(rows[0].findViewById<TextView>(R.id.dateText).text.isNotEmpty())
            // The rows read; "No items found." shows only with no clips, and no Close before a camera is opened.
            val shown = Screens.all(alarm.window.decorView, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
            assertTrue(shown.toString(), shown.containsAll(listOf("Hall motion", "Door opens")) && (shown intersect setOf(alarm.getString(R.string.no_items_found), alarm.getString(R.string.close))).isEmpty())
            // A tapped clip plays in view in place of the camera tiles; its Close brings the tiles back.
            Screens.rowOf(list, "Door opens").performClick()
            settle(1)
            val player = alarm.findViewById<View>(R.id.clip_fragment_holder)
            val tiles = alarm.findViewById<View>(R.id.cameras_grid)
            assertTrue(player.isShown && player.height > 0 && !tiles.isShown)
            Screens.all(player, TextView::class.java).first { it.isShown && it.text.toString() == alarm.getString(R.string.close) }.performClick()
            settle(1)
            assertTrue(tiles.isShown && !player.isShown)
        } finally {
            Screens.put(clips, seeded)
        }
    }

    @Test
    fun scheduleAModemUpgradeFromItsBanner() {
        val cabin = Screens.openCabin()
        settle(5) { cabin.findViewById<View>(R.id.banner_message) != null }
        generateSequence(cabin.findViewById<View>(R.id.banner_message)) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        val upgrade = Screens.open(settle()!!) as ScheduleModemUpgradeActivity
        settle(3) { upgrade.findViewById<TextView>(R.id.upgrade_message).text.isNotEmpty() }
        assertEquals("The cellular modem in Cabin must be upgraded.", upgrade.findViewById<TextView>(R.id.upgrade_message).text.toString())
        upgrade.findViewById<View>(R.id.schedule_button).performClick()

        // A day of next month, then its one open slot.
        val months = upgrade.findViewById<ViewGroup>(R.id.month_list)
        settle(3) { months.childCount > 1 }
        // Each of the months offered lists every one of its days, the last ones of a month spanning six weeks too.
        for (i in 0 until months.childCount) {
            val first = org.joda.time.DateTime().withTimeAtStartOfDay().plusMonths(i).withDayOfMonth(1)
            val cells = months.getChildAt(i).findViewById<GridView>(R.id.calendar_grid).adapter
            val days = (0 until cells.count).map { cells.getItem(it) as org.joda.time.DateTime }.filter { it.monthOfYear == first.monthOfYear }
            assertEquals(first.toString("MMMM yyyy"), first.dayOfMonth().maximumValue, days.size)
        }
        val grid = months.getChildAt(1).findViewById<GridView>(R.id.calendar_grid)
        val day = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
            .first { it.isEnabled && it.visibility == View.VISIBLE }
        day.performClick()
        val slots = upgrade.findViewById<ViewGroup>(R.id.time_slots_view)
        settle(3) { slots.childCount == 2 }
        assertEquals(false, slots.getChildAt(0).isEnabled)
        slots.getChildAt(1).performClick()
        settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        settle(3) { Screens.dialog()?.findViewById<TextView>(android.R.id.message)?.text == upgrade.getString(R.string.scheduled_for_upgrade) }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        settle(1) { upgrade.isFinishing }
        assertTrue(upgrade.isFinishing)
        val sent = Screens.cloud("https://dealer-api.example/api/v1/ModemScheduledUpgrades/Schedule")
        assertTrue(sent, sent.contains("\"PanelId\":3") && sent.contains(" 14:00\""))
    }

    @Test
    fun onDemandDaysAreRefusedByTheBillingService() {
        val cabin = cabinConnected()
        val tab = openTab(cabin, OnDemandTab.key())
        // The tab has no menu of its own: the previous tab's is hidden.
        assertEquals(View.INVISIBLE, cabin.menu.visibility)
        val root = tab.view!!
        settle { root.findViewById<TextView>(R.id.payment_text).text.toString() == "4242" }
        assertEquals("4242", root.findViewById<TextView>(R.id.payment_text).text.toString())

        // One day from now, none in balance: the day is bought first, and the billing service answers unpaid.
        root.findViewById<View>(R.id.schedule_button).performClick()
        val refusal = "Payment was not taken: no days were added."
        settle { Screens.dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == refusal }
        assertEquals(refusal, Screens.dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        val order = Screens.cloud("https://tasks.service.example/api/v1/pod/Purchases")
        assertTrue(order, order.contains("\"DaysAdd\":1"))
    }

    @Test
    fun diySetupStepsRunAndPostWhatTheyCollect() {
        // The second account is a DIY customer whose one system has not been set up.
        Screens.signedIn()
        val programming = "https://dealer-api.example/api/v1/dealers/1/AutoActivateStatus/4"
        val done = Screens.cloud(programming)
        Screens.put(programming, done.replace("\"Complete\"", "\"Fail\""))
        DataManager.putString("login", "email", "other@example.com")
        DataManager.putString("login", "token", "other-token-2")
        Screens.start(Splash::class.java)
        val setup = Screens.open(settle(15)!!) as DIYSetup
        fun step() = setup.supportFragmentManager.findFragmentByTag("step")
        fun next(type: Class<*>, button: Int) {
            settle(10) { type.isInstance(step()) && step()!!.view?.findViewById<View>(button)?.isEnabled == true }
            step()!!.view!!.findViewById<View>(button).performClick()
        }
        next(ShippingFragment::class.java, R.id.shipping_button)
        next(DevicePluginFragment::class.java, R.id.panel_status_button)
        // Programming that fails stays on its step with Retry shown; Retry polls again once it is done.
        fun retry() = step()?.view?.findViewById<View>(R.id.zone_retry_button)
        settle(10) { retry()?.visibility == View.VISIBLE }
        settle(2)
        assertTrue(step() is ProgrammingFragment && retry()!!.visibility == View.VISIBLE)
        Screens.put(programming, done)
        retry()!!.performClick()
        // The panel's programming is polled until done, then the keypad and sensors are confirmed.
        next(KeypadPluginFragment::class.java, R.id.keypad_confirmed_button)
        next(SensorSetupFragment::class.java, R.id.sensors_confirmed_button)
        // The panel's user codes load behind a spinner.
        settle(5) { step() is UsercodeSetFragment && Screens.all(step()!!.view!!, android.widget.ProgressBar::class.java).isEmpty() }
        val form = step()!!.view!!
        // The fields say what they take: the new user code, a digit each, typed by their hints.
        assertTrue(Screens.texts(form).contains(setup.getString(R.string.label_new_user_code_one_digit_each)))
        listOf("1st digit", "2nd digit", "3rd digit", "4th digit").zip("1357".toList())
            .forEach { (hint, digit) -> Screens.all(form, android.widget.EditText::class.java).single { it.hint?.toString() == hint }.setText(digit.toString()) }
        form.findViewById<View>(R.id.edit_user_button).performClick()
        // The last step names the default user after the order's billing address; setup is then complete.
        assertEquals(MainActivity::class.java.name, settle(10)?.component?.className)
        val code = Screens.cloud("https://api.keypad-cloud.example/v2/panels/4/user_codes/99")
        assertTrue(code, code.contains("\"code\":\"1357\"") && code.contains("Lee Park"))
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/control_systems/4/onboarding").contains("\"state\":\"complete\""))
    }
    @Test
    fun cabinZonesAreListedAndABypassReadsBack() {
        val panel = "https://api.keypad-cloud.example/v2/panels/3/zone_statuses"
        stubs.cloud.CloudServer.ensureStarted()
        val seeded = Screens.cloud(panel)
        try {
            // Cabin, chosen from the system list, lists its own zones.
            val cabin = cabinConnected()
            val (zones, rows) = zoneRows(cabin)
            assertNull(Screens.dialog())
            fun named(rows: Map<Int, View>, name: String) = rows.values.first { Screens.texts(it).contains(name) }
            assertEquals(listOf("BACK DOOR", "CABIN SMOKE", "GARAGE WINDOW"), rows.values.flatMap { Screens.texts(it) }.filter { it.any(Char::isLetter) }.sorted())
            val garage = Screens.all(named(rows, "GARAGE WINDOW"), android.widget.Switch::class.java).single()
            assertFalse(garage.isChecked)
            garage.performClick()
            Screens.clickText(zones.window.decorView, zones.getString(R.string.label_save))
            settle { zones.isFinishing }
            assertTrue(zones.isFinishing)
            // Opened again, the garage window reads bypassed, the back door not.
            val (_, again) = zoneRows(cabin)
            assertTrue(Screens.all(named(again, "GARAGE WINDOW"), android.widget.Switch::class.java).single().isChecked)
            assertFalse(Screens.all(named(again, "BACK DOOR"), android.widget.Switch::class.java).single().isChecked)
        } finally {
            Screens.put(panel, seeded)
        }
    }
}
