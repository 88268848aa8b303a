/*
 * An activity that shows a doorbell camera's live stream through the EZ player, with hang-up,
 * mute, talk and periodic snapshot capture. init reads the intent extras, binds the views and
 * wires the buttons, then hands off to initSetup. play looks up the device's camera, then on the
 * main thread sizes the button margins and creates a player bound to the surface and to
 * videoHandler. videoHandler reacts to player messages: it hides the spinner, toggles the sound UI
 * and, on a stream ratio message, resizes the frame and restarts captureTimer. captureTimer saves
 * a snapshot to captureFile every five seconds and, in capture-and-exit mode, finishes with
 * RESULT_OK after the first one.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.controllers.FloatingMenuOptionButtonController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.views.FloatingActionMenu
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.videogo.errorlayer.ErrorInfo
import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.bean.EZCameraInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.startActivity
import java.io.File

class HikDoorbellViewActivity : ExtendedActivity() {
    override var contentViewId = R.layout.hik_doorbell_view_layout
    lateinit var surfaceView: SurfaceView
    lateinit var hangupButton: View
    lateinit var voiceButton: TextView
    lateinit var muteButton: TextView
    lateinit var menuView: FloatingActionMenu
    lateinit var armingMenu: FloatingMenuOptionButtonController
    lateinit var controlsButton: View
    lateinit var controlsLayout: View
    lateinit var favoritesButton: View
    lateinit var favoritesBar: ViewGroup
    lateinit var accessButton: View
    var vibe: Vibrator? = null
    var player: EZPlayer? = null
    var isTalking = false
    /**
     * Starts true so that the first play-success message, which clicks the mute button, flips it
     * to false and opens sound.
     */
    var isMuted = true
    var serialNumber: String? = ""
    var verificationCode: String? = ""
    var accessNumber = 0
    var systemId = 0
    /**
     * Set when launched from a push notification; back then goes to Splash instead of just
     * finishing.
     */
    var fromPush = false
    var captureAndExit = false
    /**
     * Stays null when getFilePath gives null or an empty path, and then timer ticks capture
     * nothing.
     */
    var captureFile: File? = null
    var doorbell: HikDoorbell? = null
    override var lockScreen = false

    override fun init() {
        // Save intent args
        serialNumber = intent?.extras?.get("serial_number")?.toString() ?: return
        // With no SYSTEM_ID extra, this falls back to the current system's id, or 0 when there is
        // none.
        systemId = intent?.extras?.getInt("SYSTEM_ID", ControlSystemsManager.currentSystem?.id ?: 0) ?: return
        fromPush = intent?.extras?.getBoolean("from_push") ?: false
        captureAndExit = intent?.extras?.getBoolean("capture_and_exit") ?: false
        vibe = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        surfaceView = findViewById(R.id.video_surface)
        hangupButton = findViewById(R.id.hang_up_button)
        muteButton = findViewById(R.id.mute_button)
        voiceButton = findViewById(R.id.voice_button)
        menuView = findViewById(R.id.menu_button)
        armingMenu = FloatingMenuOptionButtonController(menuView)
        controlsButton = findViewById(R.id.controls_button)
        controlsLayout = findViewById(R.id.controls_layout)
        favoritesButton = findViewById(R.id.favorites_button)
        favoritesBar = findViewById(R.id.favorites_bar)
        accessButton = findViewById(R.id.access_button)

        hangupButton.setOnClickListener {
            vibrate()
            // As task root there is nothing beneath to return to, so Splash is launched with the
            // system id and doorbell tab preset; otherwise finishing returns to the caller.
            if (isTaskRoot)
                startActivity<Splash>(
                    "SYSTEM_ID" to systemId,
                    MenuActivity.PRESET_TAB_KEY to HikvisionDoorbellTab.key(),
                    "do_bequeath" to true
                )
            else
                finish()
        }

        muteButton.setOnClickListener {
            vibrate()
            // Flip first, then apply, so the icon and sound always match isMuted.
            isMuted = !isMuted
            mute(isMuted)
        }

        voiceButton.setOnClickListener(VoiceButtonClickListener(this))

        // Capture-and-exit mode shows only the video, with no controls.
        if (captureAndExit)
            findViewById<View>(R.id.controls_layout).visibility = View.GONE
        HikvisionDoorbellTab.getFilePath(this, serialNumber ?: "")?.let {
            if (it.isNotEmpty())
                captureFile = File(it)
        }
        armingMenu.hide()
        controlsButton.visibility = View.GONE
        uiTryTo {
            initSetup()
        }
    }

    /**
     * Ignores the requested flag and always passes false to the base class.
     */
    override fun setFullScreen(immersive: Boolean) {
        super.setFullScreen(false)
    }

    override fun onBackPressed() {
        // Back unwinds one layer at a time: the favorites bar (restoring the controls), then the
        // arming menu, then leaving.
        if (favoritesBar.visibility == View.VISIBLE) {
            favoritesBar.visibility = View.GONE
            findViewById<View>(R.id.controls_layout).visibility = View.VISIBLE
        }
        else if (armingMenu.isActive())
            armingMenu.close()
        else if (fromPush)
            switchTo(Splash::class.java, true)
        else
            finish()
    }

    fun vibrate() {
        // API 26 and above take a VibrationEffect; older versions use the millisecond overload.
        // Both give a 25 ms pulse.
        if (Build.VERSION.SDK_INT >= 26)
            vibe?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibe?.vibrate(25)
    }

    fun readyMenu() {
        //Load unique arming options in background
        localScope?.launch(Dispatchers.Main) {
            buildReadyMenu(this@HikDoorbellViewActivity)
        }
    }

    /**
     * Only updates the icon and the player's sound; callers keep isMuted themselves.
     */
    fun mute(doMute: Boolean) {
        if (doMute) {
            muteButton.setText(R.string.dmpicon_speaker_mute)
            player?.closeSound()
        }
        else {
            muteButton.setText(R.string.dmpicon_speaker_full)
            player?.openSound()
        }
    }

    suspend fun setButtonMargins() {
        doorbell?.let { unit ->
            if (!unit.isPortrait()) return
            val screenSize = ViewHelper.getAppUsableScreenSize(this)
            // When the HD setting cannot be read, the non-HD dimensions are used.
            val isHD = HikvisionDoorbellManager.isVideoSettingHDSuspended(unit, localScope) ?: false
            val dimensions = doorbell?.getDimensions(isHD) ?: Point(0, 0)

            // Scale the video to fit whichever screen side it fills first
            val scale = when {
                // Example: screen 1080x2000, video 720x1280: 360*(1280/720)=640 < |2000-1280|=720,
                // so scale = 1080/720 = 1.5 and scaledHeight = 1920.
                Math.abs(screenSize.x - dimensions.x) * (dimensions.y.toFloat() / dimensions.x) < Math.abs(screenSize.y - dimensions.y) -> screenSize.x.toFloat() / dimensions.x
                else -> screenSize.y.toFloat() / dimensions.y

            }

            val scaledHeight = (dimensions.y.toFloat() * scale).toInt()

            // Half the unused vertical space; continuing the example with heightPixels 2000,
            // margin = (2000-1920)/2 = 40.
            val margin = (resources.displayMetrics.heightPixels - scaledHeight) / 2

            ViewHelper.setTopMargin(this, favoritesButton, 15 + margin)
            // With margin 40: 55 for the buttons and controls, (55/2.2).toInt() = 25 for the menu,
            // 55/3 = 18 for the favorites padding.
            ViewHelper.setTopMargin(this, menuView, ((15 + margin) / 2.2).toInt())
            ViewHelper.setTopMargin(this, accessButton, 15 + margin)
            ViewHelper.setBottomMargin(this, controlsLayout, 15 + margin)
            ViewHelper.setBottomPadding(this, favoritesBar, (15 + margin) / 3)
        }
    }

    suspend fun play() {
        //device info for # of cams
        var deviceInfo = EZCameraInfo()
        try {
            // A failed lookup is logged and reported, but play still goes on with a default
            // EZCameraInfo and its camera number.
            deviceInfo = EZGlobalSDK.getInstance().getDeviceInfo(serialNumber)?.cameraInfoList?.first() ?: EZCameraInfo()
        }
        catch (t: Exception) {
            Logger.log(Logger.Level.ERROR, "HikvisionDebug", t.message, t)
            localScope?.launch(Dispatchers.Main) {
                DialogHelper.alert(this@HikDoorbellViewActivity, R.string.an_error_occurred)
            }
        }
        localScope?.launch(Dispatchers.Main) {
            try {
                // Margins are set before the player is created so the controls are placed before
                // the video shows.
                setButtonMargins()
                player = EZGlobalSDK.getInstance().createPlayer(serialNumber, deviceInfo.cameraNo)
                // Player events reach videoHandler, which drives the spinner, sound and aspect
                // ratio.
                player?.setHandler(videoHandler)
                player?.setSurfaceHold(surfaceView.holder)
                player?.setPlayVerifyCode(verificationCode)
                player?.startRealPlay()

            }
            catch (e: BaseException) {
                Logger.log(Logger.Level.ERROR, "HikvisionDebug", "${e.errorCode}: ${e.message}", e)
                val stringWithCode = getString(R.string.an_error_occurred_code)
                // Fills the ${error_code} placeholder in the localized message with the SDK error
                // code.
                DialogHelper.alert(this@HikDoorbellViewActivity, StrSubstitutor(mapOf("error_code" to e.errorCode.toString())).replace(stringWithCode))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // player is null until play has created it, so pausing before that does nothing.
        player?.stopRealPlay()
    }

    override fun onResume() {
        super.onResume()
        player?.startRealPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before the player is released, so no later tick captures from a
        // released player.
        captureTimer.cancel()
        player?.let {
            it.release()
        }
    }

    /**
     * Runs for 10,000,000 ms with a tick every 5000 ms, and the first tick comes right after
     * start; onFinish does nothing.
     */
    var captureTimer = object : CountDownTimer(10000000, 5000) {
        override fun onFinish() {
        }

        override fun onTick(millisUntilFinished: Long) {
            try {
                captureFile?.let {
                    player?.capturePicture(it.path)
                    if (captureAndExit) {
                        // In capture mode the activity ends after the first capture attempt,
                        // reporting success to its caller.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
            catch (t: Exception) {
                Logger.log(Logger.Level.ERROR, "HikvisionDebug", t.message, t)
                // Any capture error stops all further ticks.
                cancel()
            }
        }
    }


    // Player messages: 102 play success, 103 play failed, 113 / 115 sound state, 134 stream ratio
    var videoHandler = Handler { msg ->
        Logger.log(Logger.Level.DEBUG, "HikvisionDebug", "Message: $msg - ${msg?.obj?.toString()}")
        // Every branch falls through to false, so the message is not marked as handled.
        when (msg.what) {
            102 -> {
                findViewById<View>(R.id.spinner).visibility = View.GONE

                // callOnClick goes through the mute listener: it vibrates, flips isMuted from its
                // initial true to false and opens sound.
                if (!captureAndExit) muteButton.callOnClick()
            }
            103 -> {
                findViewById<View>(R.id.spinner).visibility = View.GONE
                val errorInfo = msg.obj as ErrorInfo?
                val error = errorInfo?.errorCode

                // 400901: device offline
                val solution = if (error != null && error == 400901)
                    getString(R.string.doorbell_offline)
                else
                    getString(R.string.doorbell_view_failed)

                DialogHelper.alert(this@HikDoorbellViewActivity, getString(R.string.doorbell_Live_view_failed), solution)
            }
            115 -> {
                // Reapplies the user's current mute choice when sound becomes available.
                mute(isMuted)
                muteButton.visibility = View.VISIBLE
            }
            113 -> {
                // Forces the sound off and hides the control while sound is unavailable.
                mute(true)
                muteButton.visibility = View.GONE
            }
            134 -> {
                val ratioParts: List<String>? = msg.obj?.toString()?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }
                // Example: "16:9" splits to [16, 9], giving 1.777…; a null obj leaves the frame
                // unchanged.
                val aspectRatio = if (ratioParts != null) (ratioParts[0].toInt().toFloat()) / ratioParts[1].toInt().toFloat() else return@Handler false
                findViewById<AspectRatioFrameLayout>(R.id.camera_frame).setAspectRatio(aspectRatio)
                // Restarting on every ratio message means captures begin only once the stream
                // reports its size.
                captureTimer.cancel()
                captureTimer.start()
            }

        }
        false
    }
}
