/*
 * Checks sign-in through LoginActivity against the cloud server the Screens helpers talk to. Each
 * test types credentials, accepts the dialog that appears first, and follows the next screen
 * reported by Screens.settle, whose result carries a component class name. The tests cover a
 * restored session, the mobile-credentials-only start, a refused password, e-mail checks before
 * any request, a password reset and two-step codes. State in LoginManager is cleared before every
 * test.
 */
package com.ralrevio.virtualkeypad

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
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
        // The pending authentication promises in the same object are cleared too.
        LoginManager.authPromise.clear()
    }

    private fun typeLogin(email: String, password: String): LoginActivity {
        // A new LoginActivity for each call. The log in row is found by its text and tapped.
        val login = Screens.start(LoginActivity::class.java)
        (login.findViewById<View>(R.id.email) as EditText).setText(email)
        (login.findViewById<View>(R.id.password) as EditText).setText(password)
        Screens.rowOf(login.window.decorView, login.getString(R.string.log_in)).performClick()
        return login
    }

    @Test
    fun startWithoutSavedLoginOpensLogin() {
        val app = Screens.app
        assertTrue(app is VirtualKeypadApplication)
        // The application object must have registered at least one notification channel.
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertTrue(channels.isNotEmpty())
        Screens.start(Splash::class.java)
        // With no saved login, the splash leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, Screens.settle()?.component?.className)
    }

    @Test
    fun seededUserLogsInAndTheSessionIsRestored() {
        typeLogin("demo@example.com", "demo1234")
        // The first dialog after Log in is accepted before any request is sent.
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        val next = Screens.settle(15)
        // Success leads back to Splash with LoginManager marked as logged in.
        assertTrue(LoginManager.loggedIn)
        assertEquals(Splash::class.java.name, next?.component?.className)

        // A new start reads the saved session and does not ask for a login again.
        LoginManager.loggedIn = false
        // Clearing the in-memory login makes restoreLogin read the saved session, which brings
        // back the seeded user's token.
        LoginManager.authToken = null
        assertTrue(LoginManager.restoreLogin())
        assertEquals("demo-token-1", LoginManager.authToken)
        Screens.start(Splash::class.java)
        val after = Screens.settle(15)
        // With the session restored, a new splash no longer goes to LoginActivity.
        assertFalse(LoginActivity::class.java.name == after?.component?.className)
    }

    @Test
    fun mobileCredentialsOnlyLoginOpensThem() {
        typeLogin("mobile@example.com", "mobile1234")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        // The first screen after login is opened, and the screen it leads to must be
        // MobileOnlyActivity.
        Screens.open(Screens.settle(15) ?: error("no start screen"))
        val next = Screens.settle(15)
        assertEquals(MobileOnlyActivity::class.java.name, next?.component?.className)
        // It lists the customer's one credential.
        val screen = Screens.open(next!!)
        // Counts the rows of the first shown list, or gives null while no list is shown.
        val count = { Screens.all(screen.window.decorView, android.widget.AbsListView::class.java).firstOrNull { it.isShown }?.adapter?.count }
        Screens.settle(10) { count() == 1 }
        assertEquals(1, count())
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        val login = typeLogin("demo@example.com", "wrong")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        // A refused password fills login_error with the app's invalid-credentials message, and the
        // user stays logged out.
        Screens.settle(until = { login.findViewById<TextView>(R.id.login_error).text.isNotEmpty() })
        assertEquals(login.getString(R.string.error_invalid_password_or_email),
            login.findViewById<TextView>(R.id.login_error).text.toString())
        assertFalse(LoginManager.loggedIn)
    }

    @Test
    fun emailIsCheckedBeforeAnyRequest() {
        val empty = typeLogin("", "demo1234")
        // An empty e-mail gets the must-be-present error; a value with nothing after the @ gets
        // the invalid-email error.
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
        // The positive button of the reset dialog sends the request. The settle then runs its full
        // bound, and the cloud's reset record must name the e-mail.
        Screens.dialog()!!.findViewById<android.view.View>(android.R.id.button1).performClick()
        Screens.settle(until = { false })
        assertTrue(Screens.cloud("https://api.keypad-cloud.example/v2/users/reset_access").contains("demo@example.com"))
    }

    @Test
    fun twoStepLoginAsksForTheCodeItsEmailGave() {
        typeLogin("twostep@example.com", "twostep1234")
        Screens.settle(until = { Screens.dialog() != null })
        Screens.accept(Screens.dialog()!!)
        // The two-step form: its instruction and a field that takes the code.
        val codeHint = Screens.app.getString(R.string.verification_code)
        // Finds the code field in the open dialog by its hint, or null while it is not there.
        fun code() = Screens.dialog()?.window?.decorView?.let { root -> Screens.all(root, TextView::class.java).firstOrNull { it.hint?.toString() == codeHint } }
        Screens.settle(10) { code() != null }
        val form = Screens.dialog()!!.window!!.decorView
        assertTrue(Screens.texts(form).contains(Screens.app.getString(R.string.enter_tfa_code_email)))
        assertTrue(code() is EditText)
        // A wrong code is refused and the form stays for another.
        code()!!.text = "000000"
        Screens.rowOf(form, Screens.app.getString(R.string.label_submit)).performClick()
        val error = form.findViewById<TextView>(R.id.error_view)
        // A wrong code leaves the form open, shows the invalid-or-expired message and keeps the
        // user logged out.
        Screens.settle { error.text.isNotEmpty() }
        assertEquals(Screens.app.getString(R.string.invalid_expired_code), error.text.toString())
        assertFalse(LoginManager.loggedIn)
        // The code that the e-mail gave signs in.
        code()!!.text = "482913"
        Screens.rowOf(form, Screens.app.getString(R.string.label_submit)).performClick()
        val next = Screens.settle(15)
        assertEquals(Splash::class.java.name, next?.component?.className)
        assertTrue(LoginManager.loggedIn)
        assertEquals("twostep-token-4", LoginManager.authToken)
    }
}
