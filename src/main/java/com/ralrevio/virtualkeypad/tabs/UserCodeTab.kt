/*
 * Shows the user-code entry screen for the current control system and runs the connect-and-login
 * flow. Typing updates `usercode` and shows the ready view for codes of 2 to 10 characters. The
 * Send action or a tap on that view opens the tutorial or calls `connect()`. Each resume runs
 * `readyForm()`, which either loads a saved code or connects straight away. `connect()` fetches
 * armed status and authorities, then `confirmLogin()` sends the user to the false-alarm screen or
 * `launchActivity()`. The shared `inputDisabled` flag blocks re-entry until `tryAgain()` or
 * `confirmLogin()` clears it.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.ralrevio.virtualkeypad.DIYSetup
import com.ralrevio.virtualkeypad.DealerInfoActivity
import com.ralrevio.virtualkeypad.FalseAlarmActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.Splash
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.WidgetSettingsActivity
import com.ralrevio.virtualkeypad.api.PanelConnectError
import com.ralrevio.virtualkeypad.api.UserCodeError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OnDemandManager
import com.ralrevio.virtualkeypad.managers.PanelManager
import com.ralrevio.virtualkeypad.managers.UserAuthorityManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.loopj.android.image.SmartImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.internals.AnkoInternals

class UserCodeTab : Tab() {
    /**
     * Set by `connect()` and cleared by `tryAgain()` and `confirmLogin()`. While it is true, text
     * changes leave `usercode` alone and Send or tap actions do nothing.
     */
    private var inputDisabled = false
    private lateinit var vibe: Vibrator
    private lateinit var rootView: View
    private lateinit var usercodeView: TextView
    private lateinit var rememberSwitch: SwitchCompat
    /**
     * Holds the code that `connect()` sends: the last typed text, or the saved code set by
     * `loadUsercode()`.
     */
    private var usercode = ""
    /**
     * Gates `saveUsercode()` when the remember switch is on.
     */
    private var allowRemember = true

    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_fav_lock)

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.connect)

    /**
     * Elvis binds tighter than `||`, so each `contains` result defaults to false on its own. A
     * null set gives false.
     */
    override fun inheritsExtras(keys: Set<String>?): Boolean {
        return keys?.contains("burgAccount") ?: false || keys?.contains("burgMessage") ?: false || keys?.contains("receivedAlarmWhileRunning") ?: false
    }

    /**
     * With no current system, panel or hardware family, the elvis yields false, so the tab is
     * unavailable.
     */
    override fun available() = !ControlSystemsManager.connected && ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsAuthentication ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tab_user_code, container, false)
        activity.menu.visibility = View.INVISIBLE
        //Dealer Image
        val dealerImage = rootView.findViewById<SmartImageView>(R.id.dealer_image)
        dealerImage.setImageUrl(if (ViewHelper.usingDarkMode()) DealerInfoManager.getInfo().logo else DealerInfoManager.getInfo().darkLogo)
        dealerImage.setOnClickListener {
            AnkoInternals.internalStartActivity(getActivity()!!, DealerInfoActivity::class.java, arrayOf())
        }
        usercodeView = rootView.findViewById(R.id.usercode)
        rememberSwitch = rootView.findViewById(R.id.rememberCode)
        usercodeView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
            // Example: "1234" (length 4) shows the ready view, while "1" or an 11-character code
            // hides it. Bounds 2 and 10 are inclusive.
            override fun afterTextChanged(s: Editable) {
                if (!inputDisabled)
                    usercode = s.toString()

                val codeLen = usercode.length
                if (2 > codeLen || 10 < codeLen)
                {
                    rootView.findViewById<View>(R.id.ready_view).visibility = View.GONE
                }
                else
                {
                    rootView.findViewById<View>(R.id.ready_view).visibility = View.VISIBLE
                }
            }
        })
        // Returning true consumes the Send action; any other action returns false so it passes on.
        usercodeView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND && !inputDisabled) {
                // When the tutorial applies, it takes priority and no connection is attempted.
                if (ControlSystemsManager.showTutorial())
                    activity.switchTo(DIYSetup::class.java)
                else {
                    connect()
                }
                true
            } else false
        }
        rootView.findViewById<View>(R.id.ready_view).setOnClickListener { 
            if (!inputDisabled) {
                if (ControlSystemsManager.showTutorial())
                    activity.switchTo(DIYSetup::class.java)
                else {
                    connect()
                }
            }
        }
        // Paired with the removal in `onDestroy()`.
        activity.addDrawerListener(dListener)
        // The handler returns true at once, while the dialog runs later in `localScope`. If
        // `localScope` is null, no dialog is shown.
        handle(PanelConnectError::class.java) { _ ->
            localScope?.launch(Dispatchers.Main) {
                // With video enabled, the first choice opens the cameras tab instead of logging
                // out.
                val doMessage = ControlSystemsManager.currentSystem?.servicesManager?.videoEnabled ?: false
                if (doMessage) {
                    val yes = DialogHelper.confirm(activity, R.string.unable_to_connect_message, R.string.attention, R.string.view_video, R.string.try_again)
                    if (yes)
                        activity.setFragment(CamerasTab::class.java)
                    else
                        tryAgain()
                } else {
                    val yes = DialogHelper.confirm(activity, R.string.unable_to_connect_message, R.string.attention, R.string.log_out, R.string.try_again)
                    if (yes)
                        logOut()
                    else
                        tryAgain()
                }
            }
            true
        }
        handle(UserCodeError::class.java) { _ ->
            localScope?.launch(Dispatchers.Main) {
                val yes = DialogHelper.confirm(activity, R.string.invalid_usercode, positive = R.string.log_out, negative = R.string.try_again)
                if (yes)
                    logOut()
                else
                    tryAgain()
            }
            true
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        vibe = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
    }

    override fun onResume() {
        super.onResume()
        // Every resume clears the form and may start a connection.
        readyForm()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity.removeDrawerListener(dListener)
        hideKeyboard()
    }

    /**
     * Hides the keyboard while the drawer is open and shows it again when the drawer closes.
     */
    private val dListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(drawerView: View) {
            showKeyboard()
        }

        override fun onDrawerOpened(drawerView: View) {
            hideKeyboard()
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        override fun onDrawerStateChanged(newState: Int) {}
    }

    /**
     * Only switching off does anything. Declining the dialog turns the switch back on, which
     * re-enters this listener with `isChecked` true and returns early. Accepting forgets the code
     * and removes the widget options for the current system.
     */
    private fun setRememberListener() {
        rememberSwitch.setOnCheckedChangeListener { _, isChecked ->
            localScope?.launch(Dispatchers.Main) {
                if (isChecked) return@launch
                val yes = DialogHelper.confirm(activity, R.string.user_code_required_message)
                if (!yes) {
                    rememberSwitch.isChecked = true
                    return@launch
                }
                ControlSystemsManager.forgetUsercode()
                WidgetManager.removeOptionsWidgetOptions(ControlSystemsManager.currentSystem!!.id)
            }
        }
    }

    private fun connect() {
        // Guards against a second connect while one is in progress. The flag is set before any
        // work starts.
        if (inputDisabled) return
        hideKeyboard()
        inputDisabled = true
        // Stores the code on `ControlSystemsManager` before the panel calls that follow.
        ControlSystemsManager.currentUsercode = usercode
        uiTryTo {
            val icon = rootView.findViewById<View>(R.id.icon)
            val statusBar = rootView.findViewById<View>(R.id.status_bar)
            val sliderBackground = rootView.findViewById<View>(R.id.slider_background)
            ViewHelper.slideOn(icon, sliderBackground, statusBar)
            // On failure the status slider is retracted and the form reset, then the exception is
            // rethrown to `uiTryTo`.
            val armedStatus = try {
                ArmedStatusManager.getArmedStatus(ControlSystemsManager.currentSystem!!.panel.legacyId, ControlSystemsManager.currentSystem!!.id)
            } catch (e: Exception) {
                ViewHelper.slideOff(icon, sliderBackground, statusBar)
                tryAgain()
                throw e
            }
            // A failed authority lookup is ignored and login continues.
            try { UserAuthorityManager.getAuthorities(ControlSystemsManager.currentSystem) } catch (e: Exception) { }
            // Reset or save usercode
            if (rememberSwitch.isChecked) {
                if (allowRemember)
                    ControlSystemsManager.saveUsercode()
            }
            else
                ControlSystemsManager.forgetUsercode()

            // `toUpperCase()` makes the match case-insensitive. Example: armingSystem "area" with
            // a null armedMode skips the dialog. A null armingSystem with a null armedMode shows
            // it, because `null != "AREA"` holds.
            if (armedStatus.armingSystem?.toUpperCase() != "AREA" && armedStatus.armedMode == null) {
                val reload = DialogHelper.confirm(activity, R.string.error_no_armed_status, R.string.attention, R.string.reload, R.string.try_again)

                // Declining resets the form and returns without calling `confirmLogin()`.
                if (!reload) {
                    ViewHelper.slideOff(icon, sliderBackground, statusBar)
                    tryAgain()
                    return@uiTryTo
                }
                // Reload shows a progress dialog and refreshes the panel, then the system. The
                // second block dismisses the dialog and resets the form.
                val progress = ProgressDialog(activity)
                progress.setTitle(R.string.loading)
                progress.show()
                uiTryTo({
                    PanelManager.refresh()
                    ControlSystemsManager.refresh()
                }, {
                    progress.dismiss()
                    tryAgain()
                })
            }

            confirmLogin()
        }
    }

    /**
     * Clears the login, then returns to the splash screen.
     */
    fun logOut() {
        LoginManager.logout()
        activity.switchTo(Splash::class.java)
    }

    /**
     * `inputDisabled` is cleared first so that clearing the text fires the watcher and sets
     * `usercode` to "". `displayCode()` then writes that empty code back.
     */
    fun tryAgain() {
        inputDisabled = false
        usercodeView.isEnabled = true
        usercodeView.text = null
        showKeyboard()
        displayCode()
    }

    /**
     * Input is re-enabled before the panel info request. If `arguments` is null, `getInt` yields
     * null and the account match fails, so `launchActivity()` runs.
     */
    suspend fun confirmLogin() {
        uiTryTo {
            inputDisabled = false
            usercodeView.isEnabled = true
            OnDemandManager.getPanelInfo(ControlSystemsManager.currentSystem!!.id)

            if ((ControlSystemsManager.currentSystem!!.panel.accountNumber == arguments?.getInt("burgAccount") &&
                            (UserAuthorityManager.cancelVerify ?: false || arguments?.getBoolean("receivedAlarmWhileRunning") == true))) {
                // There is an alarm condition at the time of login
                activity.switchTo(FalseAlarmActivity::class.java, true)
            } else {
                launchActivity()
            }
        }
    }

    /**
     * Where `launchActivity()` goes after login. It is kept in the companion object so it is
     * shared by all instances.
     */
    enum class ActivityOption {
        UNSET,
        WIDGET_SETTINGS,
        MAIN_ACTIVITY
    }

    private fun launchActivity() {
        // Setting connected makes `available()` false for this tab before navigation.
        ControlSystemsManager.connected = true
        if (presetActivity == ActivityOption.WIDGET_SETTINGS) {
            // Opens widget settings with the current system and `doBio` false. The host activity
            // is finished only if this tab is visible.
            AnkoInternals.internalStartActivity(getActivity()!!, WidgetSettingsActivity::class.java, arrayOf("system" to ControlSystemsManager.currentSystem!!, "doBio" to false))
            if (isVisible) {
                activity.finish()
            }
        } else {
            // Otherwise stays in the host activity, rebuilds the tabs and shows the default tab.
            activity.intent.putExtra(MenuActivity.CLOSE_DRAWER_KEY, false)
            activity.refreshTabs()
            activity.setFragment(activity.getDefaultTab())
        }
        // Reset after every launch, so a preset applies to one login only.
        presetActivity = ActivityOption.UNSET
    }

    suspend fun loadUsercode() {
        val usercode = ControlSystemsManager.usercode
        // The listener is detached so that setting the switch here does not start the forget
        // dialog. It is reattached right after.
        rememberSwitch.setOnCheckedChangeListener(null)
        rememberSwitch.isChecked = usercode != null
        setRememberListener()
        if (usercode != null) {
            Logger.log(Logger.Level.ANALYTICS, "Misc", "Saved User Code", null, true)
            this.usercode = usercode
            displayCode()
            // A saved code connects with no user input.
            connect()
        } else {
            usercodeView.requestFocus()
            // The keyboard is shown 100 ms after focus is requested.
            rootView.postDelayed({ showKeyboard() }, 100)
        }
    }

    private fun showKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(usercodeView, 0)
    }

    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the content view's first child. If that child is missing, the
        // token is null.
        imm.hideSoftInputFromWindow(((activity as Activity).findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.windowToken, 0)
    }

    private fun displayCode() {
        usercodeView.requestFocus()
        usercodeView.setHint(R.string.enter_code)
        usercodeView.text = usercode
    }

    /**
     * When input is not disabled, clearing the text resets `usercode` to "" through the watcher.
     * If the system does not require a code, `connect()` then runs with that empty code.
     */
    private fun readyForm() {
        uiTryTo {
            usercodeView.text = null
            usercodeView.isEnabled = true
            displayCode()

            // Ask for a code only when the system requires one
            if (ControlSystemsManager.currentSystem?.capabilities?.userCodeRequired == true) {
                loadUsercode()
            }
            else {
                connect()
            }
        }
    }

    companion object {
        fun key(): String = "Connect"
        /**
         * Set by other code before this tab connects; `launchActivity()` reads it and resets it.
         */
        var presetActivity: ActivityOption = ActivityOption.UNSET
    }
}
