package com.ralrevio.virtualkeypad

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun loggedOut() {
        // The managers are objects that outlive one test in Robolectric's class loader.
        LoginManager.logout()
        LoginManager.authPromise.clear()
    }

    private fun typeLogin(email: String, password: String): LoginActivity {
        val login = Screens.start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.email).text = email
        login.findViewById<TextView>(R.id.password).text = password
        login.findViewById<TextView>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun startWithoutSavedLoginOpensLogin() {
        val app = Screens.app
        assertTrue(app is VirtualKeypadApplication)
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertTrue(channels.isNotEmpty())
        Screens.start(Splash::class.java)
        assertEquals(LoginActivity::class.java.name, Screens.settle()?.component?.className)
    }

    @Test
    fun seededUserLogsInAndTheSessionIsRestored() {
        typeLogin("demo@example.com", "demo1234")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        val next = Screens.settle(15)
        assertTrue(LoginManager.loggedIn)
        assertEquals(Splash::class.java.name, next?.component?.className)

        // A new start reads the saved session and does not ask for a login again.
        LoginManager.loggedIn = false
        LoginManager.authToken = null
        assertTrue(LoginManager.restoreLogin())
        assertEquals("demo-token-1", LoginManager.authToken)
        Screens.start(Splash::class.java)
        val after = Screens.settle(15)
        assertFalse(LoginActivity::class.java.name == after?.component?.className)
    }

    @Test
    fun mobileCredentialsOnlyLoginOpensThem() {
        typeLogin("mobile@example.com", "mobile1234")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        Screens.open(Screens.settle(15) ?: error("no start screen"))
        val next = Screens.settle(15)
        assertEquals(MobileOnlyActivity::class.java.name, next?.component?.className)
        // It lists the customer's one credential.
        val screen = Screens.open(next!!)
        val count = { Screens.all(screen.window.decorView, android.widget.AbsListView::class.java).firstOrNull { it.isShown }?.adapter?.count }
        Screens.settle(10) { count() == 1 }
        assertEquals(1, count())
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        val login = typeLogin("demo@example.com", "wrong")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        Screens.settle(until = { login.findViewById<TextView>(R.id.login_error).text.isNotEmpty() })
        assertEquals(login.getString(R.string.error_invalid_password_or_email),
            login.findViewById<TextView>(R.id.login_error).text.toString())
        assertFalse(LoginManager.loggedIn)
    }

    @Test
    fun emailIsCheckedBeforeAnyRequest() {
        val empty = typeLogin("", "demo1234")
        assertEquals(empty.getString(R.string.must_be_present), empty.findViewById<TextView>(R.id.email).error)
        val malformed = typeLogin("demo@", "demo1234")
        assertEquals(malformed.getString(R.string.error_invalid_email), malformed.findViewById<TextView>(R.id.email).error)
        // Neither reached the terms dialog that comes before the request.
        assertNull(Screens.dialog())
    }

    @Test
    fun forgottenPasswordRequestReachesTheCloud() {
        val login = Screens.start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.email).text = "demo@example.com"
        login.findViewById<TextView>(R.id.forgot_password).performClick()
        Screens.settle(until = { Screens.dialog() != null })
        Screens.dialog()!!.findViewById<android.view.View>(android.R.id.button1).performClick()
        Screens.settle(until = { false })
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/users/reset_access").contains("demo@example.com"))
    }
}
