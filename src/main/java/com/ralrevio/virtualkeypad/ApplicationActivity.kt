/*
 * Base activity that every screen extends: it wraps each screen's layout in a shared root that
 * adds a banner strip and a debug list of network requests, and it installs default error handlers
 * by exception type. It also gates the subclass's init behind a biometric screen, runs a
 * one-minute background session timeout, and brokers runtime permission requests. onCreate sets
 * the layout, registers handlers and the banner receiver, then calls init either directly or from
 * onActivityResult after biometrics succeed. The companion holds state shared by all instances:
 * the live activity list, published banners and the single timeout handler.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.api.NetworkError
import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.helpers.interfaces.PermissionRequirer
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.NetworkManager
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.videogo.exception.BaseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Subclasses supply contentViewId and init; onCreate is final, so per-screen setup belongs in
 * init, which may run later than onCreate when the biometric screen is shown first.
 */
abstract class ApplicationActivity : AppCompatActivity(), ErrorHandler, PermissionRequirer {

    companion object {


        val ESTABLISH_STREAM_EVENT = "Establish Stream Duration"
        val WATCH_STREAM_EVENT = "Watch Stream Duration"
        val FAIL_STREAM_EVENT = "Establish Stream Error"
        val SNAPSHOT_FAILURE = "Snapshot Error"

        /**
         * Broadcast whenever the banner map changes, so every live activity's receiver redraws its
         * banner strip.
         */
        const val BANNER_INTENT_ACTION = "com.ralrevio.virtualkeypad.Banner_INTENT_ACTION"

        val REQUEST_SELECT_SYSTEM = 0

        /**
         * Request codes for child activities; of these, this class itself checks only
         * REQUEST_BIOMETRIC, in onActivityResult.
         */
        val REQUEST_BLUETOOTH = 60410
        val REQUEST_CHANGE_PASSWORD = 60411
        val REQUEST_REORDER = 60412
        val REQUEST_TAKE_PICTURE = 60413
        val REQUEST_LOAD_PICTURE = 60414
        val REQUEST_VIEW_CLIP = 60415
        val REQUEST_CAMERA_EDIT = 60416
        val REQUEST_DOORBELL_PROGRAMMING = 60417
        val REQUEST_CROP_PICTURE = 60418
        val REQUEST_AUTH_THIRD_PARTY_VIDEO_SERVICE = 60418
        val REQUEST_USER_CODE_EDIT = 60419
        val REQUEST_ACTION_EDIT = 60420
        val REQUEST_VIEW_STREAM = 60421
        val REQUEST_SCHEDULE_MODEM = 60422
        val REQUEST_GROUPS_EDIT_DOORS = 60423
        val REQUEST_CONTACTS = 60424
        val REQUEST_GROUPS_EDIT_FLOORS = 60425
        val REQUEST_EMERGENCY_CONTACT_EDIT = 60426
        val REQUEST_BIOMETRIC = 60427
        val REQUEST_TWO_FACTOR_CONFIGURATION = 60428

        val PERMISSION_LOCATION_CHANGED = 412

        const val OUTAGE_BANNER_KEY = "com.ralrevio.virtualkeypad:OutageBanner"

        /**
         * Each instance adds itself in onCreate and removes itself in onDestroy; the session
         * timeout finishes every entry.
         */
        internal var activities = mutableListOf<AppCompatActivity>()

        const val DO_BEQUEATH = "do_bequeath"

        /**
         * Shared by all activities; publishing an existing key replaces its banner, and
         * mutableMapOf keeps insertion order, which sets the drawing order.
         */
        private val subscribedBanners = mutableMapOf<String, BannerSubscription>()

        /**
         * One handler for all activities, created lazily on the main looper, so one screen's pause
         * and another's resume post to and cancel the same queue.
         */
        private var timeoutHandler: Handler? = null

        fun publishBanner(key: String, bs: BannerSubscription) {
            subscribedBanners[key] = bs
            VirtualKeypadApplication.instance.sendBroadcast(Intent(BANNER_INTENT_ACTION))
        }

        /**
         * Broadcasts even when the key was absent, which just triggers a redraw.
         */
        fun removeBanner(key: String) {
            subscribedBanners.remove(key)
            VirtualKeypadApplication.instance.sendBroadcast(Intent(BANNER_INTENT_ACTION))
        }
    }

