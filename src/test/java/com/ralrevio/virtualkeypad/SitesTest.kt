/*
 * Drives the site screens end to end under Robolectric: each test signs in, reaches the default
 * site through the splash screen, works its tabs, menus, dialogs and child screens by clicks, then
 * checks both what the screens show and what the cloud server holds. The private helpers split the
 * work: site() yields the SiteActivity, tab() and reopened() switch and reload its fragments,
 * views/all/row/text walk view trees, and menu, pick and pickIn drive the pickers. The manager
 * singletons and the cloud records outlive a single test, so @Before resets the managers and
 * keeping() snapshots the cloud URLs a test changes and PUTs them back afterwards. A child
 * screen's result is never delivered on its own, so each test hands it back with receiveResult
 * before it checks the parent screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OutputManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric provides activities, views and a main looper on the JVM. later() moves that looper's
 * clock forward by hand so the screens' delayed work and periodic refreshes run inside a test.
 */
@RunWith(RobolectricTestRunner::class)
class SitesTest {
    /**
     * The managers are singletons that keep their state from one test to the next. Every test
     * therefore starts signed out, with no current or default site, no cached site names, an empty
     * event list that may still page, and the normal page size.
     */
    @Before
    fun reset() {
        LoginManager.logout()
        // Emptied after logout, so the next sign-in does not start from what the previous test
        // left in authPromise.
        LoginManager.authPromise.clear()
        SiteManager.currentSite = null
        SiteManager.forgetDefaultSite()
        DataManager.clear("site_names")
        EventManager.events.clear()
        // A test that paged to the end of the events leaves this false; set back to true so the
        // next test can page again.
        EventManager.moreEvents = true
        // siteEventsPageInOlderOnesAndFilterByDoor sets the static page size to 2, and a static
        // field keeps that value across tests unless it is set back here.
        fetchLimit(100)
    }

    /** The events page size (100; its setter is private): small pages reach the paging with a few seeded events. */
    private fun fetchLimit(n: Int) =
        EventManager::class.java.getDeclaredField("FETCH_LIMIT").apply { isAccessible = true }.setInt(null, n)

    /** Signed in with the site as default (SiteManager.saveDefaultSite), from the launcher screen to the site. */
    private fun site(): SiteActivity {
        // The default site is saved before the splash starts, because the splash decides from it
        // whether to open site 1 or to leave the choice to system selection.
        Screens.signedIn()
        SiteManager.saveDefaultSite(1)
        Screens.start(Splash::class.java)
        // settle returns the Intent the splash started, if any. A null result means nothing was
        // opened, and the test stops here with a message.
        val next = Screens.settle(15) ?: error("splash opened nothing")
        // Checks the route before the activity is built, so a wrong screen fails here with the
        // class name rather than at the cast below.
        assertEquals(SiteActivity::class.java.name, next.component?.className)
        return Screens.open(next) as SiteActivity
    }

    /** Picks the tab in the drawer, as a click on its row does (MenuActivity.setFragment). */
    private fun tab(site: SiteActivity, key: String): View {
        // The tabs map is keyed by tab title. The !! fails the test when a key such as "Doors" has
        // no tab.
        site.setFragment(site.tabs[key]!!)
        // The fragment's view may not exist right after setFragment, so this waits for it; the !!
        // on the next line fails the test if it never appears.
        Screens.settle(5) { site.tabs[key]!!.view != null }
        return site.tabs[key]!!.view!!
    }

    /** [root] and every view under it. */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Keeps the depth-first order of views(), so first() on the result is the earliest match in
     * layout order.
     */
    private fun all(root: View, id: Int) = views(root).filter { it.id == id }

    /** Sends [body] to the stand-in cloud, as the service would change its own record. */
    private fun send(method: String, url: String, body: String) {
        // Talks to the cloud server directly, much as the service would change its own data, so a
        // test can seed state that the screens then read.
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // use closes the request stream once the bytes are written. A body with non-ASCII text is
        // sent in the platform's default charset, because toByteArray() is called without one.
        c.outputStream.use { it.write(body.toByteArray()) }
        // Reading the response is what completes the exchange. HttpURLConnection throws from
        // getInputStream on an error status, so a rejected PUT fails the test here.
        c.inputStream.close()
    }

    /**
     * Searches the whole window, not one tab, because the banner sits outside the fragments. A
     * null result is how the tests read "not in lockdown".
     */
    private fun banner(s: SiteActivity): View? = views(s.window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.text.toString() == s.getString(R.string.system_in_lockdown_reset) }

