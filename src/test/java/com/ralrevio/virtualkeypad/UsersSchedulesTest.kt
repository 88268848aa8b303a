package com.ralrevio.virtualkeypad

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.tabs.SectionTab
import com.ralrevio.virtualkeypad.tabs.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileNotFoundException

// A tall screen, so that every row of a tab's list is laid out.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class UsersSchedulesTest {
    private val api = "https://api.keypad-cloud.example/v2"

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view under [root] showing [text]. */
    private fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }


    /** Runs [block], then puts back what the stand-in held at [urls] (or drops what it did not hold). */
    private fun keeping(vararg urls: String, block: () -> Unit) {
        val held = urls.map { if (Screens.gone(it)) null else Screens.cloud(it) }
        try { block() } finally { urls.zip(held).forEach { (url, body) -> if (body == null) Screens.forget(url) else Screens.put(url, body) } }
    }

    /** Clicks the clickable row that shows [text] under [root]; returns the screen that opens, if any. */
    private fun tap(root: View, text: String): android.content.Intent? {
        Screens.rowOf(root, text).performClick()
        return Screens.settle(1)
    }

    /** Turns on the rows [names] in the switch list dialog on screen and closes it. */
    private fun check(vararg names: String) {
        val root = Screens.dialog()!!.window!!.decorView
        names.forEach { (find(root, it)!!.parent as View).findViewById<View>(R.id.on_switch).performClick() }
        root.findViewById<View>(R.id.back_button).performClick()
        Screens.settle(1)
    }

    /** Types [text] into the text dialog on screen and presses OK. */
    private fun type(text: String) {
        Screens.settle(3) { Screens.dialog() is android.app.AlertDialog }
        val dialog = Screens.dialog() as android.app.AlertDialog
        Screens.all(dialog.window!!.decorView, android.widget.EditText::class.java).single().setText(text)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle(1)
    }

    private fun save(screen: android.app.Activity) {
        screen.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(8) { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }

    /** Opens the tab named [name] from the drawer, as a user taps it. */
    private fun openTab(main: MenuActivity, name: String): SectionTab = drawer(main, name) as SectionTab

    private fun drawer(main: MenuActivity, name: String): Tab {
        main.toggleDrawer()
        val list = MenuActivity::class.java.getDeclaredField("drawerList").apply { isAccessible = true }.get(main) as ListView
        val at = { (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as? Tab)?.name() == name } }
        Screens.settle(10) { at() != null }
        val pos = at()!!
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        Screens.settle(1)
        return main.currentTab!!
    }

    /** Picks [option] in the list dialog on screen; returns the screen that opens, if any. */
    private fun choose(option: String): android.content.Intent? {
        Screens.settle(3) { Screens.dialog() != null }
        val list = (Screens.dialog() as android.app.AlertDialog).listView
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == option }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        return Screens.settle(1)
    }

    /** Opens the screen's option menu and picks [option]. */
    private fun menu(main: MenuActivity, option: String): android.content.Intent? {
        main.menu.performClick()
        return choose(option)
    }

    private fun row(tab: SectionTab, name: String): ViewGroup {
        Screens.settle(8) { find(tab.listView, name) != null }
        return find(tab.listView, name)!!.parent as ViewGroup
    }

    @Before
    fun reset() {
        LoginManager.logout()
        LoginManager.authPromise.clear()
        ControlSystemsManager.connected = false
        LoginManager.inAdministration = false
        UserCodesManager.clear()
        stubs.cloud.CloudServer.ensureStarted()
    }

    @Test
    fun usersAreListedAndAPersonIsDeleted() = keeping("$api/panels/1/user_codes", "$api/credentials") {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.users))
        row(tab, "CLEANER")
        // Persons by first name, then the code that belongs to nobody.
        val names = texts(tab.listView).filter { it in listOf("Ann Smith", "Demo User", "CLEANER") }
        assertEquals(listOf("Ann Smith", "Demo User", "CLEANER"), names)

        deleteRow(main, tab, "Ann Smith")
        // The person's code and credential are both removed.
        assertTrue(Screens.gone("$api/panels/1/user_codes/03"))
        assertTrue(Screens.gone("$api/credentials/12"))
        assertTrue(find(tab.listView, "Ann Smith") == null)
    }

    /** Opens the person [name] from the Users tab. */
    private fun openPerson(name: String): UserOverviewActivity {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.users))
        row(tab, name).performClick()
        val screen = Screens.open(Screens.settle(5)!!) as UserOverviewActivity
        Screens.settle(5) { find(screen.window.decorView, "Save") != null }
        return screen
    }

    @Test
    fun personIsEditedAndSaved() = keeping("$api/persons", "$api/persons/3/photo",
        "$api/customers/1/users", "$api/panels/1/user_codes/05") {
        val screen = openPerson("Bob Jones")
        screen.findViewById<TextView>(R.id.last_name).text = "Brown"
        // A photo from the gallery, as the crop screen hands it back.
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.photo_view).performClick()
        val gallery = choose(screen.getString(R.string.choose_photo))!!
        val photo = java.io.File(Screens.app.cacheDir, "person.png")
        photo.outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(screen).receiveResult(gallery, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        shadowOf(screen).receiveResult(Screens.settle(2)!!, android.app.Activity.RESULT_OK, null)
        // App access for a person without an e-mail asks for one.
        screen.findViewById<View>(R.id.grant_access_button).performClick()
        type("bob@example.com")
        // Bob's code is edited on its own screen and comes back in place of the old one.
        val request = tap(screen.findViewById(R.id.user_codes_section), "05 - BOB")!!
        val edit = Screens.open(request)
        // An existing code keeps its number: the field takes no typing.
        assertTrue(!edit.findViewById<View>(R.id.number).isEnabled)
        edit.findViewById<TextView>(R.id.code).text = "9876"
        edit.findViewById<View>(R.id.back_button).performClick()
        shadowOf(screen).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals(listOf("05 - BOB"), texts(screen.findViewById(R.id.user_codes_section)))
        save(screen)
        // The PATCH reaches the person, and the Users tab lists the new name.
        assertTrue(Screens.cloud("$api/persons/3").contains("Brown"))
        // Opened again, Bob has app access under the e-mail given, and his photo.
        val again = openPerson("Bob Brown")
        assertEquals("bob@example.com" to View.GONE, again.emailView.text.toString() to again.grantAccessView.visibility)
        val face = { Screens.pictureWidth(again.photoView) }
        Screens.settle(5) { face() == 40 }
        assertEquals(40, face())
        assertTrue(Screens.cloud("$api/customers/1/users").contains("bob@example.com"))
        assertTrue(Screens.cloud("$api/panels/1/user_codes/05").contains("\"code\":\"9876\""))
    }

    @Test
    fun xrPersonGetsProfilesAndAnExpiryAndLosesAppAccess() = asXr {
        keeping("$api/persons/1", "$api/users/1", "$api/panels/1/user_codes/02") {
            val screen = openPerson("Demo User")
            screen.findViewById<View>(R.id.profile_prompt).performClick()
            check("MASTER")
            // MASTER is a temporary profile: its codes take the expiry picked here.
            screen.findViewById<View>(R.id.expiry).performClick()
            val picker = Screens.dialog()!!
            picker.findViewById<android.widget.DatePicker>(R.id.date_picker).updateDate(2030, 5, 1)
            picker.dismiss()
            screen.findViewById<View>(R.id.revoke_access_button).performClick()
            save(screen)
            val code = Screens.cloud("$api/panels/1/user_codes/02")
            assertTrue(code, code.contains("\"profile1\":\"1\"") && code.contains("2030-06-01"))
            // App access revoked: the login's permission on this panel is gone.
            val user = Screens.cloud("$api/users/1")
            assertTrue(user, !user.contains("{\"id\":1,\"panel_id\":1,"))
        }
    }

    @Test
    fun personsEmailIsChanged() = keeping("$api/persons", "$api/customers/1/users") {
        val screen = openPerson("Demo User")
        screen.findViewById<View>(R.id.email_section).performClick()
        choose(screen.getString(R.string.change_email))
        type("home@example.com")
        save(screen)
        // Opened again, the person shows the new e-mail.
        assertEquals("home@example.com", openPerson("Demo User").emailView.text.toString())
    }

    @Test
    fun aNewUserGetsOneCodeAfterTheScreensChecks() = keeping("$api/panels/1/user_codes", "$api/credentials", "$api/persons") {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.users))
        row(tab, "CLEANER")
        val overview = Screens.open(menu(main, main.getString(R.string.add))!!) as UserOverviewActivity
        Screens.settle(3)
        overview.findViewById<TextView>(R.id.first_name).text = "Carl"
        overview.findViewById<TextView>(R.id.last_name).text = "Diaz"
        overview.findViewById<View>(R.id.create_code).performClick()
        val request = Screens.settle(5)!!
        val edit = Screens.open(request) as UserEditActivity
        Screens.settle(2)
        // Back keeps the code (it saves); its checks keep the screen open.
        val save = edit.findViewById<View>(R.id.back_button)
        val name = edit.findViewById<TextView>(R.id.name)
        val number = edit.findViewById<TextView>(R.id.number)

        name.text = ""
        edit.findViewById<TextView>(R.id.code).text = "5678"
        save.performClick()
        assertEquals(edit.getString(R.string.must_be_present), name.error)
        name.text = "CARL"
        number.text = "04"
        save.performClick()
        assertEquals(edit.getString(R.string.user_exists), number.error)
        assertTrue(!edit.isFinishing)

        number.text = "06"
        save.performClick()
        assertTrue(edit.isFinishing)
        val result = shadowOf(edit).resultIntent
        shadowOf(overview).receiveResult(request, shadowOf(edit).resultCode, result)
        Screens.settle(1)
        assertTrue(texts(overview.window.decorView).contains("06 - CARL"))
        save(overview)
        // The code is created, then the person for its credential; the Users tab lists the person.
        assertTrue(Screens.cloud("$api/panels/1/user_codes").contains("\"number\":\"06\""))
        // A second person gets a code and credential of their own: both are listed.
        addUser("Oskar", "Lind", "OSKAR", "07")
        val again = Screens.main()
        val users = openTab(again, again.getString(R.string.users))
        row(users, "Oskar Lind")
        row(users, "Carl Diaz")

        // The new person is edited like any other.
        val carl = openPerson("Carl Diaz")
        carl.findViewById<TextView>(R.id.last_name).text = "Diaz-Ruiz"
        save(carl)
        val main2 = Screens.main()
        row(openTab(main2, main2.getString(R.string.users)), "Carl Diaz-Ruiz")
    }

    /** Adds [first] [last] with the code [number] named [name] from the Users tab's Add menu, and saves. */
    private fun addUser(first: String, last: String, name: String, number: String) {
        val main = Screens.main()
        row(openTab(main, main.getString(R.string.users)), "CLEANER")
        val overview = Screens.open(menu(main, main.getString(R.string.add))!!) as UserOverviewActivity
        Screens.settle(3)
        overview.findViewById<TextView>(R.id.first_name).text = first
        overview.findViewById<TextView>(R.id.last_name).text = last
        overview.findViewById<View>(R.id.create_code).performClick()
        val request = Screens.settle(5)!!
        val edit = Screens.open(request) as UserEditActivity
        Screens.settle(2)
        edit.findViewById<TextView>(R.id.name).text = name
        edit.findViewById<TextView>(R.id.number).text = number
        edit.findViewById<TextView>(R.id.code).text = "6789"
        edit.findViewById<View>(R.id.back_button).performClick()
        shadowOf(overview).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        Screens.settle(1)
        save(overview)
    }

    /** Sets the begin time shown as [shown] on a schedule screen to [hour]:[minute]. */
    private fun setTime(screen: android.app.Activity, shown: String, hour: Int, minute: Int) =
        setTime(find(screen.window.decorView, shown)!!, hour, minute)

    private fun setTime(label: View, hour: Int, minute: Int) {
        label.performClick()
        choose(label.context.getString(R.string.set_time))
        val picker = Screens.dialog() as android.app.TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle(1)
    }

    /** Picks [option] from the Schedules tab's Add menu; returns the screen that opens. */
    private fun add(main: MenuActivity, option: String): android.app.Activity {
        menu(main, main.getString(R.string.add))
        return Screens.open(choose(option) ?: Screens.settle(5)!!)
    }

    /** Adds a row covering every day to a new schedule's times ("Times") and sets its unset begin ("Begin"). */
    private fun everyDay(edit: android.app.Activity, hour: Int, minute: Int) {
        Screens.rowOf(edit.window.decorView, edit.getString(R.string.label_times)).performClick()
        Screens.settle(1)
        val row = find(edit.window.decorView, edit.getString(R.string.everyday))!!.parent as View
        setTime(unset(row, R.string.begin), hour, minute)
    }

    @Test
    fun favoriteSchedulesAreCreatedEditedAndDeleted() {
        val favorites = "https://api.keypad-cloud.example/1/panels/1-1001/favorites"
        keeping(favorites, "$api/panels/1/favorite_schedules", "$api/panels/1/favorite_schedules/1") {
            Screens.put(favorites, Screens.cloud(favorites).replace("]}]}}", "]}, {\"id\": 2, \"number\": 2, \"name\": \"AWAY\", \"app_icon\": \"\", \"actions\": []}]}}"))
            val main = Screens.main()
            val tab = openTab(main, main.getString(R.string.schedules))
            row(tab, "Favorite 1").performClick()
            val edit = Screens.open(Screens.settle(5)!!)
            Screens.settle(1) { find(edit.window.decorView, "7:00 AM") != null }
            setTime(edit, "7:00 AM", 9, 30)
            assertTrue(find(edit.window.decorView, "9:30 AM") != null)
            save(edit)
            assertTrue(Screens.cloud("$api/panels/1/favorite_schedules/1").contains("T09:30"))

            // A new schedule is offered only the favorite that has none yet.
            val create = add(main, main.getString(R.string.favorite))
            tap(create.window.decorView, create.getString(R.string.select_a_favorite))
            tap(Screens.dialog()!!.window!!.decorView, "AWAY")
            everyDay(create, 6, 0)
            save(create)
            assertTrue(Screens.cloud("$api/panels/1/favorite_schedules").contains("T06:00"))

            deleteRow(main, tab, "GOOD NIGHT")
            assertTrue(Screens.gone("$api/panels/1/favorite_schedules/1"))
        }
    }

    @Test
    fun armingScheduleIsEditedAndCleared() = keeping("$api/panels/1/schedules/1") {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, main.getString(R.string.arming_schedule))
        // The panel's one arming schedule: Add opens it.
        val edit = add(main, main.getString(R.string.arming_schedule))
        Screens.settle(1) { find(edit.window.decorView, "8:00 AM") != null }
        setTime(edit, "8:00 AM", 6, 45)
        save(edit)
        assertTrue(Screens.cloud("$api/panels/1/schedules/1").contains("T06:45"))
        // Deleting it leaves a blank one.
        deleteRow(main, tab, main.getString(R.string.arming_schedule))
        assertEquals("", org.json.JSONArray(Screens.cloud("$api/panels/1/schedules/1")).getJSONObject(0).getJSONObject("schedule").getString("mon_open"))
    }

    /** Runs [block] with system 1 holding an XR550 panel (profiles and XR schedules), then puts the seed back. */
    private fun asXr(block: () -> Unit) {
        val list = "$api/customers/1/control_systems"
        val one = "$api/control_systems/1"
        val xr = { json: String -> json.replaceFirst("\"arming_system\":\"HA\"", "\"arming_system\":\"AREA\"")
            .replaceFirst("\"hardware_family\":\"XT30\"", "\"hardware_family\":\"XR550\"") }
        keeping(list, one, "$api/panels/1/profiles", "$api/panels/1/time_schedules") {
            Screens.put(list, xr(Screens.cloud(list)))
            Screens.put(one, xr(Screens.cloud(one)))
            block()
        }
    }

    /** Presses the trash button on the row [name] of [tab] (in delete mode) and confirms. */
    private fun deleteRow(main: MenuActivity, tab: SectionTab, name: String) {
        menu(main, main.getString(R.string.delete))
        val row = row(tab, name)
        row.touchables.filterIsInstance<Button>().single().performClick()
        Screens.settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        // The tab reads its list again once the delete is done (no load is left running).
        Screens.settle(8) { find(tab.listView, name)?.parent !== row }
    }

    @Test
    fun xrProfilesAreListedAndOneIsDeleted() = asXr {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.profiles))
        row(tab, "STAFF")
        assertEquals(listOf("GUEST", "MASTER", "STAFF"), texts(tab.listView).filter { it.all { c -> c.isUpperCase() } })
        keeping("$api/panels/1/profiles") { deleteRow(main, tab, "GUEST") }
        assertTrue(find(tab.listView, "GUEST") == null)
    }

    @Test
    fun xrProfileIsCreated() = asXr {
        keeping("$api/panels/1/profiles") {
            val main = Screens.main()
            val tab = openTab(main, main.getString(R.string.profiles))
            row(tab, "STAFF")
            val edit = Screens.open(menu(main, main.getString(R.string.add)) ?: Screens.settle(5) ?: error("no profile screen"))
            val root = edit.window.decorView
            // Loaded (its areas listed), the blank profile takes the lowest free number.
            Screens.settle(5) { find(root, "GARAGE") != null }
            assertEquals("4", field(root, R.string.hint_xr_profile_number).text.toString())
            field(root, R.string.hint_xr_profile_name).setText("VISITOR")
            field(root, R.string.hint_rearm_delay).setText("15")
            // Each area row's two switches say what they give: the house's access, the garage's arming.
            labelled(find(root, "HOUSE")!!.parent as View, edit.getString(R.string.access)).performClick()
            labelled(find(root, "GARAGE")!!.parent as View, edit.getString(R.string.arm)).performClick()
            edit.findViewById<View>(R.id.save_button).performClick()
            Screens.settle(8) { edit.isFinishing }
            val list = Screens.cloud("$api/panels/1/profiles")
            assertTrue(list, list.contains("\"name\":\"VISITOR\",\"number\":4"))
            val visitor = org.json.JSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("profile") } }.first { it.getInt("number") == 4 }
            assertEquals("[1]", visitor.getJSONArray("accessible_areas").toString())
            assertEquals("[2]", visitor.getJSONArray("armable_areas").toString())
            assertEquals(15, visitor.getInt("rearm_dly"))
        }
    }

    @Test
    fun xrProfileIsEdited() = asXr {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.profiles))
        row(tab, "STAFF").performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        val name = edit.findViewById<TextView>(R.id.name)
        Screens.settle(3) { name.text.toString() == "STAFF" }
        name.text = "DAY STAFF"
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(8) { !Screens.gone("$api/panels/1/profiles/2") && Screens.cloud("$api/panels/1/profiles/2").contains("DAY STAFF") }
        assertTrue(Screens.cloud("$api/panels/1/profiles/2").contains("DAY STAFF"))
    }

    @Test
    fun xrSchedulesAreEditedAndDeleted() = asXr {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, "OFFICE HOURS").performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        Screens.settle(1) { find(edit.window.decorView, "8:00 AM") != null }
        setTime(edit, "8:00 AM", 7, 15)
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(Screens.cloud("$api/panels/1/time_schedules/1").contains("T07:15"))

        deleteRow(main, tab, "CLEANING")
        Screens.settle(5) { Screens.gone("$api/panels/1/time_schedules/2") }
        assertTrue(Screens.gone("$api/panels/1/time_schedules/2"))
    }

    /** The main screen on "Cabin" (its code remembered), picked from the system list as a user taps its row. */
    private fun cabin(): MainActivity {
        com.ralrevio.virtualkeypad.managers.DataManager.putString("usercodes", "3", "1234")
        val cabin = Screens.openCabin()
        Screens.settle(10) { ControlSystemsManager.connected }
        return cabin
    }

    @Test
    fun xrScheduleIsCreated() = keeping("$api/panels/3/time_schedules") {
        // Cabin, an XR panel without schedules: Add opens the schedule form.
        val main = cabin()
        openTab(main, main.getString(R.string.schedules))
        val edit = Screens.open(menu(main, main.getString(R.string.add))!!) as XRScheduleEditActivity
        Screens.settle(1)
        val root = edit.window.decorView
        // The panel schedules by area: one switch per area, no single "Area" switch.
        assertTrue(find(root, "HOUSE")!!.isShown)
        assertTrue(!find(root, edit.getString(R.string.area))!!.isShown)
        // The name field takes typing and says what it takes; the number holds the next free one.
        assertEquals("1", field(root, R.string.hint_xr_schedule_number).text.toString())
        field(root, R.string.hint_xr_schedule_name).setText("NIGHT")
        Screens.rowOf(root, edit.getString(R.string.label_times)).performClick()
        Screens.settle(1)
        // The new row covers every day; its begin and end are still unset, and read "Begin" and "End".
        // (The rows are drawn anew after each change.)
        val everyDay = { find(root, edit.getString(R.string.everyday))!!.parent as View }
        setTime(unset(everyDay(), R.string.begin), 22, 0)
        setEnd(unset(everyDay(), R.string.end), 23, 30)
        assertTrue(texts(everyDay()).toString(), texts(everyDay()).let { t -> t.contains("10:00 PM") && t.any { it.startsWith("11:30 PM") } })
        Screens.rowOf(root, edit.getString(R.string.label_save)).performClick()
        Screens.settle(5) { edit.isFinishing }
        val saved = Screens.cloud("$api/panels/3/time_schedules")
        assertTrue(saved, saved.contains("\"name\":\"NIGHT\"") && saved.contains("T22:00") && saved.contains("T23:30"))
    }

    @Test
    fun outputSchedulesAreCreatedEditedAndDeleted() = keeping("$api/panels/1/output_schedules",
        "$api/panels/1/output_schedules/1", "$api/panels/1/output_schedules/2") {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, "Output 1").performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        Screens.settle(1) { find(edit.window.decorView, "6:00 PM") != null }
        setTime(edit, "6:00 PM", 19, 0)
        save(edit)
        assertTrue(Screens.cloud("$api/panels/1/output_schedules/1").contains("T19:00"))

        // A new schedule is offered the tracked output that has none yet.
        val create = add(main, main.getString(R.string.output))
        tap(create.window.decorView, create.getString(R.string.select_an_output))
        tap(Screens.dialog()!!.window!!.decorView, "PORCH LIGHT")
        everyDay(create, 18, 30)
        save(create)
        assertTrue(Screens.cloud("$api/panels/1/output_schedules").contains("T18:30"))

        deleteRow(main, tab, "Output 2")
        assertTrue(Screens.gone("$api/panels/1/output_schedules/2"))
        assertTrue(find(tab.listView, "Output 2") == null)
    }

    /** AdminActivity, started by intent after the main screen, on the tab named [tab]; taps the system [system]. */
    private fun admin(tab: String, system: String): AdminActivity {
        Screens.main()
        val admin = Screens.start(AdminActivity::class.java)
        val systems = drawer(admin, tab).view!!.findViewById<ListView>(R.id.system_list)
        Screens.settle(5) { find(systems, system) != null }
        (find(systems, system)!!.parent as View).performClick()
        Screens.settle(2)
        return admin
    }

    @Test
    fun adminEditsTheCodesOfAPickedSystem() {
        val admin = admin(Screens.app.getString(R.string.users), "Home")
        val users = admin.currentTab as SectionTab
        assertTrue(users is com.ralrevio.virtualkeypad.tabs.UsersTab)
        row(users, "Ann Smith")
    }

    @Test
    fun adminAppliesAnXrScheduleToTwoSystems() = asXr {
        val jobs = "https://tasks.service.example/api/v1/SchedulerJobGroups"
        val tab = admin(Screens.app.getString(R.string.schedules), "Home").currentTab as SectionTab
        row(tab, "OFFICE HOURS").performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        val systems = edit.findViewById<ViewGroup>(R.id.systems_list)
        Screens.settle(2) { find(systems, "Cabin") != null }
        find(systems, "Cabin")!!.performClick()
        edit.findViewById<View>(R.id.save_button).performClick()
        choose(edit.getString(R.string.push_to_systems))
        Screens.settle(5) { !Screens.gone(jobs) }
        val group = org.json.JSONObject(Screens.cloud(jobs))
        val panels = group.getJSONArray("SchedulerJobs").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("PanelId") } }
        assertEquals(listOf(1, 3), panels.sorted())
        assertEquals(22, group.getInt("SchedulerJobGroupTypeId"))
        Screens.forget(jobs)
    }

    @Test
    fun biometricsAreSwitchedOnInSecuritySettings() {
        Screens.main()
        val keyguard = Screens.app.getSystemService(android.app.KeyguardManager::class.java)
        shadowOf(keyguard).setIsKeyguardSecure(true)
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            Screens.app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        val screen = Screens.start(SecuritySettingsActivity::class.java,
            android.content.Intent(Screens.app, SecuritySettingsActivity::class.java).putExtra("system", ControlSystemsManager.currentSystem))
        try {
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fingerprint_settings).visibility)
            screen.findViewById<View>(R.id.fingerprint_switch).performClick()
            assertTrue(com.ralrevio.virtualkeypad.helpers.BiometricHelper.useBiometric)
        } finally {
            com.ralrevio.virtualkeypad.helpers.BiometricHelper.useBiometric = false
        }
    }

    /** The shown field under [root] that says (by its hint) it takes [hint]: an EditText, or the test fails. */
    private fun field(root: View, hint: Int): android.widget.EditText {
        val label = root.context.getString(hint)
        val v = Screens.all(root, TextView::class.java).first { it.hint?.toString() == label && it.isShown }
        assertTrue("$label is no EditText", v is android.widget.EditText)
        return v as android.widget.EditText
    }

    /** The shown time under [root] that is still unset: it reads its label [hint] ("Begin", "End"). */
    private fun unset(root: View, hint: Int): TextView {
        val label = root.context.getString(hint)
        return Screens.all(root, TextView::class.java).first { it.hint?.toString() == label && it.text.isEmpty() && it.isShown }
    }

    /** The shown control under [root] whose own text is [label]. */
    private fun labelled(root: View, label: String): TextView =
        Screens.all(root, TextView::class.java).first { it.text.toString() == label && it.isShown }

    /** Sets the end time [label] opens (its day-and-time dialog) to [hour]:[minute]. */
    private fun setEnd(label: View, hour: Int, minute: Int) {
        label.performClick()
        choose(label.context.getString(R.string.set_time))
        Screens.settle(2) { Screens.dialog() is android.app.AlertDialog }
        val dialog = Screens.dialog() as android.app.AlertDialog
        val picker = dialog.findViewById<android.widget.TimePicker>(R.id.time_picker)
        picker.currentHour = hour
        picker.currentMinute = minute
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle(1)
    }

    @Test
    fun armingScheduleGetsANewRowOfTimes() = keeping("$api/panels/1/schedules/1") {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, main.getString(R.string.arming_schedule))
        val edit = add(main, main.getString(R.string.arming_schedule))
        Screens.settle(1) { find(edit.window.decorView, "8:00 AM") != null }
        // Mondays are set; "Times" adds a row for other days, its begin and end reading "Begin" and "End".
        Screens.rowOf(edit.window.decorView, edit.getString(R.string.label_times)).performClick()
        Screens.settle(1)
        setTime(unset(edit.window.decorView, R.string.begin), 9, 15)
        // (The rows are drawn anew after each change: the new row is the one whose end is unset.)
        val end = unset(edit.window.decorView, R.string.end)
        val row = end.parent as View
        assertTrue(texts(row).toString(), texts(row).any { it.startsWith("9:15 AM") })
        setEnd(end, 18, 45)
        val shown = texts(edit.window.decorView)
        assertTrue(shown.toString(), shown.any { it.startsWith("6:45 PM") })
        save(edit)
        val saved = Screens.cloud("$api/panels/1/schedules/1")
        assertTrue(saved, saved.contains("T08:00") && saved.contains("T09:15") && saved.contains("T18:45"))
    }

    /** Runs [block] with [url]'s record changed by [change] (the panel's or cloud's own state), then puts it back. */
    private fun changed(url: String, change: (String) -> String, block: () -> Unit) = keeping(url) {
        Screens.put(url, change(Screens.cloud(url)).also { check(it != Screens.cloud(url)) { "$url unchanged" } })
        block()
    }

    @Test
    fun aCabinCodesPinIsShownByItsShow() {
        // The dealer and Cabin store codes: the code of Cabin's Demo User, whose profile asks for card plus PIN, shows its PIN.
        val cabin = cabin()
        row(openTab(cabin, cabin.getString(R.string.users)), "Demo User").performClick()
        val person = Screens.open(Screens.settle(5)!!)
        Screens.settle(5) { find(person.findViewById(R.id.user_codes_section), "02 - DEMO") != null }
        val pinEdit = Screens.open(tap(person.findViewById(R.id.user_codes_section), "02 - DEMO") ?: error("no code screen"))
        Screens.settle(2)
        val pin = Screens.all(pinEdit.window.decorView, android.widget.EditText::class.java).first { it.id == R.id.pin }
        // What the field shows: dots until Show, then the PIN.
        val seen = { (pin.transformationMethod?.getTransformation(pin.text, pin) ?: pin.text).toString() }
        assertEquals("\u2022".repeat(4), seen())
        labelled(pin.parent as View, pinEdit.getString(R.string.show)).performClick()
        assertEquals("5678", seen())
    }

    @Test
    fun showOnCabinReadsAUsersCodeFromItsRow() {
        // Cabin stores codes: the Users tab's Show puts on Demo User's row the code the panel holds for it.
        val cabin = cabin()
        val tab = openTab(cabin, cabin.getString(R.string.users))
        menu(cabin, cabin.getString(R.string.show))
        Screens.settle(5) { texts(row(tab, "Demo User")).contains("1234") }
        assertTrue(texts(row(tab, "Demo User")).toString(), texts(row(tab, "Demo User")).contains("1234"))
    }

    @Test
    fun aStoredCodeIsShownByItsShow() =
        // The system stores codes too, as the dealer does (the user may view them): the code editor offers Show.
        changed("$api/customers/1/control_systems", { it.replaceFirst("\"store_user_codes\":false", "\"store_user_codes\":true") }) {
        changed("$api/control_systems/1", { it.replaceFirst("\"store_user_codes\":false", "\"store_user_codes\":true") }) {
            val screen = openPerson("Bob Jones")
            val edit = Screens.open(tap(screen.findViewById(R.id.user_codes_section), "05 - BOB") ?: error("no code screen")) as UserEditActivity
            Screens.settle(2)
            val root = edit.window.decorView
            val code = Screens.all(root, android.widget.EditText::class.java).first { it.id == R.id.code }
            // Hidden until Show: the row's Show reveals the code the panel stores, then reads Hide.
            val show = labelled(code.parent as View, edit.getString(R.string.show))
            show.performClick()
            assertEquals("4567", code.text.toString())
            assertTrue(code.transformationMethod !is android.text.method.PasswordTransformationMethod)
            assertEquals(edit.getString(R.string.hide), show.text.toString())
        } }

    @Test
    fun aNewCodeStartsActive() = keeping("$api/panels/1/user_codes", "$api/credentials", "$api/persons") {
        // The panel keeps inactive users: the code editor offers Active and Inactive.
        changed("$api/panels/1/capabilities", { it.replaceFirst("\"inactive_user\":false", "\"inactive_user\":true") }) {
            val main = Screens.main()
            row(openTab(main, main.getString(R.string.users)), "CLEANER")
            val overview = Screens.open(menu(main, main.getString(R.string.add))!!) as UserOverviewActivity
            Screens.settle(3)
            Screens.all(overview.window.decorView, android.widget.EditText::class.java).first { it.id == R.id.first_name }.setText("Dana")
            Screens.all(overview.window.decorView, android.widget.EditText::class.java).first { it.id == R.id.last_name }.setText("Kim")
            Screens.rowOf(overview.window.decorView, overview.getString(R.string.label_create_code)).performClick()
            val request = Screens.settle(5)!!
            val edit = Screens.open(request) as UserEditActivity
            Screens.settle(2)
            val root = edit.window.decorView
            val active = labelled(root, edit.getString(R.string.label_active)) as android.widget.Checkable
            assertTrue("a new code starts Active", active.isChecked)
            field(root, R.string.enter_user_name).setText("DANA")
            field(root, R.string.hint_user_number).setText("08")
            Screens.all(root, android.widget.EditText::class.java).first { it.id == R.id.code }.setText("2468")
            Screens.rowOf(root, edit.getString(R.string.back)).performClick()
            shadowOf(overview).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
            Screens.settle(1)
            save(overview)
            val codes = org.json.JSONArray(Screens.cloud("$api/panels/1/user_codes"))
            val dana = (0 until codes.length()).map { codes.getJSONObject(it).getJSONObject("user_code") }.first { it.getString("number") == "08" }
            assertEquals("Y", dana.getString("active"))
            // Opened again, the code reads Active.
            val again = openPerson("Dana Kim")
            val reopened = Screens.open(tap(again.findViewById(R.id.user_codes_section), "08 - DANA") ?: error("no code screen"))
            Screens.settle(2)
            assertTrue((labelled(reopened.window.decorView, edit.getString(R.string.label_active)) as android.widget.Checkable).isChecked)
        }
    }

    /** The value beside the caption [caption] in its row (a temporary schedule's Begin). */
    private fun beside(root: View, caption: String): TextView {
        val label = labelled(root, caption)
        val row = label.parent as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>().first { it !== label }
    }

    /** The month (0-based, as the picker holds it) and day of the date picker on screen. */
    private fun picked(): Pair<Int, Int> {
        Screens.settle(2) { Screens.dialog() != null }
        val picker = Screens.all(Screens.dialog()!!.window!!.decorView, android.widget.DatePicker::class.java).single()
        // It offers month and day only: two spinners shown, neither a year's nor a calendar.
        val shown = Screens.all(picker, View::class.java).filter { it.isShown }
        assertEquals(listOf(2, 0), listOf(shown.count { it is android.widget.NumberPicker }, shown.count { it is android.widget.CalendarView }))
        return picker.month to picker.dayOfMonth
    }

    @Test
    fun xrTemporaryBeginPickerOpensOnTheFieldsDate() = asXr {
        // The panel schedules temporarily; OFFICE HOURS holds a temporary schedule from March 16 to April 20.
        changed("$api/panels/1/capabilities", { it.replaceFirst("\"temporary_scheduling\":false", "\"temporary_scheduling\":true") }) {
            val list = "$api/panels/1/time_schedules"
            Screens.put(list, Screens.cloud(list).replaceFirst("\"temp_sched\":\"N\"",
                "\"temp_sched\":\"Y\",\"begin_date\":\"2026-03-16T00:00:00\",\"end_date\":\"2026-04-20T00:00:00\""))
            val main = Screens.main()
            val tab = openTab(main, main.getString(R.string.schedules))
            row(tab, "OFFICE HOURS").performClick()
            val edit = Screens.open(Screens.settle(5)!!)
            Screens.settle(2)
            val temporary = find(edit.window.decorView, edit.getString(R.string.label_temp_schedule))!!.parent as View
            val begin = beside(temporary, edit.getString(R.string.begin))
            assertTrue(begin.text.toString(), begin.text.contains("March 16"))
            begin.performClick()
            assertEquals(2 to 16, picked())
            Screens.dialog()!!.dismiss()
            val end = beside(temporary, edit.getString(R.string.end))
            assertTrue(end.text.toString(), end.text.contains("April 20"))
            end.performClick()
            assertEquals(3 to 20, picked())
        }
    }

    @Test
    fun siteTemporaryBeginPickerOpensOnTheFieldsDate() {
        val list = "$api/panels/2/time_schedules"
        changed(list, { it.replaceFirst("\"temp_sched\":\"N\"", "\"temp_sched\":\"Y\",\"begin_date\":\"2026-05-11T00:00:00\",\"end_date\":\"2026-06-22T00:00:00\"") }) {
            Screens.signedIn()
            SiteManager.saveDefaultSite(1)
            try {
                Screens.start(Splash::class.java)
                val site = Screens.open(Screens.settle(15) ?: error("splash opened nothing")) as SiteActivity
                site.setFragment(site.tabs["Actions"]!!)
                Screens.settle(10) { find(site.tabs["Actions"]!!.view!!, "OFFICE HOURS") != null }
                Screens.rowOf(site.tabs["Actions"]!!.view!!, "OFFICE HOURS").performClick()
                val edit = Screens.open(Screens.settle(5) ?: error("no schedule screen"))
                Screens.settle(3)
                val begin = beside(edit.window.decorView, edit.getString(R.string.begin))
                assertTrue(begin.text.toString(), begin.text.contains("May 11"))
                begin.performClick()
                assertEquals(4 to 11, picked())
                Screens.dialog()!!.dismiss()
                val end = beside(edit.window.decorView, edit.getString(R.string.end))
                assertTrue(end.text.toString(), end.text.contains("June 22"))
                end.performClick()
                assertEquals(5 to 22, picked())
            } finally {
                SiteManager.currentSite = null
                SiteManager.forgetDefaultSite()
            }
        }
    }
}