    abstract fun init()
    abstract var contentViewId: Int

    /**
     * Debug overlay container; stays null until setContentView runs.
     */
    protected var toastContainer: ViewGroup? = null
    /**
     * Kept so onStop can unlisten the exact lambda instance that onStart registered.
     */
    internal var networkListener: ((APIResponse) -> Unit)? = null
    var bannerLayout: ViewGroup? = null
    private var bannerReceiver: BroadcastReceiver? = null
    /**
     * When true, onPause skips the session timer; onResume resets it to false, so it must be set
     * again before each pause that should not start the timer.
     */
    var hosting = false
    override var errorLevel: ErrorLevel = ErrorLevel()
    override var localScope: CoroutineScope? = MainScope()
    /**
     * Read during onCreate; an override returning false leaves the orientation unlocked.
     */
    open var lockScreen: Boolean = true

    init {
        ControlSystemsManager.onChange { _, _ -> }
        uiTryTo { }
    }

    @CallSuper
    final override fun onCreate(savedInstanceState: Bundle?) {
        onCreate(savedInstanceState, lockScreen)
    }

    /**
     * If contentViewId is zero or negative, no layout is set, and bannerLayout and toastContainer
     * stay null unless the subclass calls setContentView itself.
     */
    private fun onCreate(savedInstanceState: Bundle?, lockScreen: Boolean = true) {
        super.onCreate(savedInstanceState)
        if (contentViewId > 0) {
            setContentView(contentViewId)
        }

        // setContentView has already drawn banners once; this receiver only handles later changes,
        // and it is registered below.
        bannerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                this@ApplicationActivity.displayBanners()
            }
        }

        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Create: ${this.javaClass.simpleName}")

        /*
         * Set up basic error handlers
         */
        handle(AuthenticationError::class.java) {
            // An authentication failure logs out and opens LoginActivity in a fresh task, clearing
            // the back stack, with the not_logged_in alert.
            it.logError()
            LoginManager.logout()
            this.switchAndAlert(LoginActivity::class.java, R.string.not_logged_in,
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            true
        }
        handle(NetworkError::class.java) {
            it.logError()
            DialogHelper.alert(this, R.string.error_no_connection)
            true
        }
        handle(APIError::class.java) {
            it.logError()
            DialogHelper.alert(this, it.message)
            true
        }
        // Fills a ${error_code} placeholder in the string resource; for example errorCode 5 yields
        // that text with "5" in place. It only logs and shows no dialog.
        handle(BaseException::class.java) {
            val errorMessage = getString(R.string.an_error_occurred_code)
            val errorValues = mapOf(Pair("error_code", it.errorCode.toString()))
            val formattedMessage = StrSubstitutor(errorValues).replace(errorMessage)
            Logger.log(Logger.Level.ERROR, "HikDoorbell", formattedMessage)
            true
        }
        // Catch-all for any other Throwable; it only logs, tagged with the activity's name.
        handle(Throwable::class.java) {
            Logger.log(Logger.Level.ERROR, "CaughtException", "$localClassName: ${it.message}", it)
            true
        }

        if(lockScreen) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        activities.add(this)
        val filter = IntentFilter(BANNER_INTENT_ACTION)
        registerReceiver(bannerReceiver, filter)
        // Biometrics run only for the task's root activity, when enabled, and unless the intent
        // carries doBio=false, as switchTo sets; the extra defaults to true.
        if (isTaskRoot && BiometricHelper.useBiometric && intent.getBooleanExtra("doBio", true)) {
            AnkoInternals.internalStartActivityForResult(this, BiometricActivity::class.java, REQUEST_BIOMETRIC, emptyArray())
        } else {
            init()
        }
    }

    /**
     * Both overloads place the screen inside activity_root's root group and then inflate the
     * overlay after it, so as a later child it draws above the content; banners are drawn at once.
     */
    override fun setContentView(view: View) {
        super.setContentView(R.layout.activity_root)
        val root = ViewHelper.find<ViewGroup>(this, R.id.root)
        val inflater = LayoutInflater.from(this)
        root.addView(view)
        inflater.inflate(R.layout.overlay, root, true)
        bannerLayout = findViewById(R.id.banner_layout)
        displayBanners()
        toastContainer = ViewHelper.find(this, R.id.toast_container) as ViewGroup
    }

    override fun setContentView(id: Int) {
        super.setContentView(R.layout.activity_root)
        val root = ViewHelper.find<ViewGroup>(this, R.id.root)
        val inflater = LayoutInflater.from(this)
        inflater.inflate(id, root, true)
        inflater.inflate(R.layout.overlay, root, true)
        bannerLayout = findViewById(R.id.banner_layout)
        displayBanners()
        toastContainer = ViewHelper.find(this, R.id.toast_container) as ViewGroup
    }

    @CallSuper
    override fun onStart() {
        super.onStart()

        // Keeps the soft keyboard hidden whenever the screen starts.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Start: ${this.javaClass.simpleName}")

        // The alert extra holds a string resource id; it stays on the intent, so the dialog
        // reappears on every onStart, including returns from the background.
        val extras = intent.extras
        if (extras != null && extras.containsKey("alert")) {
            DialogHelper.alert(this, extras.getInt("alert"))
        }

        networkListener = { updateNetwork() }
        NetworkManager.listen(networkListener)
        setDebug(SettingsManager.debug)
        // Keyed by class name; onStop removes the listener by that same key.
        SettingsManager.onDebugChanged(javaClass.name) {setDebug(it)}
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Stop: ${this.javaClass.simpleName}")
        NetworkManager.unlisten(networkListener)
        SettingsManager.removeListener(javaClass.name)
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
        // Cancel first so a repeated pause restarts the countdown at a full 60 seconds.
        cancelTimer()
        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Pause: ${this.javaClass.simpleName}")
        if (!hosting) {
            startTimer()
        }
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Resume: ${this.javaClass.simpleName}")
        setFullScreen(SettingsManager.immersive)
        // Cancels any pending timeout, including one posted by another activity's pause, because
        // the handler is shared.
        cancelTimer()
        hosting = false
    }

    @CallSuper
    override fun onDestroy() {
        Logger.log(Logger.Level.INFO, "Lifecycle", "Activity Destroy: ${this.javaClass.simpleName}")
        super.onDestroy()
        clear()
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(bannerReceiver)
        activities.remove(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result leaves init uncalled here.
        if (requestCode == REQUEST_BIOMETRIC && resultCode == Activity.RESULT_OK) {
            init()
        }
    }

    protected fun cancelTimer() {
        // A null token removes every callback and message on the shared handler, so all pending
        // timeouts go.
        timeoutHandler?.removeCallbacksAndMessages(null)
    }

    protected fun startTimer() {
        timeoutHandler = timeoutHandler ?: Handler(Looper.getMainLooper())
        // Session timeout once the app has stayed in the background for a minute
        timeoutHandler?.postDelayed({
            // On expiry every tracked activity finishes, then LoginActivity starts from the
            // application context, which needs FLAG_ACTIVITY_NEW_TASK, with the session_expired
            // alert.
            activities.forEach { it.finish() }
            val app = VirtualKeypadApplication.instance
            app.startActivity(Intent(app, LoginActivity::class.java)
                .putExtra("alert", R.string.session_expired)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            VirtualKeypadApplication.isLoggedOut = true
        }, 60000)
    }

    /**
     * Rebuilds the strip from scratch, asking each subscription for a view in map order; with no
     * bannerLayout nothing is drawn.
     */
    private fun displayBanners() {
        bannerLayout?.removeAllViews()
        subscribedBanners.values.forEach { s -> bannerLayout?.addView(s.drawBanner(bannerLayout!!, this)) }
    }

    /**
     * Sets or clears the three immersive flags together while keeping the other visibility bits:
     * immersiveFlags.inv() masks out only those three. The window's FLAG_FULLSCREEN follows the
     * same switch.
     */
    protected open fun setFullScreen(immersive: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }

        val decorView = window.decorView
        // Hide or show the system bars
        val uiOptions = decorView.systemUiVisibility
        val immersiveFlags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        val newUiOptions = if (immersive) {
            uiOptions or immersiveFlags
        } else {
            uiOptions and immersiveFlags.inv()
        }
        decorView.systemUiVisibility = newUiOptions
        val attributes = window.attributes
        if (immersive) {
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        }
        window.attributes = attributes
    }

    /**
     * The target gets doBio=false so it skips the biometric gate; inheritBundle copies this
     * intent's extras, or an empty bundle when there are none. The current activity finishes
     * before the new one starts.
     */
    open fun switchTo(activity: Class<out Activity>, inheritBundle: Boolean = false) {
        val intent = Intent(this, activity)
        if (inheritBundle) {
            val extras = this.getIntent()?.extras ?: Bundle()
            intent.putExtras(extras)
        }
        intent.putExtra("doBio", false)

        finish()
        startActivity(intent)
    }

    /**
     * The alert id is shown by the target's onStart; setFlags replaces all of the intent's flags
     * instead of adding to them.
     */
    protected fun switchAndAlert(activity: Class<out Activity>, alert: Int, flags: Int? = null) {
        val i = Intent(this, activity)
        i.putExtra("alert", alert)
        if (flags != null) {
            i.setFlags(flags)
        }
        startActivity(i)
        finish()
    }

    protected fun updateNetwork() {
        // Runs on the main dispatcher because the task edits views; with a null localScope nothing
        // runs.
        localScope?.launch(Dispatchers.Main) {
            updateNetworkTask(this@ApplicationActivity)
        }
    }

    /**
     * Lists the tracked requests in the debug overlay, one line each; does nothing while it is hidden.
     */
    private fun updateNetworkTask(activity: ApplicationActivity) {
        val container = activity.toastContainer ?: return
        if (container.visibility != View.VISIBLE) return
        container.removeAllViews()
        NetworkManager.connections.forEach {
            // Each row reads method, URL and status code, such as "GET /status 200", or "..." in
            // place of the code while endTime is null.
            container.addView(TextView(activity).apply { text = "${it.method} ${it.url} ${if (it.endTime == null) "..." else it.statusCode}" })
        }
    }

    /**
     * Hiding also clears the rows; the following updateNetwork then returns early because the
     * container is not visible.
     */
    fun setDebug(isDebug: Boolean) {
        if (isDebug) {
            toastContainer?.visibility = View.VISIBLE
        } else {
            toastContainer?.visibility = View.GONE
            toastContainer?.removeAllViews()
        }
        updateNetwork()
    }

    /**
     * drawBanner is called once per activity on every redraw and should return a new view each
     * time, since a View can only be added to one parent.
     */
    interface BannerSubscription {
        fun drawBanner(parent: ViewGroup?, activity: ApplicationActivity): View
    }

    /**
     * Maps a generated request code to its grant and deny callbacks until the result arrives.
     */
    private val permissionRequests = mutableMapOf<Int, Pair<() -> Unit, () -> Unit>>()


    /**
     * The entry is removed before its callback runs; an unknown code is ignored, and empty
     * grantResults count as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionRequests.remove(requestCode)?.apply {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                first()
            } else {
                second()
            }
        }
    }

    /**
     * Each rationale callback whose permission the system says needs a rationale is awaited in
     * turn; its Boolean result is not used, and the request then goes ahead regardless.
     */
    override suspend fun require(
        preemptMap: Map<String, suspend () -> Boolean>,
        permissions: Array<String>,
        block: () -> Unit
    ) {
        val ungrantedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // When everything is already granted, block runs at once without any rationale.
        if (ungrantedPermissions.isEmpty()) return block()

        for (permission in preemptMap.keys) {
            if (shouldShowRequestPermissionRationale(permission)) {
                preemptMap[permission]?.invoke()
            }
        }
        return require(permissions, block)
    }

    /**
     * Denial is silent here, through an empty deny handler.
     */
    override fun require(permissions: Array<String>, block: () -> Unit) =
        require(permissions, block, {})

    override fun require(
        permissions: Array<String>,
        grantHandler: () -> Unit,
        denyHandler: () -> Unit
    ) {
        val ungrantedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // If the permission is granted, return successfully
        if (ungrantedPermissions.isEmpty()) {
            grantHandler()
            return
        }

        // Otherwise, request permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The new code is one above the highest pending code: with 1 and 2 pending it is 3,
            // and with none pending it is 1. Freed codes can be reused.
            val code = (permissionRequests.keys.maxOrNull() ?: 0) + 1
            permissionRequests[code] = Pair(grantHandler, denyHandler)
            requestPermissions(ungrantedPermissions.toTypedArray(), code)
        }
    }

}