    /** Lets the main looper's clock run on by [ms] (the screens' own delays). */
    private fun later(ms: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The messages of the events a list holds. */
    private fun shown(list: android.widget.ListView) =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.ralrevio.virtualkeypad.models.Event).message }

    /** The list row that holds [v]. */
    private fun row(v: View, isList: (Any) -> Boolean = { it is android.widget.AdapterView<*> }): View = if (isList(v.parent)) v else row(v.parent as View, isList)

    /**
     * Joins the leaf TextView texts depth first with single spaces. A row with a name "FRONT
     * ENTRY" and a status "Locked" reads "FRONT ENTRY Locked". Leaves that hold no text add "", so
     * nested groups can leave extra spaces; the contains checks only look for words inside one
     * view.
     */
    private fun text(root: View): String =
        if (root is ViewGroup) (0 until root.childCount).joinToString(" ") { text(root.getChildAt(it)) } else (root as? TextView)?.text?.toString() ?: ""

    /**
     * After the splash, the default site opens with no panel system selected, and the user's
     * rights at that site are loaded.
     */
    @Test
    fun defaultSiteOpensFromTheStart() {
        val s = site()
        // Gives the site's loads time to finish before the managers are read.
        Screens.settle(2)
        assertEquals("Office", SiteManager.currentSite?.name)
        // Opening a site leaves ControlSystemsManager without a current system, so the site screen
        // and a panel screen are not both selected.
        assertEquals(null, ControlSystemsManager.currentSystem)
        // The site's name heads the screen, and its rights at the site are loaded.
        assertTrue(views(s.window.decorView).any { (it as? TextView)?.text == "Office" })
        // The !! fails the test when no authority has been loaded for the site at all, rather than
        // when lockdown is simply not allowed.
        assertTrue(SiteManager.currentAuthority!!.canLockdown)
    }

    @Test
    fun siteOpensFromSystemSelection() {
        // Starts from the main screen rather than the splash, so no default site is saved and the
        // choice is made by hand.
        val main = Screens.main()
        // The "Systems" row at the top of the drawer.
        Screens.rowOf(main.window.decorView, main.getString(R.string.systems)).performClick()
        // The click only starts the selection screen; Screens.open builds it from the Intent that
        // settle returns.
        val select = Screens.open(Screens.settle(2) ?: error("no system selection")) as SystemSelectActivity
        val list = select.findViewById<android.widget.ListView>(android.R.id.list)
        // The list fills from the network, so the test waits until the site's name appears in any
        // row before it looks for that row's view.
        Screens.settle(10) { text(list).contains("Office") }
        // The first system_name view that reads "Office"; first() throws if no row reads it.
        val office = all(list, R.id.system_name).first { (it as TextView).text == "Office" } as TextView
        // Its name reads on its row's colour.
        val rowColor = (row(office).background as android.graphics.drawable.ColorDrawable).color
        // calculateContrast gives a ratio from 1 (equal colours) to 21 (black on white); the
        // site's name must reach at least 3 against its row.
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(office.currentTextColor, rowColor) >= 3)
        row(office).performClick()
        // Lets the click's handling run, then later(400) moves the clock past the screen's delay
        // before the site screen starts, and settle returns that start.
        Screens.settle(1)
        later(400)
        val next = Screens.settle(5)
        assertEquals(SiteActivity::class.java.name, next?.component?.className)
        // Site id 1 is the one named "Office", so the selection opened the site that was tapped.
        assertEquals(1, SiteManager.currentSite?.id)
        assertEquals(null, ControlSystemsManager.currentSystem)
    }

    @Test
    fun adminRowSaysWhatItOpens() {
        // The demo login's role is "admin": the system list's header is its admin row.
        val main = Screens.main()
        Screens.rowOf(main.window.decorView, main.getString(R.string.systems)).performClick()
        val select = Screens.open(Screens.settle(2) ?: error("no system selection")) as SystemSelectActivity
        Screens.settle(10) { text(select.findViewById(android.R.id.list)).contains("Office") }
        // The admin row is the list's header, found by id on the selection screen and not among
        // the list's rows.
        val admin = select.findViewById<TextView>(R.id.admin_text)
        assertEquals(select.getString(R.string.admin), admin.text.toString())
        // isShown alone would pass for a row that is collapsed to nothing, so a height above zero
        // is also required, which needs the row to be laid out.
        assertTrue(admin.isShown && admin.height > 0)
        // The label's own parent carries the colour, so the contrast is measured against that
        // background, with the same floor of 3 as the system names.
        val rowColor = ((admin.parent as View).background as android.graphics.drawable.ColorDrawable).color
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(admin.currentTextColor, rowColor) >= 3)
        // Tapped, it opens the admin portal with the login's token.
        (admin.parent as View).performClick()
        val portal = Screens.settle(2)
        assertEquals(android.content.Intent.ACTION_VIEW, portal?.action)
        // The portal's address carries the demo login's token as a query parameter; opening it as
        // ACTION_VIEW leaves it to the browser.
        assertEquals("https://www.panel-portal.example/admin/user?auth_token=demo-token-1", portal?.dataString)
    }

    @Test
    fun overviewShowsTheDoorsChosenForIt() {
        val s = site()
        // Overview is the first tab shown, so its view already exists after site() and no tab
        // switch is needed.
        val overview = s.tabs["Overview"]!!.view!!
        Screens.settle(3)
        // Checks that the door is not on the overview before it is chosen, so the final assertion
        // shows the effect of the choice.
        assertFalse(text(overview).contains("SERVER ROOM"))
        s.menu.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        val options = Screens.dialog() as android.app.AlertDialog
        // The index of the doors option in the menu dialog; first() throws if the menu has no such
        // entry.
        val doorsOption = (0 until options.listView.count).first { options.listView.adapter.getItem(it) == s.getString(R.string.doors) }
        // performItemClick needs a view for the row, so one is built from the adapter. This acts
        // as a tap on that row.
        options.listView.performItemClick(options.listView.adapter.getView(doorsOption, null, options.listView), doorsOption, 0)
        val choose = Screens.settle(3) ?: error("no choice of doors")
        val select = Screens.open(choose) as SiteSelectReorderActivity
        val cells = select.findViewById<android.widget.ListView>(R.id.cell_list)
        Screens.settle(1)
        // Ticks the include box in the SERVER ROOM row, found from its name view by walking up to
        // the row.
        row(views(cells).first { (it as? TextView)?.text == "SERVER ROOM" }).findViewById<View>(R.id.include_box).performClick()
        select.findViewById<View>(R.id.save_button).performClick()
        // Saving finishes the chooser at once, with its result set on the activity.
        assertTrue(select.isFinishing)
        val result = org.robolectric.Shadows.shadowOf(select)
        // Robolectric does not pass a finished screen's result to the one that started it. The
        // result read from the chooser's shadow is handed to the site screen against the Intent
        // that started it.
        org.robolectric.Shadows.shadowOf(s).receiveResult(choose, result.resultCode, result.resultIntent)
        // The overview's door rows: just the chosen one.
        val doorNames = { all(overview, R.id.schedule_icon).map { (it.parent as View).findViewById<TextView>(R.id.name).text.toString() } }
        // The list reloads after the result, so this waits until at least one door row is back
        // before comparing.
        Screens.settle(3) { doorNames().isNotEmpty() }
        assertEquals(listOf("SERVER ROOM"), doorNames())
    }

    @Test
    fun doorsLockUnlockLockdownResetAndHistory() {
        val s = site()
        val doors = tab(s, "Doors")
        // Door rows appear after the statuses load; a shown unlock button means the list is
        // usable.
        Screens.settle(10) { all(doors, R.id.unlock_button).any { it.isShown } }
        // Rows are found through their unlock buttons and told apart by the door name in their
        // text.
        val front = all(doors, R.id.unlock_button).map { row(it) }.first { text(it).contains("FRONT ENTRY") }
        val server = all(doors, R.id.unlock_button).map { row(it) }.first { text(it).contains("SERVER ROOM") }
        // Reads the row's status label again on each call, so it sees updates made after the row
        // was found.
        fun status(r: View) = r.findViewById<TextView>(R.id.status).text.toString()
        val doorRecords = "https://api.keypad-cloud.example/v2/panels/2/device_informations"
        // Lock, unlock and lockdown all change the panel's door records. They are saved here and
        // put back in the finally block, even when an assertion fails in between.
        val seeded = Screens.cloud(doorRecords)
        try {
            // Each door shows what was sent, and still does after the section's refresh of the statuses (every 5 s).
            for ((r, button, shown) in listOf(Triple(server, R.id.lock_button, R.string.locked), Triple(front, R.id.unlock_button, R.string.unlocked))) {
                r.findViewById<View>(button).performClick()
                Screens.settle(5) { status(r) == s.getString(shown) }
                // 15000 ms covers three of the 5 s refreshes, so the status is checked after the
                // section has read the door records again several times.
                later(15000)
                Screens.settle(3)
                assertEquals(s.getString(shown), status(r))
            }

            // Lockdown: the site's batch job puts the site in lockdown, and the banner offers the reset.
            val lockdown = views(doors).filterIsInstance<TextView>().first { it.text.toString().equals(s.getString(R.string.lockdown), true) }
            assertTrue(lockdown.isShown)
            lockdown.performClick()
            Screens.settle(10) { banner(s) != null }
            // The job locks the site's doors: the unlocked FRONT ENTRY reads Locked at the next look (every 5 s).
            val frontNow = { all(doors, R.id.unlock_button).map { row(it) }.first { text(it).contains("FRONT ENTRY") } }
            // 6000 ms is just past one 5 s refresh, so the door list reads the records again after
            // the lockdown job has run.
            later(6000)
            Screens.settle(5) { status(frontNow()) == s.getString(R.string.locked) }
            assertEquals(s.getString(R.string.locked), status(frontNow()))
        } finally {
            // Puts back the door records saved before the lock and unlock presses.
            Screens.put(doorRecords, seeded)
        }
        // Reset from the banner: the site leaves lockdown, and the banner is gone at the next look (every 5 s).
        banner(s)!!.performClick()
        // The site record must first report that lockdown is over; only then can the banner go at
        // the next refresh.
        Screens.settle(5) { SiteManager.currentSite?.lockdownInitiated == false }
        // The site screen checks lockdown on a 5 s cycle, so 6000 ms passes one check.
        later(6000)
        Screens.settle(3) { banner(s) == null }
        assertEquals(null, banner(s))

        // The door's history shows only that door's events.
        front.findViewById<View>(R.id.history_icon).performClick()
        val history = Screens.open(Screens.settle(2)!!)
        Screens.settle(5) { text(history.window.decorView).contains("FRONT ENTRY") }
        // Only the list's text is read, because the screen's title may also name the door.
        val shown = text(history.findViewById(R.id.historyList))
        assertTrue(shown.contains("Access granted: FRONT ENTRY"))
        assertFalse(shown.contains("SERVER ROOM"))
    }

    @Test
    fun siteEventsPageInOlderOnesAndFilterByDoor() {
        // Set before site() so the very first events request already uses pages of 2.
        fetchLimit(2)
        val s = site()
        val history = tab(s, "History")
        val list = history.findViewById<android.widget.ListView>(R.id.historyList)
        // Pages of two, each older than the last one shown, as the list is scrolled to its end.
        Screens.settle(10) { list.setSelection(list.count - 1); EventManager.events.size == 6 }
        assertTrue(shown(list).contains("7:55 AM Door unlocked: FRONT ENTRY"))

        // The filter is a TextView whose text is the squares icon string; it opens the door filter
        // dialog.
        views(history).filterIsInstance<TextView>().first { it.text == s.getString(R.string.dmpicon_squares) }.performClick()
        val doors = Screens.dialog()!!.window!!.decorView
        // The filter dialog's list is not matched by the default row test, so row() stops at the
        // view whose parent is that dialog's list.
        row(views(doors).first { (it as? TextView)?.text == "SERVER ROOM" }) { it == doors.findViewById(R.id.list) }
            .findViewById<View>(R.id.on_switch).performClick()
        // Closing the dialog with its back button applies the filter.
        doors.findViewById<View>(R.id.back_button).performClick()
        Screens.settle(1)
        // After the filter only SERVER ROOM's two events are listed, in the order shown; the FRONT
        // ENTRY events loaded earlier are gone.
        assertEquals(listOf("4:45 PM Access granted: SERVER ROOM by DEMO USER", "9:05 AM Door propped: SERVER ROOM"), shown(list))
    }

    @Test
    fun siteSettingsRenameAndLockdownReset() {
        // The site in lockdown, as the cloud holds it.
        Screens.signedIn()
        val office = "https://api.keypad-cloud.example/v2/customers/1/sites/1"
        // Turns lockdown on by text replacement in the site's JSON. If the record does not hold
        // the flag in exactly that form, nothing changes and the banner wait below fails.
        send("PUT", office, Screens.cloud(office).replace("\"lockdown_initiated\":false", "\"lockdown_initiated\":true"))
        val s = site()
        val settings = tab(s, "Settings")
        // The rename row's text starts with the rename label and may go on with more, such as the
        // current name.
        views(settings).first { (it as? TextView)?.text?.startsWith(s.getString(R.string.rename)) == true }.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        val dialog = Screens.dialog()!!
        // The rename dialog's first EditText takes the new name.
        views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("Main Office")
        // button1 is the dialog's positive button.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(2) { SiteManager.siteName == "Main Office" }
        assertEquals("Main Office", SiteManager.siteName)
        // The new name also heads the site screen, not only SiteManager.
        assertTrue(views(s.window.decorView).any { (it as? TextView)?.text == "Main Office" })

        // The lockdown reset is the settings row that also serves as the sensor reset; its label
        // is checked to be the lockdown one.
        val reset = settings.findViewById<View>(R.id.reset_sensor_settings_layout)
        assertEquals(s.getString(R.string.lockdown_reset), settings.findViewById<TextView>(R.id.reset_sensor_settings_label).text)
        // Waits for the banner that the lockdown set above brings, so the reset visibly removes
        // it.
        Screens.settle(2) { banner(s) != null }
        assertTrue(banner(s) != null)
        reset.performClick()
        Screens.settle(2)
        // 2600 ms moves the clock past the screen's delay after the reset is sent.
        later(2600)
        // Waits until the row is enabled again, after which the site record and the banner are
        // read.
        Screens.settle(5) { reset.isEnabled }
        // The reset takes the site out of lockdown: the banner is gone.
        assertEquals(false, SiteManager.currentSite?.lockdownInitiated)
        assertEquals(null, banner(s))
    }

    @Test
    fun siteNotificationSettingsAreSaved() {
        site()
        // This phone as the app registered it at the login.
        val devices = org.json.JSONArray(Screens.cloud("https://api.keypad-cloud.example/v2/mobile_devices"))
        // last() takes the latest device with this uuid, in case sign-ins in earlier tests
        // registered it more than once.
        val phone = (0 until devices.length()).map { devices.getJSONObject(it).getJSONObject("mobile_device") }.last { it.optString("uuid") == "5f1d0c2e9a7b4e13" }
        // The registrations URL is built from the device's id as the cloud server assigned it.
        val registrations = "https://api.keypad-cloud.example/v2/sites/1/mobile_devices/${phone.getInt("id")}/site_push_registrations"
        // The cloud holds no registration for this phone at the site yet: an empty list.
        assertEquals("[]", Screens.cloud(registrations))
        // The notifications overview is started directly, not reached from the site screen.
        val overview = Screens.start(NotificationsOverviewActivity::class.java)
        Screens.settle(2)
        overview.findViewById<View>(R.id.system_settings).performClick()
        val settings = Screens.open(Screens.settle(2)!!) as SiteNotificationSettingActivity
        Screens.settle(2)
        // Turns on access-denied notices only; access granted is left off and is checked off
        // below.
        settings.findViewById<View>(R.id.access_denied_switch).performClick()
        settings.findViewById<View>(R.id.save_button).performClick()
        // Saving finishes the screen once the registration is stored.
        Screens.settle(5) { settings.isFinishing }
        // Opened again, the screen shows what was saved.
        overview.findViewById<View>(R.id.system_settings).performClick()
        val again = Screens.open(Screens.settle(2)!!) as SiteNotificationSettingActivity
        Screens.settle(2)
        // A dialog on reopening would mean the saved settings were not read back cleanly.
        assertEquals(null, Screens.dialog())
        assertTrue((again.findViewById<View>(R.id.access_denied_switch) as android.widget.Checkable).isChecked)
        assertFalse((again.findViewById<View>(R.id.access_granted_switch) as android.widget.Checkable).isChecked)
    }

    /** The site's persons as the data service and the keypad API hold them; the user tests put them back. */
    private val persons = arrayOf("https://data.service.example/api/v1/persons/GetCustomerPersonsByUser/1", "https://api.keypad-cloud.example/v2/persons")

    @Test
    fun invalidCredentialEventOffersToAddTheCard() = keeping(*persons) {
        val s = site()
        val history = tab(s, "History")
        val list = history.findViewById<android.widget.ListView>(R.id.historyList)
        // Loads all six events by scrolling, as in the paging test, so the refused-code event is
        // in the list.
        Screens.settle(10) { list.setSelection(list.count - 1); EventManager.events.size == 6 }
        // Back to the top, so the rows near the start are laid out and the add-card button can be
        // found.
        list.setSelection(0)
        // The row of the refused code 56789 (five digits, a code length of the site's XR550) offers "add card".
        val add = { all(list, R.id.action_button).firstOrNull { it.isShown && (it as TextView).text == s.getString(R.string.add_card) } }
        Screens.settle(5) { add() != null }
        assertTrue(text(row(add()!!)).contains("Invalid credential at FRONT ENTRY"))
        add()!!.performClick()
        val form = Screens.settle(5) ?: error("no user form")
        assertEquals(SiteUserOverviewActivity::class.java.name, form.component?.className)
        // The form's Intent carries the refused credential, so the new user starts with that
        // card's code.
        val card = form.getSerializableExtra("credential") as com.ralrevio.virtualkeypad.models.siteModels.SiteCredential
        assertEquals("56789", card.securityCode)
        assertTrue(card.isFromInvalid)
        // The id of the invalid-credential event, carried along with the card.
        assertEquals(504L, card.invalidEventId)

        // The new user with that card is saved as a batch job for the customer.
        val user = Screens.open(form)
        Screens.settle(3)
        user.findViewById<TextView>(R.id.first_name).text = "Ann"
        user.findViewById<TextView>(R.id.last_name).text = "Vo"
        user.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { user.isFinishing }
        // Users are saved as a batch job for the customer; the test reads the job the cloud server
        // holds, not a person record.
        val saved = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1person")
        // The saved job text is the failure message, so a failed check shows what was sent.
        assertTrue(saved, saved.contains("56789") && saved.contains("Ann"))
        // The users tab, loaded again, lists the new user by first and last name.
        assertTrue(reopened(s, "Users") { it.contains("Ann Vo") }.contains("Ann Vo"))
    }
    /** Picks [option] in the screen's menu (the ⋮ button's list). */
    private fun menu(s: SiteActivity, option: String): android.content.Intent? {
        // The menu button opens an AlertDialog listing the options as strings.
        s.menu.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        val list = (Screens.dialog() as android.app.AlertDialog).listView
        // first() throws if the option is not in this screen's menu.
        val i = (0 until list.count).first { list.adapter.getItem(it) == option }
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        // Returns the Intent of a screen the option started within a short settle, or null.
        // Options such as delete change the tab in place and start nothing, and callers fall back
        // to a longer settle when a screen starts late.
        return Screens.settle(1)
    }

    @Test
    fun siteUsersAreEditedAndDeleted() = keeping(*persons) {
        // Dana's code holds the panel's first profile.
        val people = org.json.JSONArray(Screens.cloud(persons[0]))
        // Gives the first person's first code the value "1" for profile1 and PUTs it back, so the
        // update below must carry that value through (asserted on the saved job).
        people.getJSONObject(0).getJSONArray("credentials").getJSONObject(0).getJSONArray("user_codes").getJSONObject(0).put("profile1", "1")
        send("PUT", persons[0], people.toString())
        val s = site()
        val users = tab(s, "Users")
        Screens.settle(10) { text(users).contains("Dana Cole") }
        // Opens the seeded user's overview from the users tab.
        Screens.rowOf(users, "Dana Cole").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        Screens.settle(3)
        edit.findViewById<TextView>(R.id.last_name).text = "Cole-Lee"
        // A second card: its code is required.
        edit.findViewById<View>(R.id.create_code).performClick()
        val code = views(edit.userCodesSection).filterIsInstance<android.widget.EditText>().last { it.isShown }
        // Saving with the new card's code empty is refused: the screen stays open.
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(1)
        assertFalse(edit.isFinishing)
        code.setText("24680")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        val saved = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1person")
        // Checks the person update with the new last name and id 41, and the new card's add with
        // its code 24680.
        assertTrue(saved, saved.contains("\"last_name\":\"Cole-Lee\",\"id\":41,\"operation\":\"UPDATE\""))
        assertTrue(saved, saved.contains("\"security_code\":\"24680\",\"operation\":\"ADD\""))
        assertTrue(saved, saved.contains("\"profile1\":\"1\""))
        assertTrue(reopened(s, "Users") { it.contains("Dana Cole-Lee") }.contains("Dana Cole-Lee"))

        // The delete option puts the users tab into a mode where rows show a trashcan button.
        menu(s, s.getString(R.string.delete))
        // The first trashcan Button in the tab, which here belongs to the only row that carries
        // one (asserted by the person id below).
        views(users).filterIsInstance<android.widget.Button>().first { it.text == s.getString(R.string.dmpicon_trashcan) }.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        Screens.accept(Screens.dialog()!!)
        // Waits until the saved job contains a DELETE at all before the specific ones are checked.
        Screens.settle(5) { "DELETE" in Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1person") }
        val deleted = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1person")
        // Deleting the person also deletes its code: person 41 and code 51, which belongs to
        // person 41, both appear as DELETE operations.
        assertTrue(deleted, deleted.contains("\"id\":41,\"operation\":\"DELETE\"") && deleted.contains("\"id\":51,\"person_id\":41,\"security_code\":\"12345\",\"operation\":\"DELETE\""))
        // The tab is reloaded until the seeded user's name is gone, then checked once more.
        assertFalse(reopened(s, "Users") { !it.contains("Dana") }.contains("Dana"))
    }

    /** The site's groups and their panel profiles; the group tests put them back. */
    private val groupsHeld = arrayOf("https://api.keypad-cloud.example/v2/customers/1/linked_profiles", "https://data.service.example/api/v1/sites(1)/profiles")

    @Test
    fun siteGroupsAreEdited() = keeping(*groupsHeld) {
        val s = site()
        val groups = tab(s, "Profiles")
        Screens.settle(10) { text(groups).contains("Staff") }
        Screens.rowOf(groups, "Staff").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no group screen")) as SiteProfileEditActivity
        Screens.settle(3)
        // Opens the authentication choices dialog.
        edit.findViewById<View>(R.id.auth_layout).performClick()
        Screens.settle(2) { Screens.dialog() != null }
        val auth = Screens.dialog() as android.app.AlertDialog
        // Item 1 of the choices; the next assertion shows it is the card-plus-PIN setting.
        auth.listView.performItemClick(null, 1, 0)
        Screens.settle(1)
        assertEquals(s.getString(R.string.card_plus_pin), edit.authSetting.text)
        // The group name field, found by its hint.
        field(edit.window.decorView, R.string.hint_group_name).setText("DAY STAFF")
        // Doors: the picker hands its choice back.
        pickIn(edit, R.string.doors, "SERVER ROOM")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        val saved = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1profiles")
        // The saved profile has card plus PIN on and accessible areas 1 and 2: the door it already
        // had and the one picked.
        assertTrue(saved, saved.contains("\"card_p_pin\":true") && saved.contains("\"accessible_areas\":[1,2]"))
        // The list and the group opened again show what was saved.
        val listed = reopened(s, "Profiles") { it.contains("DAY STAFF") }
        // The old name no longer heads a row, so the row was renamed and not added beside the old
        // one.
        assertTrue(listed, listed.contains("DAY STAFF") && !listed.contains("☷ Staff"))
        Screens.rowOf(groups, "DAY STAFF").performClick()
        val again = Screens.open(Screens.settle(5) ?: error("no group screen")) as SiteProfileEditActivity
        Screens.settle(3)
        // The group reopened shows the authentication and door chosen.
        assertEquals(s.getString(R.string.card_plus_pin), again.authSetting.text)
        assertTrue(text(again.findViewById(R.id.doors_list)).contains("SERVER ROOM"))
    }


    /** Whether the stand-in holds anything at [url]. */
    private fun held(url: String) = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).responseCode == 200

    /** Runs [block], then puts back what the stand-in held at [urls]. */
    private fun keeping(vararg urls: String, block: () -> Unit) {
        // Started before the snapshot, so the first read of the URLs does not find the server
        // down.
        stubs.cloud.CloudServer.ensureStarted()
        // Each URL's body is read before the block runs, in the same order as urls.
        val held = urls.map { Screens.cloud(it) }
        // Runs whether the block passes or throws, so a failing test still leaves the records as
        // they were before it. The bodies are PUT back pairwise by URL.
        try { block() } finally { urls.zip(held).forEach { (url, body) -> send("PUT", url, body) } }
    }

    /**
     * Base of the keypad API URLs that several tests put back.
     */
    private val api = "https://api.keypad-cloud.example/v2"

    /**
     * The floors of site 1 that the data service holds.
     */
    private val floors = "https://data.service.example/api/v1/sites(1)/floors"

    /** A site with more floors than the data service's page of 100: every page is loaded (OutputManager's pager). */
    @Test
    fun floorsPastTheFirstPageAreAllLoaded() = keeping(floors) {
        // 101 floors, one more than a page of 100, so the second page has exactly one floor.
        val names = (1..101).map { "FLOOR $it" }
        // Writes the floors as a JSON object with a value array. Index 0 gives id 900, output
        // number 1, record number 1, number 2 and name "FLOOR 1"; index 100 gives id 1000 and
        // "FLOOR 101".
        send("PUT", floors, names.withIndex().joinToString(",", "{\"value\": [", "]}") { (i, name) ->
            "{\"id\": ${900 + i}, \"panel_id\": 2, \"site_id\": 1, \"site_output_number\": ${i + 1}, \"record_number\": ${i + 1}, \"number\": ${i + 2}, \"name\": \"$name\"}"
        })
        // Signs in and opens the site so OutputManager reads the floors of this site.
        site()
        var loaded: List<String?>? = null
        // The floors are read in a coroutine on the main dispatcher. loaded stays null until every
        // page has come back, which the next line waits for.
        GlobalScope.launch(Dispatchers.Main) { loaded = OutputManager.siteFloorsPromise.get(true).map { it.name } }
        Screens.settle(10) { loaded != null }
        // All 101 names in order: a floor lost or repeated at the page boundary makes the lists
        // differ.
        assertEquals(names, loaded)
    }

    /** What the tab [key] shows when the site screen comes back to it (its onResume loads it), once [until] holds (or after a wait). */
    private fun reopened(s: SiteActivity, key: String, until: (String) -> Boolean): String {
        // Switches to the tab and takes its view, which stays the same across the reload below.
        val view = tab(s, key)
        // Calling onResume directly makes the fragment load again, as it would on coming back to
        // the screen.
        s.tabs[key]!!.onResume()
        // Waits until until holds for the tab's text or settle gives up; the caller makes its own
        // assertion on what comes back.
        Screens.settle(10) { until(text(view)) }
        return text(view)
    }

    @Test
    fun doorSchedulesAreCreatedEditedAndDeleted() = keeping("$api/panels/2/time_schedules", "$api/customers/1/linked_time_schedules") {
        val s = site()
        val doors = tab(s, "Doors")
        // Waits until the door rows show their schedule icons.
        Screens.settle(10) { all(doors, R.id.schedule_icon).any { it.isShown } }
        // The schedule icon in FRONT ENTRY's row opens a new schedule with that door.
        all(doors, R.id.schedule_icon).first { text(row(it)).contains("FRONT ENTRY") }.performClick()
        val create = Screens.open(Screens.settle(5) ?: error("no schedule screen")) as SiteAccessSchedulesActivity
        Screens.settle(3)
        // The schedule name field, found by its hint.
        field(create.window.decorView, R.string.hint_schedule_name).setText("CLEANING")
        // A second door and a floor, picked by the rows that read what they pick.
        pickIn(create, R.string.doors, "SERVER ROOM")
        pickIn(create, R.string.floors, "FLOOR 2")
        // Chooses Tuesday only.
        create.findViewById<View>(R.id.tuesday_btn).performClick()
        // The start time opens a TimePickerDialog; updateTime(6, 30) sets 6:30 and the positive
        // button applies it.
        create.findViewById<View>(R.id.start_time).performClick()
        val time = Screens.dialog() as android.app.TimePickerDialog
        time.updateTime(6, 30)
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        create.findViewById<View>(R.id.save_button).performClick()
        // The save reaches the cloud server before the screen finishes.
        Screens.settle(10) { create.isFinishing }
        // One new schedule for the doors' and floor's panel, tied to the new linked schedule.
        val made = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/time_schedules")
        // Splitting on the name gives 2 pieces only when it occurs once: "x CLEANING y" splits
        // into ["x ", " y"]. The schedule holds doors 1 and 2, output 1, and a Tuesday open time
        // of 06:30.
        assertTrue(made, made.split("\"name\":\"CLEANING\"").size == 2 && made.contains("\"door_ids\":[1,2]") && made.contains("\"output_ids\":[1]") && made.contains("\"tue_open\":\"2000-01-04T06:30"))

        // The actions tab lists it, and it opens for edit as it was saved.
        assertTrue(reopened(s, "Actions") { it.contains("CLEANING") }.contains("CLEANING"))
        // The same tab view, taken again to find the row after the reload.
        val actions = tab(s, "Actions")
        Screens.rowOf(actions, "CLEANING").performClick()
        val made2 = Screens.open(Screens.settle(5) ?: error("no schedule screen")) as SiteAccessSchedulesActivity
        Screens.settle(3)
        assertEquals("CLEANING", made2.nameView.text.toString())
        assertTrue((made2.findViewById<View>(R.id.tuesday_btn) as android.widget.Checkable).isChecked)
        assertFalse((made2.findViewById<View>(R.id.monday_btn) as android.widget.Checkable).isChecked)
        // The start time reads back as "6:30 AM", the value set in the picker.
        assertEquals("6:30 AM", made2.findViewById<TextView>(R.id.start_time).text.toString())
        // The doors list holds FRONT ENTRY and SERVER ROOM, in that order.
        assertEquals(listOf("FRONT ENTRY", "SERVER ROOM"), Screens.texts(made2.doorsList))
        // Its floor shows chosen, and a new name keeps it.
        assertTrue(Screens.texts(made2.floorsList).contains("FLOOR 2"))
        // Renames the schedule; the check below shows the floor's output id is still saved.
        made2.nameView.setText("CLEANING CREW")
        made2.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { made2.isFinishing }
        val kept = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/time_schedules")
        assertTrue(kept, kept.contains("\"name\":\"CLEANING CREW\"") && kept.contains("\"output_ids\":[1]"))

        // The seeded schedule, edited from the actions tab.
        Screens.settle(10) { text(actions).contains("OFFICE HOURS") }
        Screens.rowOf(actions, "OFFICE HOURS").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no schedule screen")) as SiteAccessSchedulesActivity
        Screens.settle(3)
        // Its day, Monday, shows chosen.
        assertTrue(edit.findViewById<com.google.android.material.button.MaterialButton>(R.id.monday_btn).isChecked)
        edit.nameView.setText("OPEN HOURS")
        // A floor too: the floor picker hands its choice back.
        pickIn(edit, R.string.floors, "FLOOR 2")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { edit.isFinishing }
        // The seeded schedule is number 1; after saving it holds the new name, output 1 and only
        // door 1.
        val saved = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/time_schedules/1")
        assertTrue(saved, saved.contains("\"name\":\"OPEN HOURS\"") && saved.contains("\"output_ids\":[1]") && saved.contains("\"door_ids\":[1]"))
        // The linked schedule with id 81 takes the new name as well.
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/linked_time_schedules/81").contains("\"name\":\"OPEN HOURS\""))
        val renamed = reopened(s, "Actions") { it.contains("OPEN HOURS") }
        // Renamed in place: the new name is listed and the old one is gone.
        assertTrue(renamed, renamed.contains("OPEN HOURS") && !renamed.contains("OFFICE HOURS"))

        // Delete mode shows a trashcan in each row.
        menu(s, s.getString(R.string.delete))
        // Only the trashcan inside the OPEN HOURS row is clicked.
        views(Screens.rowOf(actions, "OPEN HOURS")).first { (it as? TextView)?.text == s.getString(R.string.dmpicon_trashcan) }.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        Screens.accept(Screens.dialog()!!)
        // held() is false when the URL no longer answers 200, so this waits until the linked
        // schedule is gone.
        Screens.settle(5) { !held("https://api.keypad-cloud.example/v2/linked_time_schedules/81") }
        // Deleting removes both the panel's schedule and its linked schedule.
        assertFalse(held("https://api.keypad-cloud.example/v2/panels/2/time_schedules/1"))
        assertFalse(held("https://api.keypad-cloud.example/v2/linked_time_schedules/81"))
        // Waits until the list has reloaded (CLEANING shown, OPEN HOURS gone) before the check, so
        // a list loaded before the delete cannot pass it.
        assertFalse(reopened(s, "Actions") { it.contains("CLEANING") && !it.contains("OPEN HOURS") }.contains("OPEN HOURS"))
    }

    /** Picks [label] in the screen's full-screen pick list (SelectDialog). */
    private fun pick(label: String) = Screens.rowOf(Screens.dialog()!!.window!!.decorView, label).performClick()

    /**
     * The panel's rules, put back after each rule test.
     */
    private val rules = "$api/panels/2/user_actions"

    @Test
    fun siteRulesAreCreatedEditedAndDeleted() = keeping(rules) {
        val s = site()
        val actions = tab(s, "Actions")
        // Waits until the seeded rule is listed, so the tab has loaded before the add.
        Screens.settle(10) { text(actions).contains("FIRE LOCKDOWN") }
        menu(s, s.getString(R.string.add))
        // The rule screen may start slowly, hence the long settle.
        val create = Screens.open(Screens.settle(30) ?: error("no rule screen")) as SiteRuleEditActivity
        Screens.settle(2)
        // A new rule starts at "if fire alarm"; then: lockdown.
        create.findViewById<View>(R.id.then_layout).performClick()
        pick(s.getString(R.string.initiate_lockdown))
        field(create.window.decorView, R.string.hint_rule_name).setText("FIRE NOTICE")
        create.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { create.isFinishing }
        val made = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/user_actions")
        // Checks the saved name and the trigger and action codes of the new rule.
        assertTrue(made, made.contains("\"name\":\"FIRE NOTICE\"") && made.contains("\"system_trigger\":\"F\"") && made.contains("\"system_action\":\"L\""))
        assertTrue(reopened(s, "Actions") { it.contains("FIRE NOTICE") }.contains("FIRE NOTICE"))
        // A second rule made next has a number of its own: deleting it below leaves the first.
        newRule(s, "FIRE DRILL", R.string.initiate_lockdown).apply { findViewById<View>(R.id.save_button).performClick(); Screens.settle(10) { isFinishing } }
        // The first rule is still listed after the second is added.
        assertTrue(reopened(s, "Actions") { it.contains("FIRE DRILL") }.contains("FIRE NOTICE"))

        // Opens the seeded rule for editing.
        Screens.rowOf(actions, "FIRE LOCKDOWN").performClick()
        val edit = Screens.open(Screens.settle(10) ?: error("no rule screen")) as SiteRuleEditActivity
        Screens.settle(2)
        field(edit.window.decorView, R.string.hint_rule_name).setText("FIRE DOORS")
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { edit.isFinishing }
        // The seeded rule is number 1 on the panel; it keeps its action after the rename.
        val saved = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/user_actions/1")
        assertTrue(saved, saved.contains("\"name\":\"FIRE DOORS\"") && saved.contains("\"system_action\":\"L\""))
        val renamed = reopened(s, "Actions") { it.contains("FIRE DOORS") }
        assertTrue(renamed, renamed.contains("FIRE DOORS") && !renamed.contains("FIRE LOCKDOWN"))

        menu(s, s.getString(R.string.delete))
        // Deletes only the second new rule, by the trashcan in its row.
        views(Screens.rowOf(actions, "FIRE DRILL")).first { (it as? TextView)?.text == s.getString(R.string.dmpicon_trashcan) }.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        Screens.accept(Screens.dialog()!!)
        val left = reopened(s, "Actions") { !it.contains("FIRE DRILL") }
        // The other two rules stay: deleting one rule leaves the others.
        assertTrue(left, !left.contains("FIRE DRILL") && left.contains("FIRE NOTICE") && left.contains("FIRE DOORS"))
    }

    @Test
    fun overviewDoorsAreOrdered() {
        val s = site()
        val overview = s.tabs["Overview"]!!.view!!
        Screens.settle(3)
        // The doors option may start its screen after menu's short settle, so a longer settle is
        // tried before the test gives up.
        val choose = menu(s, s.getString(R.string.doors)) ?: Screens.settle(3) ?: error("no choice of doors")
        val select = Screens.open(choose) as SiteSelectReorderActivity
        val list = select.findViewById<android.widget.ListView>(R.id.cell_list)
        // Measured and laid out at 480 by 1600, so the rows have real tops and bottoms for the
        // drag positions below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        // Before the drag, FRONT ENTRY is the first row.
        assertEquals("FRONT ENTRY", list.getChildAt(0).findViewById<TextView>(R.id.name).text)
        // Both doors shown, SERVER ROOM's handle dragged onto the first row.
        all(list, R.id.include_box).forEach { if (!(it as android.widget.CheckBox).isChecked) it.performClick() }
        val server = row(views(list).first { (it as? TextView)?.text == "SERVER ROOM" })
        // A touch down on the drag handle starts the drag on that row.
        server.findViewById<View>(R.id.drag_button).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // A row's vertical centre: a row from 0 to 100 gives 50.
        val y = { v: View -> (v.top + v.bottom) / 2f }
        // The positions are computed once here, from the layout before the drag: start and move at
        // SERVER ROOM's centre, then move and drop at the first row's centre.
        for ((action, at) in listOf(android.view.DragEvent.ACTION_DRAG_STARTED to y(server), android.view.DragEvent.ACTION_DRAG_LOCATION to y(server),
                android.view.DragEvent.ACTION_DRAG_LOCATION to y(list.getChildAt(0)), android.view.DragEvent.ACTION_DRAG_ENDED to y(list.getChildAt(0))))
            // Each event goes to the list at x 10, inside the rows.
            list.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(10f).setY(at).build())
        select.findViewById<View>(R.id.save_button).performClick()
        assertTrue(select.isFinishing)
        val result = org.robolectric.Shadows.shadowOf(select)
        // The order is handed back to the site screen, as in the door choice test.
        org.robolectric.Shadows.shadowOf(s).receiveResult(choose, result.resultCode, result.resultIntent)
        val doorNames = { all(overview, R.id.schedule_icon).map { (it.parent as View).findViewById<TextView>(R.id.name).text.toString() } }
        // Waits for both door rows, then checks that SERVER ROOM now comes first.
        Screens.settle(3) { doorNames().size == 2 }
        assertEquals(listOf("SERVER ROOM", "FRONT ENTRY"), doorNames())
    }

    @Test
    fun siteUserIsCreatedWithCardPinGroupAndAppAccess() = keeping(*persons) {
        val s = site()
        tab(s, "Users")
        // The add option on the users tab opens the user form, possibly after menu's short settle.
        val user = Screens.open(menu(s, s.getString(R.string.add)) ?: Screens.settle(10) ?: error("no user form")) as SiteUserOverviewActivity
        Screens.settle(3)
        user.fNameView.setText("Pat")
        user.lNameView.setText("Lee")
        // The first shown code field takes the new card's code.
        views(user.userCodesSection).filterIsInstance<android.widget.EditText>().first { it.isShown }.setText("24681")
        // A card-plus-PIN group asks for the PIN.
        assertFalse(user.pinBlock.isShown)
        user.findViewById<View>(R.id.profile_prompt).performClick()
        val groups = Screens.dialog()!!.window!!.decorView
        // Switches on the group that needs card plus PIN, in the group dialog's list.
        row(views(groups).first { (it as? TextView)?.text == "Night Staff" }) { it == groups.findViewById(R.id.list) }.findViewById<View>(R.id.on_switch).performClick()
        groups.findViewById<View>(R.id.back_button).performClick()
        Screens.settle(1)
        assertTrue(user.pinBlock.isShown)
        // An empty PIN and a one-digit PIN are both refused: the screen stays open and the field
        // shows an error. The message names the value tried.
        for (bad in listOf("", "0")) {
            user.pinView.setText(bad)
            user.findViewById<View>(R.id.save_button).performClick()
            Screens.settle(1)
            assertFalse(bad, user.isFinishing)
            assertTrue(bad, user.pinView.error != null)
        }
        // The PIN field found by its hint gets a valid PIN.
        field(user.window.decorView, R.string.hint_pin).setText("4321")
        // App access: the user's email.
        Screens.clickText(user.window.decorView, user.getString(R.string.label_grant_access))
        Screens.settle(2) { Screens.dialog() != null }
        views(Screens.dialog()!!.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("pat@example.com")
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(1)
        user.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { user.isFinishing }
        val saved = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1person")
        // Each fragment must be in the saved job: the first name, the code with its PIN, group 32
        // and the e-mail.
        assertTrue(saved, listOf("\"first_name\":\"Pat\"", "\"security_code\":\"24681\",\"user_pin\":\"4321\"", "\"linked_profiles\":[32]", "\"email\":\"pat@example.com\"").all { it in saved })
        assertTrue(reopened(s, "Users") { it.contains("Pat Lee") }.contains("Pat Lee"))
        Screens.rowOf(s.tabs["Users"]!!.view!!, "Pat Lee").performClick()
        val again = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        Screens.settle(3)
        // The reopened overview lists the card's code.
        assertTrue(views(again.userCodesSection).filterIsInstance<TextView>().any { it.text.toString() == "24681" })
        // Her login's e-mail heads her overview.
        assertTrue(again.emailView.isShown)
        assertEquals("pat@example.com", again.emailView.text.toString())
        // Renamed, the card keeps its one code: read back with its number, the update finds it.
        again.lNameView.setText("Lee-Park")
        again.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { again.isFinishing }
        assertTrue(reopened(s, "Users") { it.contains("Pat Lee-Park") }.contains("Pat Lee-Park"))
        Screens.rowOf(s.tabs["Users"]!!.view!!, "Pat Lee-Park").performClick()
        val renamed = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        Screens.settle(3)
        // Still one code: the update matched the existing card instead of adding another.
        assertEquals(1, renamed.person.userCodes.size)
    }

    @Test
    fun siteUserPhotoIsUploaded() = keeping(*persons) {
        val s = site()
        val users = tab(s, "Users")
        Screens.settle(10) { text(users).contains("Dana Cole") }
        Screens.rowOf(users, "Dana Cole").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        Screens.settle(3)
        // Granted ahead of time, so the photo choice is not stopped by a permission request.
        org.robolectric.Shadows.shadowOf(Screens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        edit.photoView.performClick()
        Screens.settle(2) { Screens.dialog() != null }
        (Screens.dialog() as android.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val gallery = Screens.settle(2) ?: error("no gallery")
        val photo = java.io.File(Screens.app.cacheDir, "photo.png")
        // A 40 by 40 PNG written to the app's cache, handed back as the picked image.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        org.robolectric.Shadows.shadowOf(edit).receiveResult(gallery, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        // The crop screen (OverviewTest crops) writes its square back into the same file.
        val crop = Screens.settle(2) ?: error("no crop")
        assertEquals(CropActivity::class.java.name, crop.component?.className)
        // The crop is reported as done with no data; the screen then uses the file itself.
        org.robolectric.Shadows.shadowOf(edit).receiveResult(crop, android.app.Activity.RESULT_OK, null)
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { edit.isFinishing }
        // Opened again from the list read anew, Dana's screen shows the photo kept for her.
        reopened(s, "Users") { it.contains("Dana Cole") }
        Screens.rowOf(users, "Dana Cole").performClick()
        val again = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        val face = { Screens.pictureWidth(again.photoView) }
        // The photo must come back at width 40, the size of the bitmap written.
        Screens.settle(5) { face() == 40 }
        assertEquals(40, face())
    }

    /** Opens the picker that the row labelled [label] starts on [screen], switches [name] on and hands the choice back. */
    private fun pickIn(screen: android.app.Activity, label: Int, name: String) {
        // The row with the label's text starts the picker screen.
        Screens.rowOf(screen.window.decorView, screen.getString(label)).performClick()
        val pick = Screens.settle(2) ?: error("no picker")
        val picker = Screens.open(pick)
        Screens.settle(2)
        // Turns on the named item in the picker.
        row(views(picker.window.decorView).first { (it as? TextView)?.text == name }).findViewById<View>(R.id.toggle).performClick()
        // Back finishes the picker with its choice as the result.
        picker.findViewById<View>(R.id.back_button).performClick()
        val result = org.robolectric.Shadows.shadowOf(picker)
        // Hands the choice back to the screen that started the picker.
        org.robolectric.Shadows.shadowOf(screen).receiveResult(pick, result.resultCode, result.resultIntent)
        Screens.settle(1)
    }

    @Test
    fun siteGroupIsCreatedWithDoorsFloorsAndSchedule() = keeping(*groupsHeld, "$api/panels/2/time_schedules", "$api/customers/1/linked_time_schedules") {
        val s = site()
        tab(s, "Profiles")
        val create = Screens.open(menu(s, s.getString(R.string.add)) ?: Screens.settle(10) ?: error("no group screen")) as SiteProfileEditActivity
        Screens.settle(3)
        field(create.window.decorView, R.string.hint_group_name).setText("NIGHT SHIFT")
        Screens.rowOf(create.window.decorView, create.getString(R.string.label_authentication)).performClick()
        Screens.settle(2) { Screens.dialog() != null }
        (Screens.dialog() as android.app.AlertDialog).listView.performItemClick(null, 1, 0)
        Screens.settle(1)
        // Neither a door nor a floor yet: refused.
        create.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(1)
        assertFalse(create.isFinishing)
        // A refusal dialog, if one shows, is closed before the pickers are used.
        Screens.dialog()?.dismiss()
        pickIn(create, R.string.doors, "FRONT ENTRY")
        pickIn(create, R.string.floors, "FLOOR 2")
        // Adds a schedule row; Monday is chosen on the first one.
        create.addScheduleView.performClick()
        Screens.settle(1)
        create.schedulesList.getChildAt(0).findViewById<View>(R.id.monday_btn).performClick()
        create.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { create.isFinishing }
        val saved = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1profiles")
        // The door, the lift's door with its floor, and the new schedule made on the panel.
        assertTrue(saved, listOf("\"name\":\"NIGHT SHIFT\"", "\"card_p_pin\":true", "\"accessible_schedules\":[2],\"accessible_areas\":[1,3]", "\"floors\":[\"1\"]").all { it in saved })
        val made = Screens.cloud("https://api.keypad-cloud.example/v2/panels/2/time_schedules")
        // The panel's new schedule is number 2, named after the group, with a Monday open time of
        // 08:00.
        assertTrue(made, made.contains("\"number\":2,\"name\":\"NIGHT SHIFT\"") && made.contains("\"mon_open\":\"2000-01-03T08:00"))
        assertTrue(reopened(s, "Profiles") { it.contains("NIGHT SHIFT") }.contains("NIGHT SHIFT"))
        // Opened again, it shows its schedule.
        Screens.rowOf(s.tabs["Profiles"]!!.view!!, "NIGHT SHIFT").performClick()
        val again = Screens.open(Screens.settle(5) ?: error("no group screen")) as SiteProfileEditActivity
        Screens.settle(3)
        assertTrue(again.schedulesList.getChildAt(0).findViewById<com.google.android.material.button.MaterialButton>(R.id.monday_btn).isChecked)
        // Its door and floor show chosen, and a new name keeps the floor.
        assertTrue(Screens.texts(again.doorsList).contains("FRONT ENTRY") && Screens.texts(again.floorsList).contains("FLOOR 2"))
        again.nameView.setText("LATE SHIFT")
        again.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { again.isFinishing }
        val renamed = Screens.cloud("https://tasks.service.example/api/v1/batch/customers/1/x1profiles")
        // After the rename the floor is still saved.
        assertTrue(renamed, renamed.contains("\"name\":\"LATE SHIFT\"") && renamed.contains("\"floors\":[\"1\"]"))
    }

    /** The site panel's notices (event notification details); the rule tests put back the empty list. */
    private val notices = "https://api.keypad-cloud.example/v2/panels/2/event_notification_details"

    /** A new rule ("if fire alarm") named [name], its "then" set to [then]. */
    private fun newRule(s: SiteActivity, name: String, then: Int): SiteRuleEditActivity {
        // The rule is made from the actions tab, after the seeded rule shows that the tab has
        // loaded.
        val actions = tab(s, "Actions")
        Screens.settle(10) { text(actions).contains("FIRE LOCKDOWN") }
        // The rule screen may start slowly, so the fallback settle is long.
        val rule = Screens.open(menu(s, s.getString(R.string.add)) ?: Screens.settle(30) ?: error("no rule screen")) as SiteRuleEditActivity
        Screens.settle(2)
        field(rule.window.decorView, R.string.hint_rule_name).setText(name)
        rule.findViewById<View>(R.id.then_layout).performClick()
        pick(s.getString(then))
        // The rule is returned unsaved, so each caller can add to it before saving.
        return rule
    }

    @Test
    fun siteRuleNotifiesContacts() = keeping(rules, notices) {
        val s = site()
        val rule = newRule(s, "FIRE CALL", R.string.only_notify)
        // Turns notices on for the rule.
        rule.notificationSwitch.performClick()
        // The rule's add row opens the contacts screen.
        Screens.rowOf(rule.window.decorView, rule.getString(R.string.add)).performClick()
        val pick = Screens.settle(2) ?: error("no contacts")
        val contacts = Screens.open(pick)
        Screens.settle(2)
        // Selects the seeded contact by its row's box.
        row(views(contacts.window.decorView).first { (it as? TextView)?.text == "Dana Cole" }).findViewById<View>(R.id.selected_box).performClick()
        contacts.findViewById<View>(R.id.save_button).performClick()
        val result = org.robolectric.Shadows.shadowOf(contacts)
        org.robolectric.Shadows.shadowOf(rule).receiveResult(pick, result.resultCode, result.resultIntent)
        // findViewById returns the first e-mail box in the recipients list, which belongs to the
        // one recipient added.
        rule.findViewById<View>(R.id.recipients_list).findViewById<View>(R.id.email_checkbox).performClick()
        rule.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { rule.isFinishing }
        // The rule opened again shows its notice: mailed to the contact.
        reopened(s, "Actions") { it.contains("FIRE CALL") }
        Screens.rowOf(s.tabs["Actions"]!!.view!!, "FIRE CALL").performClick()
        val again = Screens.open(Screens.settle(10) ?: error("no rule screen")) as SiteRuleEditActivity
        Screens.settle(2)
        // The reopened rule still has notices on, and its recipient still has e-mail ticked.
        assertTrue(again.notificationSwitch.isChecked)
        val recipient = again.findViewById<View>(R.id.recipients_list)
        assertTrue(text(recipient).contains("Dana Cole") && recipient.findViewById<android.widget.CheckBox>(R.id.email_checkbox).isChecked)
    }

    @Test
    fun siteRuleRecordsVideo() = keeping(rules) {
        val s = site()
        val rule = newRule(s, "FIRE CAMERA", R.string.record_clip)
        // No camera yet: refused.
        rule.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(1)
        assertFalse(rule.isFinishing)
        Screens.dialog()?.dismiss()
        Screens.rowOf(rule.window.decorView, rule.getString(R.string.choose_camera)).performClick()
        // Picks the camera from the full-screen pick list.
        pick("LOBBY CAM")
        rule.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(10) { rule.isFinishing }
        // A video action for the camera, and the rule's notice naming it.
        val sent = Screens.cloud(notices)
        // Notices and video actions are read and then emptied before the assertions, so a failed
        // assertion still leaves them empty. The video actions are not in this test's keeping
        // list.
        send("PUT", notices, "[]")
        val actions = Screens.cloud("https://api.keypad-cloud.example/v2/customers/1/video_actions")
        send("PUT", "https://api.keypad-cloud.example/v2/customers/1/video_actions", "[]")
        // The video action is saved under the rule's name for customer 1 and site 1, with channel
        // 21.
        assertTrue(actions, actions.contains("\"name\":\"FIRE CAMERA\",\"customer_id\":1,\"site_id\":1,\"video_channel_ids\":[21]"))
        // Takes the id that follows the channel list in the video action. If it is not found, id
        // is null and the next check looks for a null id.
        val id = Regex("\"video_channel_ids\":\\[21],\"id\":(\\d+)").find(actions)?.groupValues?.get(1)
        // The rule's notice carries the rule's name and points at that video action.
        assertTrue(sent, sent.contains("\"event_notification_label\":\"FIRE CAMERA\"") && sent.contains("\"video_action_id\":$id"))
    }

    /** The field under [root] that says it takes [hint]: an EditText. */
    private fun field(root: View, hint: Int): android.widget.EditText {
        // The first view whose hint is the given string; first() throws if none has it.
        val v = views(root).first { (it as? TextView)?.hint?.toString() == root.context.getString(hint) }
        // The class name is the failure message when the view is not an EditText.
        assertTrue(v.javaClass.name, v is android.widget.EditText)
        return v as android.widget.EditText
    }

    @Test
    fun siteRuleContactIsAddedByHand() = keeping(rules, notices, "$api/customers/1/contacts") {
        val s = site()
        val rule = newRule(s, "FIRE CREW", R.string.only_notify)
        // Turns notices on by the label's text.
        Screens.clickText(rule.window.decorView, rule.getString(R.string.label_notify))
        Screens.rowOf(rule.window.decorView, rule.getString(R.string.add)).performClick()
        val pick = Screens.settle(2) ?: error("no contacts")
        val contacts = Screens.open(pick)
        Screens.settle(2)
        // A contact typed in by hand.
        Screens.clickText(contacts.window.decorView, contacts.getString(R.string.add))
        Screens.settle(2) { Screens.dialog() != null }
        val form = Screens.dialog()!!.window!!.decorView
        field(form, R.string.first_name).setText("Rosa")
        field(form, R.string.last_name).setText("Quint")
        field(form, R.string.label_email).setText("rosa.quint@example.org")
        field(form, R.string.phone_number).setText("6185550177")
        // Saving the form adds the contact to the list, which the next line waits for.
        Screens.clickText(form, contacts.getString(R.string.label_save))
        Screens.settle(5) { text(contacts.window.decorView).contains("Rosa Quint") }
        // Selects the new contact by its row's box.
        row(views(contacts.window.decorView).first { (it as? TextView)?.text == "Rosa Quint" }).findViewById<View>(R.id.selected_box).performClick()
        Screens.clickText(contacts.window.decorView, contacts.getString(R.string.label_save))
        val result = org.robolectric.Shadows.shadowOf(contacts)
        org.robolectric.Shadows.shadowOf(rule).receiveResult(pick, result.resultCode, result.resultIntent)
        // Waits until the new contact shows among the rule's recipients.
        Screens.settle(3) { text(rule.findViewById(R.id.recipients_list)).contains("Rosa Quint") }
        // Ticks e-mail for that recipient.
        Screens.clickText(rule.findViewById(R.id.recipients_list), rule.getString(R.string.label_email))
        Screens.clickText(rule.window.decorView, rule.getString(R.string.label_save))
        Screens.settle(10) { rule.isFinishing }
        // The rule opened again mails the new contact.
        reopened(s, "Actions") { it.contains("FIRE CREW") }
        Screens.rowOf(s.tabs["Actions"]!!.view!!, "FIRE CREW").performClick()
        val again = Screens.open(Screens.settle(10) ?: error("no rule screen")) as SiteRuleEditActivity
        Screens.settle(2)
        val recipient = again.findViewById<View>(R.id.recipients_list)
        assertTrue(text(recipient), text(recipient).contains("Rosa Quint") && recipient.findViewById<android.widget.CheckBox>(R.id.email_checkbox).isChecked)
        val held = Screens.cloud("$api/customers/1/contacts")
        // The customer's contacts hold the typed e-mail and phone number.
        assertTrue(held, held.contains("\"email\":\"rosa.quint@example.org\"") && held.contains("\"phone_number\":\"6185550177\""))
    }

    /** Dana Cole's overview, opened from the users tab. */
    private fun dana(s: SiteActivity): SiteUserOverviewActivity {
        // The users tab is reloaded until the user is listed, so the row clicked below is current.
        reopened(s, "Users") { it.contains("Dana Cole") }
        Screens.rowOf(s.tabs["Users"]!!.view!!, "Dana Cole").performClick()
        val edit = Screens.open(Screens.settle(5) ?: error("no user screen")) as SiteUserOverviewActivity
        Screens.settle(3)
        return edit
    }

    /** Whether a view with the text [label] shows on [a]. */
    private fun showsText(a: android.app.Activity, label: String) = views(a.window.decorView).any { (it as? TextView)?.text?.toString() == label && it.isShown }

    @Test
    fun siteUserAppAccessIsGivenAndTaken() = keeping(*persons) {
        val s = site()
        val edit = dana(s)
        // No e-mail shows before access is given.
        assertFalse(edit.emailView.isShown)
        Screens.clickText(edit.window.decorView, edit.getString(R.string.label_grant_access))
        Screens.settle(2) { Screens.dialog() != null }
        val ask = Screens.dialog()!!.window!!.decorView
        (views(ask).first { it is android.widget.EditText } as android.widget.EditText).setText("dana.cole@example.net")
        // The dialog's OK gives access with the e-mail typed.
        Screens.clickText(ask, edit.getString(android.R.string.ok))
        Screens.settle(1)
        // Access can be taken back.
        assertTrue(showsText(edit, edit.getString(R.string.label_revoke_access)))
        // Saves by the label's text.
        Screens.clickText(edit.window.decorView, edit.getString(R.string.label_save))
        Screens.settle(5) { edit.isFinishing }
        assertTrue(edit.isFinishing)

        // Opened again: the login made for her gives her overview its e-mail.
        val again = dana(s)
        assertTrue(showsText(again, "dana.cole@example.net"))
        assertFalse(showsText(again, again.getString(R.string.label_grant_access)))
        // Revoking switches the offer back to grant access before the save.
        Screens.clickText(again.window.decorView, again.getString(R.string.label_revoke_access))
        assertTrue(showsText(again, again.getString(R.string.label_grant_access)))
        Screens.clickText(again.window.decorView, again.getString(R.string.label_save))
        Screens.settle(5) { again.isFinishing }
        assertTrue(again.isFinishing)

        // Taken back: no e-mail, and access can be given again.
        val revoked = dana(s)
        assertFalse(showsText(revoked, "dana.cole@example.net"))
        assertFalse(revoked.emailView.isShown)
        assertTrue(showsText(revoked, revoked.getString(R.string.label_grant_access)))
    }
}
