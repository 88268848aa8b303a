/*
 * Shows one doorbell's recorded clips in a list, under a header that holds a live-view button, a
 * calendar button and a background image. onCreate picks the system id and registers a handler for
 * SDK BaseException codes. onCreateView builds the views, wires the listeners and calls load. load
 * clears the list, fetches tokens, sets the day window and capture file, probes whether the device
 * is online, then runs fetchRecords and updateBackground. Coming back from the live view redraws
 * the background from the capture file.
 */
package com.ralrevio.virtualkeypad.fragments

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.HikDoorbellViewActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEzDeviceRecord
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZProbeDeviceInfoResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import java.io.File
import java.util.HashMap

class HikDoorbellDisplayFragment : Fragment(), ErrorHandler {
    lateinit var clipsListView: ListView
    lateinit var emptyView: View
    lateinit var liveButton: View
    lateinit var background: ImageView
    lateinit var calendarView: View
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Taken from the SYSTEM_ID argument, or else from the current system's id; the !! throws if
     * there is neither.
     */
    var systemId: Int = 0
    override var localScope: CoroutineScope? = MainScope()
    override var errorLevel: ErrorLevel = ErrorLevel()
    lateinit var controller: OptionButtonController<*>
    lateinit var setupButton: View
    var doorbell: HikDoorbell? = null
    var clipsList: MutableList<HikEzDeviceRecord> = mutableListOf<HikEzDeviceRecord>()
    /**
     * Created once with the fragment and set on the list in onCreateView; load and the
     * BaseException handler clear clipsList and then notify this adapter.
     */
    var clipsAdapter: BaseAdapter = ClipsAdapter(this)
    /**
     * start and end bound one whole day in the doorbell's time zone and are set by load.
     */
    var start: DateTime? = null
    var end: DateTime? = null
    /**
     * Built from the doorbell's serial number; updateBackground shows it only when it has content.
     */
    var captureFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // takeIf is needed because getInt returns 0 for a missing key, so without it the fallback
        // would never be reached.
        systemId = arguments?.takeIf { it.containsKey("SYSTEM_ID") }?.getInt("SYSTEM_ID")
            ?: ControlSystemsManager.currentSystem?.id!!
        handle(BaseException::class.java) { ex: BaseException ->
            // These codes only clear the list; any other code is shown to the user
            when (ex.errorCode) {
                1153445, 1053445, 400901, 20007 -> {
                    clipsList.clear()
                    clipsAdapter.notifyDataSetChanged()
                }
                else -> {
                    // StrSubstitutor fills a ${error_code} placeholder in the resource string with
                    // the numeric code.
                    val values = HashMap<String, String>()
                    values["error_code"] = ex.errorCode.toString()
                    DialogHelper.alert(
                        context,
                        StrSubstitutor(values).replace(activity?.getString(R.string.an_error_occurred_code))
                    )
                }
            }
            // Runs for every code, including the ones that only clear the list.
            Logger.log(Logger.Level.ERROR, "HikDoorbell", "${ex.errorCode}: ${ex.message}", ex)
            true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_hik_doorbell_display, container, false)
        // Null when the argument is absent; the live button's listener then throws on doorbell!!.
        doorbell = this.arguments?.getSerializable("doorbell") as HikDoorbell?
        clipsListView = v.findViewById(R.id.clips_list)
        // The list is passed only to supply layout params; with attachToRoot false the view is not
        // added here.
        emptyView = inflater.inflate(R.layout.empty_view, clipsListView, false)
        val headerView = inflater.inflate(R.layout.hik_doorbell_header, clipsListView, false)
        liveButton = headerView.findViewById(R.id.live_button)
        background = headerView.findViewById(R.id.background)
        calendarView = headerView.findViewById(R.id.clips_calendar)

        clipsListView.adapter = clipsAdapter
        // The header takes position 0 in the ListView, so list positions are one higher than
        // indexes in clipsList.
        clipsListView.addHeaderView(headerView)
        swipeRefreshLayout = v.findViewById(R.id.swipe_layout)

