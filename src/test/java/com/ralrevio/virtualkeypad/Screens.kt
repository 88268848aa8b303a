package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.CheckBox
import com.ralrevio.virtualkeypad.managers.DataManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudServer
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

    /** Runs the main looper until the app starts another screen or shows [until]; returns that screen. */
    fun settle(seconds: Int = 5, until: () -> Boolean = { false }): Intent? {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
            if (until()) return null
            Thread.sleep(50)
        }
        return null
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
}
