/*
 * Drives the favorites, custom action, video action and output option screens end to end under
 * Robolectric. Each test checks both what the screens show and what the cloud server holds
 * afterward. It opens a tab through Screens.tab, clicks through menus, dialogs and edit
 * activities, waits with Screens.settle, and reads stored JSON with held. keeping snapshots the
 * body at one URL before a test and restores it after, so one test's saves do not carry into the
 * next. reset logs out and marks no system connected before every test.
 */
package com.ralrevio.virtualkeypad

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.Screens.all
import com.ralrevio.virtualkeypad.Screens.clickText
import com.ralrevio.virtualkeypad.Screens.menu
import com.ralrevio.virtualkeypad.Screens.tab
import com.ralrevio.virtualkeypad.Screens.texts
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.tabs.FavoritesTab
import com.ralrevio.virtualkeypad.tabs.Tab
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class ActionsTest {
    /**
     * Base path for panel resources; the favorites and lock status tests build their URLs on it.
     */
    private val panel = "https://api.keypad-cloud.example/1/panels/1-1001"

    @Before
    fun reset() {
        LoginManager.logout()
        ControlSystemsManager.connected = false
    }

    /** The field whose hint reads [hint]: an EditText, so that it takes what is typed. */
    private fun field(screen: android.app.Activity, hint: Int): EditText {
        // single fails the test if no view, or more than one, carries that hint.
        val view = all(screen.window.decorView, TextView::class.java).single { it.hint?.toString() == screen.getString(hint) }
        assertTrue(view is EditText)
        return view as EditText
    }

    /**
     * Any failure reading the URL gives an empty string, which is what the delete tests wait for.
     */
    private fun held(url: String) = runCatching { Screens.cloud(url) }.getOrDefault("")

    /** Runs [block] and puts back what the stand-in held at [url] (a list the block's saves change). */
    private fun keeping(url: String, block: () -> Unit) {
        // The server must be running before the snapshot is read.
        stubs.cloud.CloudServer.ensureStarted()
        val before = held(url)
        try {
            block()
        } finally {
            // Restored in finally, so a failing assertion still puts the data back.
            Screens.put(url, before)
        }
    }

    @Test
    fun favoriteRuns() = keeping("$panel/lock_statuses") {
        // The back door lock left unlocked; GOOD NIGHT's actions lock it.
        Screens.put("$panel/lock_statuses", held("$panel/lock_statuses").replace("\"SECURED\"", "\"UNSECURED\""))
        val (main, favorites) = tab(FavoritesTab::class.java)
        // Waits until the favorite has loaded before clicking its activate button.
        Screens.settle(5) { texts(favorites.view!!).contains("GOOD NIGHT") }
        clickText(favorites.view!!, main.getString(R.string.activate))
        // After the run, the activate button is listed again and no error dialog is open.
        Screens.settle(2) { texts(favorites.view!!).contains(main.getString(R.string.activate)) }
        assertTrue(texts(favorites.view!!).contains(main.getString(R.string.activate)))
        assertEquals(null, Screens.dialog())
        // The Doors tab then shows the lock locked.
        val (_, doors) = tab(DoorsTab::class.java)
        Screens.settle(5) { texts(doors.view!!).contains("BACK DOOR LOCK") }
        // LockManager must hold exactly one lock; single fails on none or several.
        assertEquals("SECURED", com.ralrevio.virtualkeypad.managers.LockManager.locks.single().status)
    }

    @Test
    fun favoriteIsCreated() = keeping("$panel/favorites") {
        val (main, favorites) = tab(FavoritesTab::class.java)
        Screens.settle(5) { texts(favorites.view!!).contains("GOOD NIGHT") }
        menu(main, R.string.add)
        // A null from settle fails the test with the message no edit screen.
        val edit = Screens.open(Screens.settle(5) ?: error("no edit screen")) as FavoriteEditActivity
        field(edit, R.string.favorite_name_hint).setText("AWAY")
        // The garage barrier (node 7) is offered beside the lock.
        assertNotNull(edit.supportFragmentManager.findFragmentByTag("7"))
        // The back door lock (node 5) is made part of it (the check box beside its name), unlocking.
        val lock = edit.supportFragmentManager.findFragmentByTag("5")!!.requireView()
        // Climbs from the lock's label to its row and clicks the row's only check box; single
        // fails if the row holds any other number of check boxes.
        all(Screens.all(lock, TextView::class.java).first { it.text.toString() == "BACK DOOR LOCK" }.parent as View, android.widget.CheckBox::class.java).single().performClick()
        Screens.rowOf(lock, edit.getString(R.string.unlock)).performClick()
        // The kitchen light (node 10) is offered its levels: on, at 37.
        val light = edit.supportFragmentManager.findFragmentByTag("10")!!.requireView()
        light.findViewById<View>(R.id.on_switch).performClick()
        // The slider must already be shown once the light is switched on, before its progress is
        // set.
        light.findViewById<android.widget.SeekBar>(R.id.light_slider).apply { assertTrue(isShown) }.progress = 37
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(edit.isFinishing)
        val list = held("$panel/favorites")
        // The stored list is the assertion message, so a failure prints it.
        assertTrue(list, list.contains("\"name\":\"AWAY\"") && list.contains("\"node_number\":5"))
        // The list read back after the save holds it, numbered by the panel.
        assertEquals(listOf("GOOD NIGHT", "AWAY"), FavoriteManager.favorites.values.map { it.name })
        // The new favorite comes second, and its number must be 2.
        assertEquals(2, FavoriteManager.favorites.values.last().number)
        // Opened again, it has the lock on, unlocking, and the garage left out.
        val (main2, listed) = tab(FavoritesTab::class.java)
        Screens.settle(5) { texts(listed.view!!).contains("AWAY") }
        menu(main2, R.string.edit)
        // A condition that never holds makes settle run to its limit, which works as a plain wait
        // for edit mode to take effect.
        Screens.settle(1) { false }
        // In edit mode each row shows a settings icon; index 1 is the second row, AWAY.
        all(listed.view!!, TextView::class.java).filter { it.text.toString() == main.getString(R.string.dmpicon_settings) }[1].performClick()
        val again = Screens.open(Screens.settle(5) ?: error("no edit screen")) as FavoriteEditActivity
        // The node fragments' views appear only after the activity opens, so the test waits for
        // node 5's view.
        Screens.settle(2) { again.supportFragmentManager.findFragmentByTag("5")?.view != null }
        fun on(node: String) = again.supportFragmentManager.findFragmentByTag(node)!!.requireView().findViewById<android.widget.CompoundButton>(R.id.on_switch).isChecked
        // In order: the lock (5) is on, the garage (7) is left out, and the light (10) is on.
        assertEquals(listOf(true, false, true), listOf(on("5"), on("7"), on("10")))
        assertEquals(37, again.supportFragmentManager.findFragmentByTag("10")!!.requireView().findViewById<android.widget.SeekBar>(R.id.light_slider).progress)
        assertEquals(again.getString(R.string.unlocked), again.supportFragmentManager.findFragmentByTag("5")!!.requireView().findViewById<TextView>(R.id.lock_status).text.toString())
    }

    @Test
    fun favoriteIsEdited() = keeping("$panel/favorites") {
        val (main, favorites) = tab(FavoritesTab::class.java)
        Screens.settle(5) { texts(favorites.view!!).contains("GOOD NIGHT") }
        menu(main, R.string.edit)
        Screens.settle(1) { false }
        // Clicks the settings icon of GOOD NIGHT, the only favorite listed.
        clickText(favorites.view!!, main.getString(R.string.dmpicon_settings))
        val edit = Screens.open(Screens.settle(5) ?: error("no edit screen")) as FavoriteEditActivity
        field(edit, R.string.favorite_name_hint).setText("SLEEP")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        // An edit is stored under the favorite's own number, 1, not under the list.
        val sent = held("$panel/favorites/1")
        assertTrue(sent, sent.contains("\"name\":\"SLEEP\"") && sent.contains("\"node_number\":5"))
        assertTrue(edit.isFinishing)
    }

    @Test
    fun favoriteIsDeleted() = keeping("$panel/favorites") {
        val (main, favorites) = tab(FavoritesTab::class.java)
        Screens.settle(5) { texts(favorites.view!!).contains("GOOD NIGHT") }
        // Confirms the favorite exists before it is deleted.
        assertTrue(held("$panel/favorites/1").isNotEmpty())
        menu(main, R.string.delete)
        Screens.settle(1) { false }
        clickText(favorites.view!!, main.getString(R.string.dmpicon_trashcan))
        Screens.settle(3) { Screens.dialog() != null }
        // button1 is the dialog's positive button, which confirms the delete.
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(3) { held("$panel/favorites/1") == "" }
        // The stand-in answers 404 for what was deleted, and the tab no longer lists it.
        assertEquals("", held("$panel/favorites/1"))
        Screens.settle(3) { !texts(favorites.view!!).contains("GOOD NIGHT") }
        assertFalse(texts(favorites.view!!).contains("GOOD NIGHT"))
    }

    /**
     * The custom actions list; the custom action tests keep it and read single entries under it by
     * number.
     */
    private val actions = "https://api.keypad-cloud.example/v2/panels/1/user_actions"

    /** Clicks the first item labelled [label] of the list dialog on screen. */
    private fun pick(label: String) {
        // Waits for an AlertDialog, then clicks the first adapter item whose toString equals
        // label; first fails if none matches.
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        val dialog = Screens.dialog() as AlertDialog
        val items = dialog.listView.adapter
        shadowOf(dialog).clickOnItem((0 until items.count).first { items.getItem(it).toString() == label })
        Screens.settle(1) { false }
    }

    @Test
    fun customActionIsCreated() = keeping(actions) {
        val (main, tab) = tab(ActionsTab::class.java)
        menu(main, R.string.add)
        // With video actions on too, the kind of action is asked first.
        var next = Screens.settle(5) { Screens.dialog() is AlertDialog }
        if (next == null) {
            val kinds = Screens.dialog() as AlertDialog
            shadowOf(kinds).clickOnItem((0 until kinds.listView.count).first { kinds.listView.adapter.getItem(it).toString() == main.getString(R.string.actions) })
            next = Screens.settle(5)
        }
        val edit = Screens.open(next ?: error("no action screen")) as UserActionEditActivity
        field(edit, R.string.action_name_hint).setText("LIGHTS AT EXIT")
        val root = edit.window.decorView
        fun shown(label: Int) = all(root, TextView::class.java).single { it.text.toString() == edit.getString(label) }.isShown
        Screens.rowOf(root, edit.getString(R.string.zone_trigger)).performClick()
        // With the zone trigger chosen, the zone and state rows show and the system row is hidden.
        assertEquals(listOf(true, true, false), listOf(shown(R.string.label_zone), shown(R.string.label_state), shown(R.string.label_system)))
        // With System chosen, the zone rows (zone, state, arming) are hidden and the system row shows.
        Screens.rowOf(root, edit.getString(R.string.system_trigger)).performClick()
        assertEquals(listOf(false, false, false, true), listOf(shown(R.string.label_zone), shown(R.string.label_state), shown(R.string.arming), shown(R.string.label_system)))
        Screens.rowOf(root, edit.getString(R.string.label_system)).performClick()
        pick(edit.getString(R.string.exit_delay_starts))
        assertTrue(texts(root).contains(edit.getString(R.string.exit_delay_starts)))
        Screens.rowOf(root, edit.getString(R.string.label_save)).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(edit.isFinishing)
        val list = held(actions)
        // The saved list must hold the new name and a system_trigger of S.
        assertTrue(list, list.contains("\"name\":\"LIGHTS AT EXIT\"") && list.contains("\"system_trigger\":\"S\""))
        // Back on the main screen, the tab loads its list again (its onResume).
        tab.onResume()
        Screens.settle(5) { texts(tab.view!!).contains("LIGHTS AT EXIT") }
        assertTrue(texts(tab.view!!).contains("LIGHTS AT EXIT"))
    }

    @Test
    fun customActionIsEdited() = keeping(actions) {
        val (_, tab) = tab(ActionsTab::class.java)
        Screens.settle(5) { texts(tab.view!!).contains("PORCH ON AT DISARM") }
        Screens.rowOf(tab.view!!, "PORCH ON AT DISARM").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no action screen")) as UserActionEditActivity
        field(edit, R.string.action_name_hint).setText("PORCH AT DISARM")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(edit.isFinishing)
        val sent = held("$actions/1")
        // The rename keeps the action's device_number of 3.
        assertTrue(sent, sent.contains("\"name\":\"PORCH AT DISARM\"") && sent.contains("\"device_number\":\"3\""))
        tab.onResume()
        Screens.settle(5) { texts(tab.view!!).contains("PORCH AT DISARM") }
        assertTrue(texts(tab.view!!).contains("PORCH AT DISARM"))
    }

    @Test
    fun customActionIsDeleted() = keeping(actions) {
        val (main, tab) = tab(ActionsTab::class.java)
        Screens.settle(5) { texts(tab.view!!).contains("PORCH ON AT DISARM") }
        menu(main, R.string.delete)
        Screens.settle(1) { false }
        clickText(tab.view!!, main.getString(R.string.dmpicon_trashcan))
        Screens.settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        // A plain wait for the delete to reach the server.
        Screens.settle(3) { false }
        // Action 1 no longer reads back, which gives an empty string.
        assertEquals("", held("$actions/1"))
        Screens.settle(3) { !texts(tab.view!!).contains("PORCH ON AT DISARM") }
        assertFalse(texts(tab.view!!).contains("PORCH ON AT DISARM"))
    }

    @Test
    fun videoIsRecordedOnAnEvent() {
        val (main, _) = tab(ActionsTab::class.java)
        menu(main, R.string.add)
        Screens.settle(5) { Screens.dialog() is AlertDialog }
        val kinds = Screens.dialog() as AlertDialog
        // Picks video actions from the kind dialog; then the first category and the first camera
        // are chosen.
        shadowOf(kinds).clickOnItem((0 until kinds.listView.count).first { kinds.listView.adapter.getItem(it).toString() == main.getString(R.string.video_actions) })
        val record = Screens.open(Screens.settle(5) ?: error("no record screen")) as RecordOnEventActivity
        record.findViewById<View>(R.id.category_layout).performClick()
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        shadowOf(Screens.dialog() as AlertDialog).clickOnItem(0)
        Screens.settle(1) { false }
        record.findViewById<View>(R.id.camera_layout).performClick()
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        shadowOf(Screens.dialog() as AlertDialog).clickOnItem(0)
        Screens.settle(1) { false }
        record.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { record.isFinishing }
        assertTrue(record.isFinishing)
        val sent = held("https://dealer-api.example/api/v1/RecordOnEvent")
        // The stored body must name panel 1 and carry the VideoChannelId and PanelEvent keys.
        assertTrue(sent, sent.contains("\"PanelId\":1") && sent.contains("\"VideoChannelId\"") && sent.contains("\"PanelEvent\""))
    }

    @Test
    fun eventRunsTheChosenFavorite() = keeping(options) {
        val (main, tab) = tab(ActionsTab::class.java)
        val disarmed = main.getString(R.string.when_system_disarmed)
        Screens.settle(5) { texts(tab.view!!).contains(disarmed) }
        Screens.rowOf(tab.view!!, disarmed).performClick()
        // Waits until the dialog's window lists GOOD NIGHT, then clicks that row.
        Screens.settle(3) { Screens.dialog()?.window?.decorView?.let { texts(it).contains("GOOD NIGHT") } == true }
        Screens.rowOf(Screens.dialog()!!.window!!.decorView, "GOOD NIGHT").performClick()
        Screens.settle(3) { held(options).contains("F01") }
        // After GOOD NIGHT is chosen, disarm_out is stored as F01.
        assertTrue(held(options).contains("\"disarm_out\":\"F01\""))
        // The row shows the favorite from the panel's reply.
        Screens.settle(3) { texts(tab.view!!).contains("GOOD NIGHT") }
        assertTrue(texts(tab.view!!).contains("GOOD NIGHT"))
    }

    private val options = "https://api.keypad-cloud.example/v2/panels/1/output_options"

    @Test
    fun customActionIsScheduled() = keeping(actions) {
        val (_, tab) = tab(ActionsTab::class.java)
        Screens.settle(5) { texts(tab.view!!).contains("PORCH ON AT DISARM") }
        Screens.rowOf(tab.view!!, "PORCH ON AT DISARM").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no action screen")) as UserActionEditActivity
        val root = edit.window.decorView
        val repeat = all(root, TextView::class.java).single { it.text.toString() == edit.getString(R.string.label_repeat) }
        // The repeat row stays hidden until the schedule switch is turned on.
        assertFalse(repeat.isShown)
        // The switch stands above the schedule; turned on, it shows the days and times.
        all(root, android.widget.Switch::class.java).single { it.text.toString() == edit.getString(R.string.label_schedule) }.performClick()
        assertTrue(repeat.isShown)
        Screens.rowOf(root, edit.getString(R.string.label_repeat)).performClick()
        Screens.settle(2) { Screens.dialog() != null }
        val days = Screens.dialog()!!.window!!.decorView
        // Every day off (all days start active), then Tuesday and Thursday on.
        for (day in listOf(R.string.everyday, R.string.tuesday, R.string.thursday)) {
            val label = all(days, TextView::class.java).first { it.text.toString() == edit.getString(day) }
            // Each day's label sits in a row that holds exactly one switch.
            all(label.parent as View, android.widget.Switch::class.java).single().performClick()
        }
        Screens.rowOf(days, edit.getString(R.string.back)).performClick()
        Screens.settle(1)
        // Opens the time dialog for a row, sets the hour and minute, and confirms with the
        // positive button.
        fun time(label: Int, hour: Int, minute: Int) {
            Screens.rowOf(root, edit.getString(label)).performClick()
            Screens.settle(2) { Screens.dialog() is android.app.TimePickerDialog }
            val picker = Screens.dialog() as android.app.TimePickerDialog
            picker.updateTime(hour, minute)
            picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            Screens.settle(1)
        }
        time(R.string.label_start, 6, 15)
        time(R.string.end, 21, 40)
        Screens.rowOf(root, edit.getString(R.string.label_save)).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(edit.isFinishing)
        val sent = held("$actions/1")
        // Turning on the switch stores schedule as S.
        assertTrue(sent, sent.contains("\"schedule\":\"S\""))
        assertTrue(sent, sent.contains("\"tuesday\":\"Y\"") && sent.contains("\"thursday\":\"Y\"") && sent.contains("\"monday\":\"N\""))
        // Times are matched on their T06:15 and T21:40 suffixes, whatever date part comes before
        // them.
        assertTrue(sent, Regex("\"start_time\":\"[^\"]*T06:15").containsMatchIn(sent) && Regex("\"end_time\":\"[^\"]*T21:40").containsMatchIn(sent))
    }
}