        swipeRefreshLayout.setOnRefreshListener { this.load() }
        liveButton.setOnClickListener {
            val intent = Intent(context, HikDoorbellViewActivity::class.java)
            intent.putExtra("serial_number", doorbell!!.serialNumber!!)
            intent.putExtra("SYSTEM_ID", systemId)
            intent.putExtra("verification_code", doorbell?.verificationCode)
            // The same request code is matched in onActivityResult to refresh the background.
            startActivityForResult(intent, ApplicationActivity.REQUEST_VIEW_STREAM)
        }
        calendarView.setOnClickListener(DateDialogClickListener(this))

        this.load()
        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ApplicationActivity.REQUEST_VIEW_STREAM -> {
                // Runs whatever the resultCode is.
                updateBackground()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun load() {
        uiTryTo {
            clipsList.clear()
            clipsAdapter.notifyDataSetChanged()

            swipeRefreshLayout.isRefreshing = true
            // A MissingError is ignored silently; other errors go to errorLevel. Either way load
            // goes on.
            try {
                HikvisionDoorbellManager.getBigToken()
                HikvisionDoorbellManager.getSubToken()
            } catch (ex: MissingError) {
            } catch (ex: Throwable) {
                errorLevel.onError(ex)
            }
            this.captureFile = File(
                HikvisionDoorbellTab.getFilePath(this.context, this.doorbell?.serialNumber ?: "")
            )
            // For example, at 15:30 in the doorbell's zone, start is 00:00:00 today and end is
            // 23:59:59 today. A null timeZone makes Joda use the default zone.
            this.start = DateTime().withZone(this.doorbell?.timeZone).withTimeAtStartOfDay()
            this.end = DateTime().withZone(this.doorbell?.timeZone).plusDays(1)
                .withTimeAtStartOfDay()
                .minusSeconds(1)
            liveButton.visibility = View.VISIBLE
            calendarView.visibility = View.VISIBLE

            // Error code 120020 from the probe also counts as online
            val online = try {
                val result: EZProbeDeviceInfoResult? = HikvisionDoorbellManager.probeDeviceSuspended(
                    this.doorbell?.serialNumber.toString(),
                    this.doorbell?.model.toString(),
                    this.localScope
                )
                val info = result?.getEZProbeDeviceInfo()
                // Only a probe status of 1 counts as online; a null result or null info counts as
                // offline.
                info?.status == 1
            } catch (ex: BaseException) {
                ex.errorCode == 120020
            }

            // The application context is used for the toast instead of the fragment's context.
            val context = VirtualKeypadApplication.instance.applicationContext
            if (online) context.toast(context.getString(R.string.online))
            else context.toast(context.getString(R.string.offline))

            // fetchRecords is a suspend function, so this uiTryTo block runs in a coroutine.
            fetchRecords()
            updateBackground()
        }
    }

    fun updateBackground() {
        background.visibility = View.VISIBLE
        // File.length() returns 0 for a file that does not exist, and the -1 covers a null
        // captureFile, so both cases fall back to the icon.
        if ((doorbell != null) && (captureFile?.length() ?: -1L) > 0L) {
            val bitmap = BitmapFactory.decodeFile(captureFile?.absolutePath)
            background.setImageBitmap(bitmap)
            // The captured photo keeps its aspect ratio; the fallback icon, set below, does not.
            background.adjustViewBounds = true
            background.invalidate()
        } else {
            background.setImageResource(R.drawable.ic_doorbell_2021)
            background.adjustViewBounds = false
            background.invalidate()
        }
    }

    suspend fun fetchRecords() {
        swipeRefreshLayout.isRefreshing = true

        // If the token cannot be fetched, the spinner is stopped and the error is rethrown to the
        // caller, such as load's uiTryTo.
        val accessToken = try {
            HikvisionDoorbellManager.getSubToken()
        } catch (ex: Throwable) {
            finishRefresh()
            throw ex
        }
        // The SDK's global access token must be set before the records are fetched.
        EZGlobalSDK.getInstance().setAccessToken(accessToken)

        // finishRefresh runs in the final block, so the spinner stops whether fetchRecordsToClips
        // succeeds or fails.
        uiTryTo(
            coroutine = { fetchRecordsToClips() },
            catch = { handleFetchError(it) },
            final = { finishRefresh() }
        )
    }

}
