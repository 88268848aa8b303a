/*
 * Robolectric tests that drive the keypad app's history, geofence, settings, security, device,
 * referral, widget, notification and traffic screens the way a user does, by clicking views,
 * picking dialog items and reading what is shown. The outcome is then checked against the
 * singleton managers or against what Screens.cloud reads back. Each test first calls
 * Screens.main(), or runs with it already called, so that ControlSystemsManager has a current
 * system, which the screens started with a "system" extra need. State lives in shared objects and
 * in persisted or cloud data, so any test that changes it takes a snapshot first and puts it back
 * in a finally block. The small view helpers walk the view tree depth first and are reused by
 * every test.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.MobileDevice
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.NotificationSettingManager
import android.app.Activity
import org.robolectric.Robolectric
import com.ralrevio.virtualkeypad.models.WidgetOption
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.tabs.ReferTab
import com.ralrevio.virtualkeypad.tabs.TrafficTab
import com.ralrevio.virtualkeypad.views.PlotView
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import stubs.cloud.CloudServer
import java.net.HttpURLConnection
import java.net.URL
import android.content.Intent
import org.junit.Assert.assertNotNull
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.models.MobileDeviceFeature
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.DataManager
import android.widget.Switch
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.tabs.GeofenceTab
import com.ralrevio.virtualkeypad.tabs.HistoryTab
import com.ralrevio.virtualkeypad.tabs.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SettingsHistoryTest {
    /**
     * Logs out and empties the managers' cached promises and loaded events, so no test sees
     * another test's data. moreEvents is set to true so the history list will ask for a first
     * page.
     */
    @Before
    fun fresh() {
        Screens.loggedOut()
        MobileDeviceManager.accountPromise.clear()
        MobileDeviceManager.devicePromise.clear()
        MobileDeviceManager.registerPromise.clear()
        EventManager.events.clear()
        EventManager.moreEvents = true
        GeofencesManager.panelPromise.clear()
        Screens.freeLoads(GeofencesManager, MobileDeviceManager)
    }

    /** Opens the tab as a user does: its row in the drawer's list. */
    private fun <T : Tab> MainActivity.tab(type: Class<T>): T {
        // findViewById returns null when the code screen is not showing, for example once logged
        // in, and then this login step is skipped.
        findViewById<TextView>(R.id.usercode)?.let {
            it.text = "1234"
            findViewById<View>(R.id.ready_view).performClick()
        }
        // The drawer's list is read only after the system is connected and tabList holds the
        // wanted type, because before that the row would be missing and the lookup below would
        // fail with the listed tab names.
        Screens.settle(10) { ControlSystemsManager.connected && tabList.any { type.isInstance(it) } }
        val list = drawerList
        // The position is found by the adapter item's class rather than its text, so the lookup
        // does not depend on labels or on tab order.
        val position = (0 until list.adapter.count).firstOrNull { type.isInstance(list.adapter.getItem(it)) }
            ?: error("no ${type.simpleName} in ${tabList.map { it.javaClass.simpleName }}")
        list.performItemClick(null, position, position.toLong())
        Screens.settle(1)
        // cast throws if the click left another tab current, so a wrong tab fails at once.
        return type.cast(currentTab)
    }

    /**
     * getDeclaredField does not return inherited fields, so the private field is looked up on
     * MenuActivity and then read from this activity.
     */
    private val MainActivity.drawerList: ListView
        get() = MenuActivity::class.java.getDeclaredField("drawerList").apply { isAccessible = true }.get(this) as ListView

    /**
     * Pre-order flattening: a ViewGroup comes before its children, a plain view is a one-item
     * list, and a null root gives an empty list.
     */
    private fun views(root: View?): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOfNotNull(root)

    /** The shown text view whose text is [text]. */
    private fun text(root: View?, text: String): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /** Picks [item] in the list dialog that is showing. */
    private fun choose(item: String) {
        val dialog = Screens.dialog() as AlertDialog
        val adapter = dialog.listView.adapter
        // clickOnItem takes an index, so the item is matched on its toString; first throws
        // NoSuchElementException when no item has that text.
        shadowOf(dialog).clickOnItem((0 until adapter.count).first { adapter.getItem(it).toString() == item })
    }

    /** Clicks the row that holds [view]: the nearest view that takes clicks. */
    private fun clickRow(view: View) {
        var v: View = view
        // Climbs parent by parent until a view has a click listener; if it reaches a parent that
        // is not a View, the cast throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }


    @Test
    fun historyShowsEventsAndPagesOlderOnes() {
        val main = Screens.main()
        // Two events a page, so the list pages once more for the third, oldest one.
        EventManager::class.java.getDeclaredField("FETCH_LIMIT").apply { isAccessible = true }.setInt(EventManager, 2)
        try {
            EventManager.events.clear()
            EventManager.moreEvents = true
            val tab = main.tab(HistoryTab::class.java)
            val list = tab.view!!.findViewById<ListView>(R.id.historyList)
            // Waiting on both conditions makes sure the second page has been loaded before the
            // order is checked.
            Screens.settle { list.adapter.count == 3 && !EventManager.moreEvents }
            assertEquals(listOf(103L, 102L, 101L), (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.ralrevio.virtualkeypad.models.Event).eventId })
            assertFalse(EventManager.moreEvents)
            // The three are of one day: one date header shows, above the first.
            val dates = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.dateText) }
            // Only rows that are laid out are counted, and only the first row's date header is
            // shown, because the next two fall on the same day.
            assertEquals(listOf(true, false, false), dates.map { it.isShown })
            // Opening it again asks only for newer events, and the stand-in has none.
            main.tab(GeofenceTab::class.java)
            val again = main.tab(HistoryTab::class.java)
            val list2 = again.view!!.findViewById<ListView>(R.id.historyList)
            // The event count stays at 3 after the reload, which shows the newer-only request
            // added nothing and no duplicates.
            Screens.settle { list2.adapter.count == 3 }
            assertEquals(3, EventManager.events.size)
        } finally {
            // Runs even when an assertion fails, so later tests get pages of 100 again.
            EventManager::class.java.getDeclaredField("FETCH_LIMIT").apply { isAccessible = true }.setInt(EventManager, 100)
        }
    }

    @Test
    fun geofenceIsDeletedFromTheList() {
        val main = Screens.main()
        val tab = main.tab(GeofenceTab::class.java)
        Screens.settle { text(tab.view, "Office") != null }
        // The menu's list dialog offers Delete, and choosing it puts the rows into a mode where
        // each row holds a Button.
        main.menu.performClick()
        Screens.settle { Screens.dialog() != null }
        choose(main.getString(R.string.delete))
        Screens.settle { views(text(tab.view, "Office")?.parent as View?).any { it is Button } }
        // single() requires exactly one Button under the Office row's parent, so the click hits
        // that row's delete control.
        views(text(tab.view, "Office")!!.parent as View).filterIsInstance<Button>().single().performClick()
        Screens.settle { Screens.dialog() != null }
        Screens.accept(Screens.dialog()!!)
        // Screens.gone is polled until it reports the geofence's resource removed, and then
        // asserted once more.
        Screens.settle { Screens.gone("https://api.keypad-cloud.example/v2/panels/1/geofences/2") }
        assertTrue(Screens.gone("https://api.keypad-cloud.example/v2/panels/1/geofences/2"))
    }

    @Test
    fun geofenceIsEditedAndSaved() {
        val main = Screens.main()
        val tab = main.tab(GeofenceTab::class.java)
        Screens.settle { text(tab.view, "Home area") != null }
        (text(tab.view, "Home area")!!.parent as View).performClick()
        // Screens.settle's result is used as the started Intent, and Screens.open makes the
        // activity from it; a null result means the row opened nothing.
        val edit = Screens.open(Screens.settle(10) ?: error("no editor")) as GeofenceEditActivity
        assertEquals("Home area", edit.findViewById<EditText>(R.id.name).text.toString())
        edit.findViewById<EditText>(R.id.address).setText("Main Street")
        // Searching geocodes the new address before saving; if the address were not found, an
        // alert dialog would be showing.
        edit.findViewById<View>(R.id.search_button).performClick()
        Screens.settle(2)
        // The stand-in geocoder found the address: no "address not found" alert.
        assertNull(Screens.dialog())
        edit.findViewById<EditText>(R.id.name).setText("Home and garden")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle { edit.isFinishing }
        assertTrue(edit.isFinishing)
        val saved = Screens.cloud("https://api.keypad-cloud.example/v2/panels/1/geofences/1")
        // The test never touches arming_reminder, so this part checks that the saved body still
        // carries it as true next to the new name.
        assertTrue(saved, saved.contains("\"name\":\"Home and garden\"") && saved.contains("\"arming_reminder\":true"))
    }

    @Test
    fun panelIsRenamed() {
        val main = Screens.main()
        val tab = main.tab(SettingsTab::class.java)
        try {
            // The rename row's text begins with the rename label and goes on with the current
            // name, so it is matched by prefix.
            views(tab.view).filterIsInstance<TextView>().first { it.text.startsWith(main.getString(R.string.rename)) }.performClick()
            Screens.settle { Screens.dialog() != null }
            views(Screens.dialog()!!.window!!.decorView).filterIsInstance<EditText>().single().setText("Beach house")
            // android.R.id.button1 is the dialog's positive button.
            Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
            Screens.settle { ControlSystemsManager.panelName == "Beach house" }
            assertNotNull(text(tab.view, "${main.getString(R.string.rename)}: Beach house"))
            // This exact text differs from the row's "label: name" form, so some other view on the
            // main screen now shows the new name.
            assertNotNull(text(main.window.decorView, "Beach house"))
        } finally {
            // The names are persisted under this key, so clearing it keeps the rename from
            // reaching later tests.
            DataManager.clear("panel_names")
        }
    }

    @Test
    fun tenTapsOnTheVersionTurnOnDeveloperMode() {
        val main = Screens.main()
        val tab = main.tab(SettingsTab::class.java)
        try {
            val version = text(tab.view, BuildConfig.VERSION_NAME)!!
            repeat(9) { version.performClick() }
            // Nine taps must not yet ask for anything; the tenth opens the confirmation dialog.
            assertNull(Screens.dialog())
            version.performClick()
            Screens.settle { Screens.dialog() != null }
            Screens.accept(Screens.dialog()!!)
            Screens.settle { SettingsManager.debug }
            assertTrue(SettingsManager.debug)
            assertTrue(version.text.contains(main.getString(R.string.developer_mode)))
        } finally {
            // SettingsManager is a shared object, so developer mode is turned off for the tests
            // that follow.
            SettingsManager.debug = false
        }
    }

    @Test
    fun notificationsAreSnoozedForTheChosenTime() {
        val main = Screens.main()
        val tab = main.tab(SettingsTab::class.java)
        val snooze = views(tab.view).filterIsInstance<Switch>().single { it.text == main.getString(R.string.snooze_notifications) }
        snooze.performClick()
        Screens.settle { Screens.dialog() != null }
        // The option is matched by the same formatted label the dialog shows for TWO_HOURS.
        choose(MobileDeviceFeature.SnoozeOptions.TWO_HOURS.formatSnoozeOption(main, true))
        Screens.settle { MobileDeviceManager.thisDevice?.features?.snoozeExpiration != null }
        // Opened again, the tab shows the device as the cloud holds it: snoozed, for two hours.
        main.tab(HistoryTab::class.java)
        val again = views(main.tab(SettingsTab::class.java).view).filterIsInstance<Switch>().single { it.text == main.getString(R.string.snooze_notifications) }
        Screens.settle { again.isChecked }
        assertTrue(again.isChecked)
        val left = MobileDeviceManager.thisDevice!!.features!!.snoozeExpiration!!.millis - System.currentTimeMillis()
        // Two hours is 7200 s. Integer division by 1000 rounds the remaining time down, so the
        // range allows up to about 60 s between saving and this line.
        assertTrue("$left", left / 1000 in 7140..7200)
    }

    @Test
    fun sensorResetReachesThePanel() {
        val main = Screens.main()
        val tab = main.tab(SettingsTab::class.java)
        val reset = tab.view!!.findViewById<View>(R.id.reset_sensor_settings_layout)
        // The reset row is expected to be visible for this system before it is clicked.
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        // The test waits until Screens.gone no longer reports the reset resource gone, meaning the
        // click's request reached it.
        Screens.settle { !Screens.gone("https://api.keypad-cloud.example/v2/panels/1/reset_sensors") }
        assertFalse(Screens.gone("https://api.keypad-cloud.example/v2/panels/1/reset_sensors"))
        // The test ends only once the row is enabled again.
        Screens.settle { reset.isEnabled }
        assertTrue(reset.isEnabled)
    }

    @Test
    fun googleHomeSyncIsSent() {
        val main = Screens.main()
        val tab = main.tab(SettingsTab::class.java)
        val sync = tab.view!!.findViewById<View>(R.id.syncButton)
        // The sync button is waited for, since it becomes visible only after the tab has loaded
        // what decides whether it appears.
        Screens.settle { sync.visibility == View.VISIBLE }
        sync.performClick()
        Screens.settle { !Screens.gone("https://hal.service.example/api/HAL/1/sync") }
        assertFalse(Screens.gone("https://hal.service.example/api/HAL/1/sync"))
    }


    /** The security settings screen on the main screen's system, as its caller starts it. */
    private fun security(): SecuritySettingsActivity =
        Screens.start(SecuritySettingsActivity::class.java,
            Intent(Screens.app, SecuritySettingsActivity::class.java).putExtra("system", ControlSystemsManager.currentSystem))

    @Test
    fun currentSystemBecomesTheDefault() {
        Screens.main()
        try {
            val screen = security()
            // The default row is visible, and each click on its switch flips the stored default
            // between this system's id, 1, and -1.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.default_layout).visibility)
            screen.findViewById<View>(R.id.default_switch).performClick()
            assertEquals(1, ControlSystemsManager.defaultPanel)
            screen.findViewById<View>(R.id.default_switch).performClick()
            assertEquals(-1, ControlSystemsManager.defaultPanel)
        } finally {
            // The default panel is persisted, so it is forgotten even when an assertion fails.
            ControlSystemsManager.forgetDefaultPanel()
        }
    }

    /** The field that says it takes [hint] under [root]: it must be one a user types into. */
    private fun field(root: View, hint: Int): EditText =
        Screens.all(root, TextView::class.java).first { it.hint?.toString() == root.context.getString(hint) } as EditText

    @Test
    fun passwordChangeChecksTheConfirmationAndReachesTheCloud() {
        Screens.main()
        val screen = security()
        Screens.rowOf(screen.window.decorView, screen.getString(R.string.change_password)).performClick()
        val change = Screens.open(Screens.settle(10) ?: error("no password screen")) as PasswordChangeActivity
        val root = change.window.decorView
        // The fields stand in the order they are filled in.
        assertEquals(listOf(R.id.current_password, R.id.new_password, R.id.confirm_password),
            Screens.all(root, EditText::class.java).map { it.id })
        field(root, R.string.current_password).setText("demo1234")
        field(root, R.string.new_password).setText("newer5678")
        // The confirmation differs from the new password, so saving must be refused.
        field(root, R.string.confirm_password).setText("other5678")
        Screens.clickText(root, change.getString(R.string.label_save))
        Screens.settle(1)
        // The refusal shows as an error on the confirmation field, and the screen stays open.
        assertNotNull(field(root, R.string.confirm_password).error)
        assertFalse(change.isFinishing)
        field(root, R.string.confirm_password).setText("newer5678")
        // Now that both entries match, the same save goes through and the activity finishes.
        Screens.clickText(root, change.getString(R.string.label_save))
        // The cloud takes the new password; the screen closes.
        Screens.settle { change.isFinishing }
        assertTrue(change.isFinishing)
    }

    @Test
    fun twoFactorIsSetUpByEmail() {
        val url = "https://api.keypad-cloud.example/v3/2fa_settings"
        Screens.main()
        // The cloud's two-factor settings are kept here so the finally block can restore them
        // after the email choice changes them.
        val seeded = Screens.cloud(url)
        try {
            val screen = security()
            Screens.rowOf(screen.window.decorView, screen.getString(R.string.two_factor_authentication)).performClick()
            val tfa = Screens.open(Screens.settle(5) ?: error("no two-factor screen")) as TwoFactorSettingsActivity
            val root = tfa.window.decorView
            // Only visible, non-blank texts count, so hidden views in the layout cannot satisfy or
            // break the assertions.
            fun shown() = Screens.all(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }.filter { it.isNotBlank() }
            val email = tfa.getString(R.string.label_email_option)
            val text = tfa.getString(R.string.label_text_option)
            val disable = tfa.getString(R.string.label_disable)
            // Before set-up: the options to set it up, nothing to disable and no address.
            Screens.settle { tfa.findViewById<View>(R.id.tfa_configured_view).visibility == View.GONE }
            assertTrue(shown().toString(), shown().containsAll(listOf(tfa.getString(R.string.two_factor_detail_hint), email, text)))
            assertFalse(shown().toString(), disable in shown() || "demo@example.com" in shown())
            Screens.clickText(root, email)
            // After: the address it sends to and Disable, no options.
            Screens.settle { tfa.findViewById<View>(R.id.tfa_unconfigured_view).visibility == View.GONE }
            assertTrue(Screens.cloud(url).contains("\"two_factor_type\":\"email\""))
            assertTrue(shown().toString(), shown().containsAll(listOf("demo@example.com", disable)))
            assertFalse(shown().toString(), email in shown() || text in shown() || tfa.getString(R.string.change_phone_number) in shown())
        } finally {
            Screens.put(url, seeded)
        }
    }

    @Test
    fun anotherLoginIsCombined() {
        val merge = "https://api.keypad-cloud.example/v3/users/merge"
        Screens.main()
        // The merge endpoint's content is kept, because the combine step writes the other
        // account's token there.
        val seeded = Screens.cloud(merge)
        try {
            val screen = security()
            Screens.clickText(screen.window.decorView, screen.getString(R.string.label_combine_login))
            val combine = Screens.open(Screens.settle(5) ?: error("no combine screen")) as CombineLoginActivity
            Screens.settle { combine.findViewById<View?>(R.id.combine_button) != null }
            val root = combine.window.decorView
            fun shown() = Screens.all(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
            assertFalse(shown().toString(), "Lee Home" in shown())
            // The form opens from Add and holds the fields it sends.
            val form = combine.findViewById<View>(R.id.combine_form)
            // The form is hidden until Add is clicked.
            assertFalse(form.isShown)
            Screens.clickText(root, combine.getString(R.string.add))
            assertTrue(form.isShown)
            field(form, R.string.label_email).setText("other@example.com")
            field(form, R.string.label_password).setText("other1234")
            Screens.clickText(form, combine.getString(R.string.label_combine))
            // The form closes, and the login's list now holds the other account's customer.
            Screens.settle(10) { !form.isShown && "Lee Home" in shown() }
            assertFalse(Screens.all(root, EditText::class.java).any { it.isShown })
            assertTrue(shown().toString(), shown().containsAll(listOf("Demo Home", "Lee Home")))
            assertTrue(Screens.cloud(merge).contains("other-token-2"))
            assertTrue(LoginManager.loggedIn)
            // The current login stays as it was: still logged in, and the token is unchanged, not
            // replaced by the other account's.
            assertEquals("demo-token-1", LoginManager.authToken)
        } finally {
            Screens.put(merge, seeded)
        }
    }

    @Test
    fun userCodeIsRemembered() {
        val capabilities = "https://api.keypad-cloud.example/v2/panels/1/capabilities"
        val seeded = Screens.cloud(capabilities)
        // The capabilities are edited so this system requires a user code; otherwise the code row
        // would not be offered.
        Screens.put(capabilities, seeded.replace("\"user_code_required\":false", "\"user_code_required\":true"))
        try {
            val main = Screens.main()
            main.findViewById<TextView>(R.id.usercode).text = "1234"
            main.findViewById<View>(R.id.ready_view).performClick()
            // The code typed on the main screen is what the security screen can remember once the
            // system is connected.
            Screens.settle(10) { ControlSystemsManager.connected }
            val screen = security()
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.code_layout).visibility)
            Screens.clickText(screen.findViewById(R.id.code_layout), screen.getString(R.string.user_code))
            Screens.settle { ControlSystemsManager.usercode != null }
            assertEquals("1234", ControlSystemsManager.usercode)
        } finally {
            // forgetUsercode is called only when a system is current, and the capabilities are
            // restored even when the test fails.
            if (ControlSystemsManager.currentSystem != null) ControlSystemsManager.forgetUsercode()
            Screens.put(capabilities, seeded)
        }
    }

    @Test
    fun otherPhonesWithLocationAreListedAndOneIsRemoved() {
        Screens.main()
        val screen = Screens.start(MobileDevicesActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.devices_list)
        // Gives an empty list while the adapter is not yet set, so the settle conditions can be
        // checked from the start.
        fun listed() = if (list.adapter == null) emptyList() else (0 until list.adapter.count).map { list.adapter.getItem(it) as MobileDevice }
        Screens.settle { listed().any { it.id == 7 } }
        // The row is built with getView rather than taken from the laid-out children, so the
        // delete button carries the listener the adapter set on it.
        val row = list.adapter.getView(listed().indexOfFirst { it.id == 7 }, null, list)
        assertEquals("Second phone", row.findViewById<TextView>(R.id.name).text.toString())
        row.findViewById<View>(R.id.delete_button).performClick()
        val question = screen.getString(R.string.confirm_delete_device)
        Screens.settle { Screens.dialog()?.let { text(it.window!!.decorView, question) } != null }
        Screens.accept(Screens.dialog()!!)
        // The device is gone both from the list and from the cloud.
        Screens.settle { listed().none { it.id == 7 } }
        assertTrue(listed().none { it.id == 7 })
        assertTrue(Screens.gone("https://api.keypad-cloud.example/v2/mobile_devices/7"))
    }

    @Test
    fun referralMessageIsShared() {
        val main = Screens.main()
        val tab = main.tab(ReferTab::class.java)
        Screens.settle { text(tab.view, "Tell a friend about your security system and your dealer.") != null }
        text(tab.view, main.getString(R.string.share))!!.performClick()
        val shared = Screens.settle(2) ?: error("nothing shared")
        // The shared Intent is a chooser, and its EXTRA_INTENT holds the send Intent that carries
        // the message text.
        val text = (shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message has to begin with the fixed text and end with the invite link for user 1.
        assertTrue(text, text.startsWith("I protect my home with this app.") && text.endsWith("invite?user_id=1"))
    }

    @Test
    fun widgetOffersTheChosenFavorite() {
        Screens.main()
        Screens.settle(10) { ControlSystemsManager.connected }
        val panel = ControlSystemsManager.currentSystem!!.id
        try {
            val controller = Robolectric.buildActivity(WidgetSettingsActivity::class.java,
                Intent(Screens.app, WidgetSettingsActivity::class.java).putExtra("system", ControlSystemsManager.currentSystem)).setup()
            val screen = controller.get()
            val first = screen.findViewById<ViewGroup>(R.id.widget_options).getChildAt(0)
            // The favorites must be loaded before the first option is clicked, or there would be
            // nothing to choose.
            Screens.settle { FavoriteManager.favorites.isNotEmpty() }
            first.performClick()
            Screens.settle { Screens.dialog() != null }
            choose(screen.getString(R.string.choose_a_favorite))
            Screens.settle { text(Screens.dialog()?.window?.decorView, "GOOD NIGHT") != null }
            // The favorite's text view may not take clicks itself, so the click goes to the
            // nearest ancestor that does.
            clickRow(text(Screens.dialog()!!.window!!.decorView, "GOOD NIGHT")!!)
            Screens.settle(1)
            assertEquals("GOOD NIGHT", first.findViewById<TextView>(R.id.name).text.toString())
            // Leaving the screen keeps the choice for the widget.
            controller.pause()
            val saved = WidgetManager.getWidgetOptions(panel)!!
            assertEquals(WidgetOption.TYPE.FAVORITE, saved[0].type)
            assertEquals("1", saved[0].number)
        } finally {
            // The widget options are persisted under this key, so they are cleared for later
            // tests.
            DataManager.clear("widgetOptions")
        }
    }

    private val notificationSettings = "https://api.keypad-cloud.example/1/panels/1-1001/notification_settings"

    /** Runs [block] on the main screen's system and puts the seeded notification settings back afterwards. */
    private fun withNotificationSettings(block: () -> Unit) {
        Screens.main()
        Screens.settle(10) { ControlSystemsManager.connected }
        val seeded = Screens.cloud(notificationSettings)
        // The promise is cleared before and after, so neither this test nor the next starts from a
        // result left in NotificationSettingManager.promise.
        NotificationSettingManager.promise.clear()
        try {
            block()
        } finally {
            // The notification settings saved by the block are replaced by the snapshot even if
            // the block fails.
            Screens.put(notificationSettings, seeded)
            NotificationSettingManager.promise.clear()
        }
    }

    /** The notification overview, as its caller starts it, and the screen its [row] opens. */
    private fun fromOverview(row: Int): Activity {
        val overview = Screens.start(NotificationsOverviewActivity::class.java,
            Intent(Screens.app, NotificationsOverviewActivity::class.java).putExtra("system", ControlSystemsManager.currentSystem))
        Screens.settle(1)
        overview.findViewById<View>(row).performClick()
        // The row's click starts another activity, which Screens.open turns into the returned
        // screen.
        return Screens.open(Screens.settle(5) ?: error("the row opened nothing"))
    }

    @Test
    fun panelNotificationsAreSaved() = withNotificationSettings {
        val screen = fromOverview(R.id.system_settings) as NotificationSettingsActivity
        val alarms = screen.findViewById<Switch>(R.id.alarms_switch)
        // Alarms start out on in the seeded settings, and trouble starts out off.
        Screens.settle { alarms.isChecked }
        // A panel's screen offers arming and disarming, not a site's door access.
        val shown = Screens.all(screen.window.decorView, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
        assertTrue(shown.toString(), screen.getString(R.string.label_arms_disarms) in shown)
        assertFalse(shown.toString(), screen.getString(R.string.access_granted) in shown || screen.getString(R.string.access_denied) in shown)
        assertFalse(screen.findViewById<Switch>(R.id.trouble_switch).isChecked)
        screen.findViewById<Switch>(R.id.trouble_switch).performClick()
        alarms.performClick()
        // Saving finishes the screen, so the test waits for isFinishing before it opens the screen
        // again.
        screen.findViewById<View>(R.id.save_button).performClick()
        Screens.settle { screen.isFinishing }
        // Reopened, the screen reads back what was saved: trouble on, alarms off.
        val again = fromOverview(R.id.system_settings)
        val trouble = again.findViewById<Switch>(R.id.trouble_switch)
        Screens.settle { trouble.isChecked }
        assertTrue(trouble.isChecked)
        assertFalse(again.findViewById<Switch>(R.id.alarms_switch).isChecked)
    }

    /** The switch of the first row of the list on [screen], once the list reads the saved settings. */
    private fun firstRowSwitch(screen: Activity): Switch {
        val list = screen.findViewById<ListView>(R.id.notifications_list)
        // The wait ends only when row 0's toggle is checked, so the switch it returns reflects the
        // saved settings, not a row built before they loaded.
        Screens.settle { list.adapter?.let { it.count > 0 && it.getView(0, null, list).findViewById<Switch>(R.id.toggle).isChecked } == true }
        return list.adapter.getView(0, null, list).findViewById(R.id.toggle)
    }

    @Test
    fun sensorActivityNotificationIsSavedForAZone() = withNotificationSettings {
        val screen = fromOverview(R.id.sensor_settings) as SensorActivityActivity
        val list = screen.findViewById<ListView>(R.id.notifications_list)
        // The zone list has no readiness condition here, so a fixed settle is used before row 0 is
        // built.
        Screens.settle(2)
        val row = list.adapter.getView(0, null, list)
        assertEquals("FRONT DOOR", row.findViewById<TextView>(R.id.name).text.toString())
        // The first zone's toggle is turned on, and firstRowSwitch later reads it back.
        row.findViewById<Switch>(R.id.toggle).performClick()
        screen.findViewById<View>(R.id.save_button).performClick()
        Screens.settle { screen.isFinishing }
        assertTrue(firstRowSwitch(fromOverview(R.id.sensor_settings)).isChecked)
    }

    @Test
    fun customActionNotificationIsSaved() = withNotificationSettings {
        val action = "https://api.keypad-cloud.example/v2/panels/1/user_actions/1"
        try {
            val screen = fromOverview(R.id.action_settings)
            val list = screen.findViewById<ListView>(R.id.notifications_list)
            Screens.settle { list.adapter != null }
            val row = list.adapter.getView(0, null, list)
            assertEquals("PORCH ON AT DISARM", row.findViewById<TextView>(R.id.name).text.toString())
            row.findViewById<Switch>(R.id.toggle).performClick()
            screen.findViewById<View>(R.id.save_button).performClick()
            Screens.settle { screen.isFinishing }
            assertTrue(firstRowSwitch(fromOverview(R.id.action_settings)).isChecked)
        } finally {
            // HttpURLConnection sends the request only when it connects, so reading responseCode
            // is what makes the DELETE go out. It sits in finally so it runs even when an
            // assertion fails.
            URL(action).openConnection().let { it as HttpURLConnection }.apply { requestMethod = "DELETE" }.responseCode
        }
    }

    @Test
    fun doorbellNotificationsAreSavedForThisPhone() {
        val registrations = "https://vsapi.keypad-cloud.example/api/v1/hikvision_doorbells/40/push_registrations"
        Screens.main()
        // The registrations are restored at the end, because the POST below and the save both
        // change them.
        val seeded = Screens.cloud(registrations)
        // This phone, as the app registered it on signing in.
        fun phone() = MobileDeviceManager.accountDevices.firstOrNull { it.uuid == MobileDeviceManager.getUuid() }
        // The registration needs this phone's mobile device id, so the test waits until the phone
        // appears in the account's devices.
        Screens.settle(10) { ControlSystemsManager.connected && phone() != null }
        try {
            // The doorbell's push registration for this phone, as PushManager.registerHikvision makes it
            // once Firebase gives a push token (push is not rebuilt here).
            val c = URL(registrations).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(("{\"push_token\":\"t\",\"app_id\":\"com.ralrevio.android.joule\",\"provider\":\"HIKVISION-DOORBELL\"," +
                "\"platform\":\"ANDROID\",\"push_categories\":\"all\",\"mobile_device_id\":${phone()!!.id}}").toByteArray()) }
            // A 201 status means the registration was created before the screen reads it.
            assertEquals(201, c.responseCode)
            val screen = fromOverview(R.id.doorbell_settings) as DoorbellNotificationSettings
            Screens.settle { text(screen.hikDoorbellSection, "Front Door") != null }
            val motion = screen.hikDoorbellSection.findViewById<Switch>(R.id.hik_doorbell_motion_switch)
            // With push_categories "all", the motion switch starts out checked.
            assertTrue(motion.isChecked)
            motion.performClick()
            screen.findViewById<View>(R.id.save_button).performClick()
            Screens.settle { screen.isFinishing }
            assertTrue(screen.isFinishing)
            val sent = Screens.cloud(registrations)
            // Turning motion off leaves only ring, and that value is what the screen sends back.
            assertTrue(sent, sent.contains("\"push_categories\":\"ring\""))
        } finally {
            Screens.put(registrations, seeded)
        }
    }

    @Test
    fun trafficCountsAreShownPerZone() {
        // System 1 has traffic counting on and its front door counts people.
        try {
            val main = Screens.main()
            // The tab plots the last 30 days; the seeded counts fall on 10 and 14 December 2026.
            DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2026-12-16T12:00:00Z").millis)
            val tab = main.tab(TrafficTab::class.java)
            Screens.settle { views(tab.view).any { it is PlotView } }
            assertNotNull(text(tab.view, "FRONT DOOR"))
            // Days from the window's start (17 November) to that day's total.
            val plot = views(tab.view).filterIsInstance<PlotView>().single()
            // The plot's keys are day offsets from the window's start, and its values are the
            // totals for those days.
            assertEquals(mapOf(23L to 7L, 27L to 5L), plot.points!!.associate { it.key to it.value })
        } finally {
            // The system clock is restored in finally, so other tests do not see the fixed time.
            DateTimeUtils.setCurrentMillisSystem()
        }
    }
}
