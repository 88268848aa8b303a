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
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException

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

    /** Puts [body] back at [url] in the stand-in cloud (the store outlives one test). */
    private fun put(url: String, body: String) {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        c.inputStream.close()
    }

    private fun gone(url: String) = try { Screens.cloud(url); false } catch (e: FileNotFoundException) { true }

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
    fun usersAreListedAndAPersonIsDeleted() {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.users))
        row(tab, "CLEANER")
        // Persons by first name, then the code that belongs to nobody.
        val names = texts(tab.listView).filter { it in listOf("Ann Smith", "Demo User", "CLEANER") }
        assertEquals(listOf("Ann Smith", "Demo User", "CLEANER"), names)

        menu(main, main.getString(R.string.delete))
        row(tab, "Ann Smith").touchables.filterIsInstance<Button>().single().performClick()
        Screens.settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(5) { gone("$api/credentials/12") }
        // The person's code and credential are both removed.
        assertTrue(gone("$api/panels/1/user_codes/03"))
        assertTrue(gone("$api/credentials/12"))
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
    fun personIsEditedAndSaved() {
        val list = "$api/persons/1,2,3,1"
        val seeded = Screens.cloud(list) to Screens.cloud("$api/persons/3")
        val screen = openPerson("Bob Jones")
        screen.findViewById<TextView>(R.id.last_name).text = "Brown"
        screen.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { screen.isFinishing }
        // The PATCH reaches the person; the list the Users tab reads has it too.
        assertTrue(screen.isFinishing)
        assertTrue(Screens.cloud("$api/persons/3").contains("Brown"))
        assertTrue(Screens.cloud(list).contains("Brown"))
        put(list, seeded.first)
        put("$api/persons/3", seeded.second)
    }

    @Test
    fun aNewUserGetsOneCodeAfterTheScreensChecks() {
        val seeded = Screens.cloud("$api/panels/1/user_codes")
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
        overview.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { Screens.cloud("$api/panels/1/user_codes").contains("5678") }
        assertTrue(Screens.cloud("$api/panels/1/user_codes").contains("\"number\":\"06\""))
        put("$api/panels/1/user_codes", seeded)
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

    @Test
    fun favoriteScheduleIsEdited() {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, "Favorite 1").performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        Screens.settle(1) { find(edit.window.decorView, "7:00 AM") != null }
        setTime(edit, "7:00 AM", 9, 30)
        assertTrue(find(edit.window.decorView, "9:30 AM") != null)
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(Screens.cloud("$api/panels/1/favorite_schedules/1").contains("T09:30"))
    }

    @Test
    fun armingScheduleIsEdited() {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, main.getString(R.string.arming_schedule)).performClick()
        val edit = Screens.open(Screens.settle(5)!!)
        Screens.settle(1) { find(edit.window.decorView, "8:00 AM") != null }
        setTime(edit, "8:00 AM", 6, 45)
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(Screens.cloud("$api/panels/1/schedules/1").contains("T06:45"))
    }

    /** Runs [block] with system 1 holding an XR550 panel (profiles and XR schedules), then puts the seed back. */
    private fun asXr(block: () -> Unit) {
        val list = "$api/customers/1/control_systems"
        val one = "$api/control_systems/1"
        val seeded = Screens.cloud(list) to Screens.cloud(one)
        val xr = { json: String -> json.replaceFirst("\"arming_system\":\"HA\"", "\"arming_system\":\"AREA\"")
            .replaceFirst("\"hardware_family\":\"XT30\"", "\"hardware_family\":\"XR550\"") }
        put(list, xr(seeded.first))
        put(one, xr(seeded.second))
        try { block() } finally {
            put(list, seeded.first)
            put(one, seeded.second)
        }
    }

    /** Presses the trash button on the row [name] of [tab] (in delete mode) and confirms. */
    private fun deleteRow(main: MenuActivity, tab: SectionTab, name: String) {
        row(tab, name)
        menu(main, main.getString(R.string.delete))
        row(tab, name).touchables.filterIsInstance<Button>().single().performClick()
        Screens.settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
    }

    @Test
    fun xrProfilesAreListedAndOneIsDeleted() = asXr {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.profiles))
        row(tab, "STAFF")
        assertEquals(listOf("GUEST", "MASTER", "STAFF"), texts(tab.listView).filter { it.all { c -> c.isUpperCase() } })
        deleteRow(main, tab, "GUEST")
        Screens.settle(5) { gone("$api/panels/1/profiles/3") }
        assertTrue(gone("$api/panels/1/profiles/3"))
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
        Screens.settle(8) { !gone("$api/panels/1/profiles/2") && Screens.cloud("$api/panels/1/profiles/2").contains("DAY STAFF") }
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
        Screens.settle(5) { gone("$api/panels/1/time_schedules/2") }
        assertTrue(gone("$api/panels/1/time_schedules/2"))
    }

    @Test
    fun xrScheduleIsCreated() = asXr {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, "OFFICE HOURS")
        val edit = Screens.open(menu(main, main.getString(R.string.add))!!) as XRScheduleEditActivity
        Screens.settle(1)
        edit.nameView.text = "NIGHT"
        edit.findViewById<View>(R.id.times_button).performClick()
        Screens.settle(1)
        // The new row covers every day; its begin is still blank.
        val everyDay = find(edit.window.decorView, edit.getString(R.string.everyday))!!.parent as View
        setTime(everyDay.findViewById(R.id.first_time), 22, 0)
        edit.findViewById<View>(R.id.save_button).performClick()
        Screens.settle(5) { edit.isFinishing }
        assertTrue(Screens.cloud("$api/panels/1/time_schedules").contains("NIGHT"))
    }

    @Test
    fun outputScheduleIsDeleted() {
        val main = Screens.main()
        val tab = openTab(main, main.getString(R.string.schedules))
        row(tab, "Output 2")
        menu(main, main.getString(R.string.delete))
        row(tab, "Output 2").touchables.filterIsInstance<Button>().single().performClick()
        Screens.settle(3) { Screens.dialog() != null }
        Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        Screens.settle(5) { gone("$api/panels/1/output_schedules/2") }
        assertTrue(gone("$api/panels/1/output_schedules/2"))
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
        Screens.settle(5) { !gone(jobs) }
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
}
