package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.tabs.Tab
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudServer
import java.net.HttpURLConnection
import java.net.URL

/** What the tests share: the stand-in cloud, the main looper run while requests are answered. */
object Screens {
    val app get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T {
        CloudServer.ensureStarted()
        // A phone always has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1d0c2e9a7b4e13")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Runs the main looper until the app starts another screen or shows [until]; returns that screen.
     * A condition that can't be read yet (a view not made) is not met yet.
     */
    fun settle(seconds: Int = 5, until: () -> Boolean = { false }): Intent? {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
            if (runCatching(until).getOrDefault(false)) return null
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Unlocks the [managers]' loads that the test before left under way. Robolectric drops the main
     * looper's queue when a test ends, and with it the resumption of a load still waiting for its
     * reply, whose Promissory would keep every later load of that manager waiting.
     */
    fun freeLoads(vararg managers: Any) = managers.forEach { manager ->
        manager.javaClass.declaredFields.forEach { field ->
            field.isAccessible = true
            (field.get(manager) as? Promissory<*>)?.mutex?.let { if (it.isLocked) it.unlock() }
        }
    }

    /** The seeded user's saved session, as a finished login leaves it (LoginManager.saveLogin). */
    fun signedIn() {
        CloudServer.ensureStarted()
        DataManager.putString("login", "visible_email", "demo@example.com")
        DataManager.putString("login", "email", "demo@example.com")
        DataManager.putString("login", "token", "demo-token-1")
    }

    /** Starts the screen that [intent] names, as Android would. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Signed in, from the launcher screen on to the main screen on the seeded system "Home". */
    fun main(): MainActivity {
        signedIn()
        var screen: Activity = start(Splash::class.java)
        repeat(5) {
            if (screen is MainActivity) return screen as MainActivity
            screen = open(settle(15) ?: error("${screen.javaClass.simpleName} opened nothing"))
        }
        error("no main screen")
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Checks the dialog's check box and presses its positive button. */
    fun accept(dialog: Dialog) {
        val root = dialog.window!!.decorView
        root.touchables.filterIsInstance<CheckBox>().forEach { it.performClick() }
        root.findViewById<android.view.View>(android.R.id.button1).performClick()
    }

    /** What the stand-in cloud holds at that address. */
    fun cloud(url: String): String = URL(url).openStream().bufferedReader().readText()

    fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList())

    /** The width of the picture an image view shows; null for none. */
    fun pictureWidth(view: android.widget.ImageView) = (view.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width

    fun texts(v: View) = all(v, TextView::class.java).map { it.text.toString() }.filter { it.isNotBlank() }

    /** The row around the text [text] under [root]: the nearest view that takes clicks. */
    fun rowOf(root: View, text: String): View {
        var row: View = all(root, TextView::class.java).first { it.text.toString() == text }
        while (!row.hasOnClickListeners()) row = row.parent as View
        return row
    }

    /** From the main screen on "Home", through the system list (a tap on Cabin's row), to the main screen on "Cabin". */
    fun openCabin(): MainActivity {
        val main = main()
        (main.systemSelectIcon!!.parent as View).performClick()
        val select = open(settle(5)!!)
        settle(10) { texts(select.window.decorView).contains("Cabin") }
        rowOf(select.window.decorView, "Cabin").performClick()
        // The list waits a moment, by the main looper's clock, before it opens the system.
        val next = (1..100).firstNotNullOfOrNull {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
            shadowOf(app).nextStartedActivity
        }
        org.junit.Assert.assertEquals(MainActivity::class.java.name, next?.component?.className)
        return open(next!!) as MainActivity
    }

    /** Logged out and not connected: the managers are objects that outlive one test in Robolectric's class loader. */
    fun loggedOut() {
        LoginManager.logout()
        LoginManager.authPromise.clear()
        ControlSystemsManager.connected = false
        ControlSystemsManager.currentUsercode = null
    }

    fun clickText(root: View, text: String) =
        all(root, TextView::class.java).first { it.text.toString() == text }.performClick()

    /** Main screen on "Home", user code entered, then [tab] picked from the drawer. */
    fun <T : Tab> tab(tab: Class<T>): Pair<MainActivity, T> {
        val main = Screens.main()
        main.findViewById<TextView>(R.id.usercode)?.let {
            it.text = "1234"
            main.findViewById<View>(R.id.ready_view).performClick()
        }
        Screens.settle(10) { ControlSystemsManager.connected && main.tabList.any { tab.isInstance(it) } }
        val list = all(main.window.decorView, ListView::class.java).first { l -> (0 until l.count).any { l.getItemAtPosition(it) is Tab } }
        val pos = (0 until list.count).first { tab.isInstance(list.getItemAtPosition(it)) }
        list.performItemClick(null, pos, pos.toLong())
        Screens.settle(3) { false }
        return main to tab.cast(main.currentTab)
    }

    /** Picks [label] from the tab's menu (the navbar's menu button and its list dialog). */
    fun menu(main: MainActivity, label: Int) {
        main.menu.performClick()
        Screens.settle(3) { Screens.dialog() is AlertDialog }
        val dialog = Screens.dialog() as AlertDialog
        val items = dialog.listView.adapter
        shadowOf(dialog).clickOnItem((0 until items.count).first { items.getItem(it).toString() == main.getString(label) })
    }

    /** Puts [body] at [url] in the stand-in cloud, as the vendor's side would hold it. */
    fun put(url: String, body: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200)
    }

    /** True once the stand-in cloud holds nothing at [url]. */
    fun gone(url: String) = try { cloud(url); false } catch (e: java.io.FileNotFoundException) { true }

    /** Drops what the stand-in holds at [url], so that what a test sends there is seen afresh. */
    fun forget(url: String) {
        (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "DELETE" }.responseCode
    }
}
