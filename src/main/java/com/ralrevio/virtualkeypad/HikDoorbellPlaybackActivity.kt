/*
 * Plays back one recorded doorbell clip with the Hikvision EZ SDK and lets the user pause, seek,
 * restart, share or save it. The doorbell and record come from the launching intent, and a
 * background task sets the access token before play() creates the player. Player events arrive on
 * videoHandler, which shows the controls, sizes the frame, starts the Scrubber and tears down at
 * the end of the clip. Scrubber moves the seek bar one step per second in step with playback.
 * Restarting and downloading both relaunch this activity with its own intent, and the "doRecord"
 * extra tells the next run to record the clip into the cache.
 */
package com.ralrevio.virtualkeypad

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.EZOpenSDKListener
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.bean.EZCameraInfo
import com.videogo.openapi.bean.EZDeviceRecordFile

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.find
import org.jetbrains.anko.textResource
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Seconds

class HikDoorbellPlaybackActivity : ExtendedActivity() {
    override var contentViewId: Int = R.layout.hik_doorbell_playback_layout
    override var lockScreen: Boolean = false

    /**
     * Stays null if the vibrator service lookup fails, so the safe-call vibrate in the play button
     * handler is then skipped.
     */
    var vibe: Vibrator? = null
    lateinit var playView: TextView
    lateinit var resetView: View
    lateinit var seekBar: SeekBar

    var isRecording = false
    var isPaused = false
    var showControls = false
    /**
     * Created only when the player reports it is ready, so the play and seek handlers may find it
     * null and skip it through safe calls.
     */
    var timer: Scrubber? = null

    var spinner: Dialog? = null
    lateinit var surfaceView: SurfaceView
    var player: EZPlayer? = null
    var doorbell: HikDoorbell? = null
    var record: EZDeviceRecordFile? = null
    lateinit var start: DateTime
    /**
     * Whole seconds from the record's start to its stop; it sets both the seek bar maximum and the
     * Scrubber duration.
     */
    var length: Seconds = Seconds.ZERO

    override fun init() {
        try {
            vibe = VirtualKeypadApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        } catch (e: Exception) { }

        surfaceView = findViewById(R.id.video_surface)
        surfaceView.setOnClickListener(View.OnClickListener {
            showControls = !showControls
            find<View>(R.id.controls_layout).visibility = if (showControls) View.VISIBLE else View.GONE
        })

        resetView = findViewById(R.id.restart_button)
        resetView.setOnClickListener { view ->
            startActivity(intent)
            finish()
        }
        playView = findViewById(R.id.play_button)
        playView.setOnClickListener { view ->
            vibe?.vibrate(25)
            // Pausing cancels the Scrubber before pausing the player, and resuming restarts them
            // in the reverse order, so the bar never moves while the video is stopped.
            if (!isPaused) {
                isPaused = true

                timer?.doCancel()
                player?.pausePlayback()
            } else {
                isPaused = false

                player?.resumePlayback()
                timer?.doStart()
            }

            playView.textResource = if (isPaused) R.string.ionicon_ios7_play else R.string.ionicon_ios7_pause
        }

        doorbell = intent?.extras?.getSerializable("doorbell") as HikDoorbell?
        if (doorbell != null && doorbell!!.isPortrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        record = intent?.extras?.getParcelable("record")
        if (doorbell == null || record == null) {
            finish()
            return
        }

        // Both ends are converted with the same zone, the doorbell's or else the device's, so the
        // seconds between them do not depend on the zone.
        start = DateTime(record!!.startTime).withZone(doorbell?.timeZone ?: DateTimeZone.getDefault())
        // For example, a record from 10:00:00 to 10:00:30 gives 30, so the bar runs from 0 to 30.
        length = Seconds.secondsBetween(start, DateTime(record!!.stopTime).withZone(doorbell?.timeZone ?: DateTimeZone.getDefault()))
        seekBar = find(R.id.seek_bar)
        seekBar.setMax(length.seconds)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                timer?.doCancel()
                player?.pausePlayback()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The target is the clip start plus the bar's seconds, so a progress of 12 seeks
                // to 10:00:12 in the example above.
                val playTo = start.plusSeconds(seekBar.progress)
                player?.seekPlayback(playTo.toCalendar(Locale.getDefault()))
            }
        })

        find<View>(R.id.download_button).setOnClickListener(View.OnClickListener {
            Logger.log(Logger.Level.ANALYTICS, "Doorbell_SecureCom", "Downloaded Clip")

            // This name must match the one built in the ready branch of videoHandler, because the
            // recording is written there and looked for here.
            val fileName = DateTime(record?.startTime?.timeInMillis).toString("M_d_yy, hh_mm a")
            val file = File(cacheDir, "$fileName.mp4")
            // A missing or empty file means no finished recording is cached, so the activity
            // relaunches with "doRecord" set and records during the next playback.
            if (file.exists() && file.length() > 0) {
                shareOrDownload(file)
            } else {
                intent.putExtra("doRecord", true)
                startActivity(intent)
                finish()
            }
        })

        // The token is set on the SDK before play() runs, because play() fetches device info and
        // creates the player with that SDK instance.
        bkgTryTo {
            val token = HikvisionDoorbellManager.getSubToken()
            EZGlobalSDK.getInstance().setAccessToken(token)
            play()
        }
    }

    override fun onPause() {
        super.onPause()
        player?.pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only if the user had not paused, so returning to the app keeps a paused clip
        // paused.
        if (!isPaused) player?.resumePlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe call: the end-of-clip branch may already have released the player and set it to
        // null.
        player?.release()
    }

    /**
     * Ticks once per second for the clip's length, and each tick moves the seek bar forward one
     * second.
     */
    inner class Scrubber(duration: Long) : CountDownTimer(duration, 1000) {
        /**
         * Starts as true so a newly built timer counts as stopped until doStart is called.
         */
        var isCancelled = true
        fun doStart() {
            isCancelled = false
            this.start()
        }

        fun doCancel() {
            isCancelled = true
            this.cancel()
        }

        override fun onFinish() { }

        override fun onTick(millisUntilFinished: Long) {
            // Each step runs a second after its tick and checks isCancelled at that moment, so a
            // pause or a seek drag that starts in between drops the step.
            Handler().postDelayed({
                if (!isCancelled) {
                    seekBar.progress += 1
                    // Stops the timer once the bar reaches length, so it never moves past the
                    // clip's end.
                    if (seekBar.progress == seekBar.max) doCancel()
                }
            }, 1000)
        }
    }

    var videoHandler = Handler(Handler.Callback { msg: Message ->
        Logger.log(Logger.Level.DEBUG, "HikvisionDebug", "Message: $msg - ${msg.obj?.toString()}")
        when (msg.what) {
            // playback ready: show controls, optionally start recording the clip
            205 -> {
                find<View>(R.id.download_button).visibility = View.VISIBLE
                val data = intent
                if (data != null && data.getBooleanExtra("doRecord", false)) {
                    // The flag is cleared at once so later ready messages, and a relaunch with
                    // this intent, do not start a second recording.
                    data.putExtra("doRecord", false)
                    val fileName = DateTime(record?.startTime?.timeInMillis).toString("M_d_yy, hh_mm a")
                    // isRecording is set only when the SDK accepts the file path, so the
                    // end-of-clip branch stops recording only if recording really started.
                    val iSaveSuc = player?.startLocalRecordWithFile("${cacheDir.path}/$fileName.mp4") == true
                    isRecording = iSaveSuc
                    player?.setStreamDownloadCallback(object: EZOpenSDKListener.EZStreamDownloadCallback {
                            override fun onSuccess(result: String) {
                                // The SDK passes the saved file's path, which is handed on to the
                                // share-or-save choice.
                                shareOrDownload(File(result))
                            }
                            override fun onError(error: EZOpenSDKListener.EZStreamDownloadError) {
                                Logger.log(Logger.Level.ERROR, "HikvisionDebug", "Error: $error")
                            }
                        })

                    // The spinner stays up while the clip records and is closed in the end-of-clip
                    // branch.
                    spinner = SpinnerManager.spinDialog(this@HikDoorbellPlaybackActivity, R.string.downloading_clip)
                }

                find<View>(R.id.spinner).visibility = View.GONE
                playView.visibility = View.VISIBLE
                player?.openSound()

                timer = Scrubber(length.toStandardDuration().millis)
                timer?.doStart()
            }
            206 -> {
                resetView.visibility = View.VISIBLE
            }
            // video size arrives as "width:height"
            134 -> {
                // For example "1280:720" splits into 1280 and 720 and sets the aspect ratio to
                // about 1.78.
                val wxh = msg.obj?.toString()?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                if (wxh != null) {
                    val width = wxh[0].toInt()
                    val height = wxh[1].toInt()
                    find<AspectRatioFrameLayout>(R.id.camera_frame).setAspectRatio(width.toFloat() / height.toFloat())
                }
            }
            // end of clip: stop recording and playback
            201 -> {
                if (isRecording) {
                    if (spinner?.isShowing == true) {
                        try { spinner?.cancel() } catch (e: Exception) { }
                    }
                    player?.stopLocalRecord()
                    isRecording = false
                }

                // The player is released and set to null here, so later safe calls on it do
                // nothing until a restart builds a new one.
                player?.stopPlayback()
                player?.release()
                player = null

                timer?.doCancel()
                playView.visibility = View.GONE
                resetView.visibility = View.VISIBLE
            }
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        false
    })

    fun shareOrDownload(file: File) = uiTryTo {
        // When external storage is not mounted the dialog is skipped and the clip is shared;
        // otherwise the chosen index is used, 0 to share and 1 to save.
        val whichReaction = if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) 0
                else DialogHelper.selectDialog(this, null, arrayOf(R.string.share, R.string.download))

        when (whichReaction) {
            0 -> share(file)
            // Saving runs in the background; any other index from the dialog matches neither
            // branch, so nothing happens.
            1 -> bkgTryTo{ download(file) }
        }
    }

    fun share(file: File) {
        // The authority is the package name plus ".fileprovider", which must match the provider
        // that serves the cache file.
        val photoURI = FileProvider.getUriForFile(this@HikDoorbellPlaybackActivity, "$packageName.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "video/*"
        share.putExtra(Intent.EXTRA_STREAM, photoURI)
        share.setDataAndType(photoURI, "video/*")
        // The grant flags let the receiving app read the content URI without any storage
        // permission.
        share.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivity(Intent.createChooser(share, getString(R.string.send_to)))
    }

    fun download(file: File) {
        ImageFileHelper.addVideoMedia(this, file)
    }

    suspend fun play() = withContext(Dispatchers.IO) {
        var cameraInfo = EZCameraInfo()
        try {
            // Uses the first camera of the device; if the lookup throws or returns nothing, a
            // default EZCameraInfo is used and playback is still tried.
            cameraInfo = EZGlobalSDK.getInstance().getDeviceInfo(doorbell?.serialNumber.toString())?.cameraInfoList?.first() ?: EZCameraInfo()
        } catch (e: Throwable) {
            uiTryTo {
                Logger.log(Logger.Level.ERROR, "HikvisionDebug", e.message, e)
                DialogHelper.alert(this@HikDoorbellPlaybackActivity, R.string.an_error_occurred)
            }
        }

        // The player is created and wired on the main thread, and its handler and surface are set
        // before startPlayback so the first events reach videoHandler.
        withContext(Dispatchers.Main) {
            try {
                player = EZGlobalSDK.getInstance().createPlayer(doorbell?.serialNumber.toString(), cameraInfo.cameraNo)
                player?.setHandler(videoHandler)
                player?.setSurfaceHold(surfaceView.holder)
                player?.setPlayVerifyCode(doorbell?.verificationCode)
                player?.startPlayback(record)
            } catch (e: BaseException) {
                Logger.log(Logger.Level.ERROR, "HikvisionDebug", "${e.errorCode}: ${e.message}", e)
                // The SDK error code is put into the "error_code" placeholder of the localized
                // message.
                DialogHelper.alert(this@HikDoorbellPlaybackActivity, StrSubstitutor(mapOf("error_code" to e.errorCode.toString())).replace(getString(R.string.an_error_occurred_code)))
            }
        }
    }
}
