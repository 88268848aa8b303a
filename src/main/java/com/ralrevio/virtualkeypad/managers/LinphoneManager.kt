/*
 * Wraps a single lazily created Linphone SIP core for placing outgoing video calls. The first
 * access to core sets the log handler, copies bundled raw resources into the app's files
 * directory, creates the core with a Listener, and applies fixed settings through
 * initLinphoneCore, which also starts a loop that keeps calling iterate. call() refreshes
 * reachability from the device's connectivity through updateNetworkReachability before inviting
 * the target address, and stores the result in the shared call field. Listener only logs each
 * callback at debug level.
 */
package com.ralrevio.virtualkeypad.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.RingLinphoneLogHandler
import com.ralrevio.virtualkeypad.logging.Logger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.linphone.core.LinphoneAddress
import org.linphone.core.LinphoneAuthInfo
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCallStats
import org.linphone.core.LinphoneChatMessage
import org.linphone.core.LinphoneChatRoom
import org.linphone.core.LinphoneContent
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreException
import org.linphone.core.LinphoneCoreFactory
import org.linphone.core.LinphoneCoreListener
import org.linphone.core.LinphoneEvent
import org.linphone.core.LinphoneFriend
import org.linphone.core.LinphoneFriendList
import org.linphone.core.LinphoneInfoMessage
import org.linphone.core.LinphoneProxyConfig
import org.linphone.core.PublishState
import org.linphone.core.SubscriptionState

object LinphoneManager {

    /**
     * Holds the call started by the latest call() invocation. It is reset to null before each new
     * attempt and stays null when the network is unreachable or the invite throws.
     */
    var call: LinphoneCall? = null
    /**
     * Connectivity type seen by the previous updateNetworkReachability run. It starts at -1, so a
     * first connected reading of any other type counts as a change.
     */
    var mLastNetworkType = -1
    /**
     * Resolved once, when the object is first initialized, from the application instance, so that
     * instance must exist before LinphoneManager is first touched.
     */
    val mConnectivityManager = VirtualKeypadApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Built on first access only. The steps run in this order so the log handler is in place
     * before the core exists, and so the config files passed to createLinphoneCore are already on
     * disk.
     */
    val core: LinphoneCore by lazy {
        LinphoneCoreFactory.instance().setLogHandler(RingLinphoneLogHandler())
        LinphoneCoreFactory.instance().setDebugMode(false, "Linphone")
        val path = VirtualKeypadApplication.instance.filesDir.absolutePath
        // Writes .linphonerc and linphonerc into filesDir, the same directory whose paths the next
        // line passes as the user and factory config.
        copyAssetsFromPackage(path)
        val lc = LinphoneCoreFactory.instance().createLinphoneCore(Listener(), "$path/.linphonerc", "$path/linphonerc", null, VirtualKeypadApplication.instance)
        initLinphoneCore(lc)
        lc
    }

    /**
     * Ends every existing call, then dials to with from as the primary contact, forcing TCP
     * transport and enabling video. Reachability is refreshed just before the invite; if the
     * network is down, only an error is logged and call stays null. A LinphoneCoreException from
     * any step is logged and not rethrown.
     */
    fun call(to: String, from: String) {
        try {
            core.terminateAllCalls()
            call = null

            val lAddress = core.interpretUrl(to)
            lAddress.displayName = "Ring Doorbell"
            lAddress.setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp)
            core.setPrimaryContact(from)

            updateNetworkReachability()
            if (core.isNetworkReachable) {
                Logger.log(Logger.Level.INFO, "Linphone Call", "Network is reachable")
                // Fresh parameters are built for each call, with video on and low-bandwidth mode
                // off.
                val lcallParams = core.createCallParams(null)
                lcallParams.videoEnabled = true
                lcallParams.enableLowBandwidth(false)
                call = core.inviteAddressWithParams(lAddress, lcallParams)
            } else {
                Logger.log(Logger.Level.ERROR, "Linphone Call", "Network is unreachable")
            }
        } catch (e: LinphoneCoreException) {
            Logger.log(Logger.Level.ERROR, "Linphone Call", "Call failed: ${e.message}")
        }
    }

    /**
     * Reapplies the speaker, mic and playback gain values that initLinphoneCore also sets, on a
     * core supplied by the caller.
     */
    fun configureLinphoneCore(lc: LinphoneCore) {
        lc.enableSpeaker(false)
        lc.muteMic(true)
        lc.playbackGain = -120.0f
    }

    /**
     * Applies fixed settings to a newly created core. It is called from the core initializer
     * before the core is returned, so these settings are in place before any caller uses core.
     */
    @Throws(LinphoneCoreException::class)
    fun initLinphoneCore(lc: LinphoneCore) {
        // Drive the core's event loop every 20 ms on the main thread
        MainScope().launch {
            // The loop has no exit condition, so iterate keeps being called on the main dispatcher
            // for as long as the scope lives.
            while (true) {
                lc.iterate()
                delay(20)
            }
        }

        val path = VirtualKeypadApplication.instance.filesDir.absolutePath
        lc.setUserAgent("Android", "1.0.0")
        lc.enableVideo(true, true)
        lc.setVideoPolicy(true, true)
        lc.enableSpeaker(false)
        lc.playbackGain = -120.0f
        lc.muteMic(true)

        // These keys are written straight into the core's config, under the sip and app sections.
        lc.config.setBool("sip", "guess_hostname", false)
        lc.config.setBool("app", "random_port", false)
        lc.config.setBool("app", "ec_updated", true)

        // TCP and UDP signaling are both bound to the same fixed port, 15063.
        val transports = LinphoneCore.Transports()
        transports.tcp = 15063
        transports.udp = 15063
        lc.setSignalingTransportPorts(transports)

        lc.enableEchoCancellation(true)
        lc.enableEchoLimiter(true)

        // No ring sound file is set.
        lc.setRing(null)
        lc.setContext(VirtualKeypadApplication.instance)

        lc.enableKeepAlive(false)
        lc.setCpuCount(Runtime.getRuntime().availableProcessors())
        lc.setUseRfc2833ForDtmfs(false)
        lc.setUseSipInfoForDtmfs(false)

        // Both paths point inside filesDir; rootca.pem is one of the files that
        // copyAssetsFromPackage places there.
        lc.setRootCA("$path/rootca.pem")
        lc.setZrtpSecretsCache("$path/zrtp_secrets")

        // Media encryption is switched off and is not required for calls.
        lc.isMediaEncryptionMandatory = false
        lc.mediaEncryption = LinphoneCore.MediaEncryption.None
        lc.setDeviceRotation(270)

        // Leaves H.264 as the only enabled video codec. Each listed codec whose mime matches h264,
        // ignoring case, is enabled, and every other codec is disabled. If none matches, all video
        // codecs end up disabled.
        for (codec in lc.videoCodecs) {
            if (codec.mime.equals("h264", ignoreCase = true)) {
                lc.enablePayloadType(codec, true)
            } else {
                lc.enablePayloadType(codec, false)
            }
        }
    }

    /**
     * Maps Android's active network info onto core.isNetworkReachable. No active network, or a
     * DISCONNECTED state, means unreachable. Other non-connected states, such as CONNECTING, leave
     * the flag unchanged. When connected and the config's app/wifi_only flag is set, only Wi-Fi
     * counts as reachable.
     */
    fun updateNetworkReachability() {
        val info = mConnectivityManager.activeNetworkInfo
        if (info == null || info.state == NetworkInfo.State.DISCONNECTED) {
            Logger.log(Logger.Level.DEBUG, "LinphoneManager", "No connectivity: setting network unreachable")
            core.isNetworkReachable = false
        } else if (info.state == NetworkInfo.State.CONNECTED) {
            if (core.config.getBool("app", "wifi_only", false)) {
                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    core.isNetworkReachable = true
                } else {
                    Logger.log(Logger.Level.DEBUG, "LinphoneManager", "Wifi-only mode, setting network not reachable")
                    core.isNetworkReachable = false
                }
            } else {
                // When the type differs from the last one, for example Wi-Fi (1) after mobile (0),
                // the flag is set false and then true, so the core is told the network dropped and
                // returned. With the same type, the flag is only set true.
                val newNetworkType = info.type
                if (newNetworkType != mLastNetworkType) {
                    Logger.log(Logger.Level.DEBUG, "LinphoneManager", "Connectivity has changed.")
                    core.isNetworkReachable = false
                }
                core.isNetworkReachable = true
                // Only this branch updates mLastNetworkType; wifi-only mode leaves it untouched.
                mLastNetworkType = newNetworkType
            }
        }
    }

    /**
     * The factory config is rewritten on every run. The user config, schema and root CA are copied
     * only when absent, so a .linphonerc already on disk is kept.
     */
    @Throws(IOException::class)
    fun copyAssetsFromPackage(basePath: String) {
        copyIfNotExist(VirtualKeypadApplication.instance, R.raw.linphonerc_default, "$basePath/.linphonerc")
        // File(...).name strips the directory, because copyFromPackage expects a bare file name.
        copyFromPackage(VirtualKeypadApplication.instance, R.raw.linphonerc_factory, File("$basePath/linphonerc").name)
        copyIfNotExist(VirtualKeypadApplication.instance, R.raw.lpconfig, "$basePath/lpconfig.xsd")
        copyIfNotExist(VirtualKeypadApplication.instance, R.raw.rootca, "$basePath/rootca.pem")
    }

    @Throws(IOException::class)
    fun copyIfNotExist(context: Context, ressourceId: Int, target: String) {
        val lFileToCopy = File(target)
        if (!lFileToCopy.exists()) {
            copyFromPackage(context, ressourceId, lFileToCopy.name)
        }
    }

    @Throws(IOException::class)
    fun copyFromPackage(context: Context, ressourceId: Int, target: String) {
        // openFileOutput with MODE_PRIVATE creates or truncates the named file in the app's files
        // directory, so target must be a name without path separators.
        val outputStream = context.openFileOutput(target, Context.MODE_PRIVATE)
        val inputStream = context.resources.openRawResource(ressourceId)

        // Copies in chunks of up to 8048 bytes until read returns -1 at end of stream. Each write
        // uses the count actually read, so a short final chunk is written without padding.
        val buff = ByteArray(8048)
        var read = inputStream.read(buff)
        while (read != -1) {
            outputStream.write(buff, 0, read)
            read = inputStream.read(buff)
        }

        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    /**
     * Receives every core callback. Each override only writes a debug log line and changes no
     * state, so call progress is never reflected back into LinphoneManager.call.
     */
    class Listener: LinphoneCoreListener {
        override fun authInfoRequested(core: LinphoneCore?, realm: String?, username: String?, domain: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "authInfoRequested called.")
        }
        override fun callEncryptionChanged(core: LinphoneCore?, call: LinphoneCall?, on: Boolean, authenticationToken: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "callEncryptionChanged called.")
        }
        override fun displayMessage(core: LinphoneCore?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "displayMessage called.")
        }
        override fun newSubscriptionRequest(core: LinphoneCore?, friend: LinphoneFriend?, url: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "newSubscriptionRequest called.")
        }
        override fun callStatsUpdated(core: LinphoneCore?, call: LinphoneCall?, stats: LinphoneCallStats?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "callStatsUpdated called.")
        }
        override fun isComposingReceived(core: LinphoneCore?, chatRoom: LinphoneChatRoom?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "isComposingReceived called.")
        }
        /**
         * Returns 0 without touching buffer.
         */
        override fun fileTransferSend(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteBuffer?, size: Int): Int {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "fileTransferSend called.")
            return 0
        }
        override fun configuringStatus(core: LinphoneCore?, status: LinphoneCore.RemoteProvisioningState?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "configuringStatus called.")
        }
        override fun fileTransferProgressIndication(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, progress: Int) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "fileTransferProgressIndication called.")
        }
        override fun notifyReceived(core: LinphoneCore?, call: LinphoneCall?, address: LinphoneAddress?, payload: ByteArray?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "notifyReceived called.")
        }
        override fun notifyReceived(core: LinphoneCore?, event: LinphoneEvent?, eventName: String?, content: LinphoneContent?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "notifyReceived called.")
        }
        override fun displayStatus(core: LinphoneCore?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "displayStatus called.")
        }
        override fun authenticationRequested(core: LinphoneCore?, authInfo: LinphoneAuthInfo?, method: LinphoneCore.AuthMethod?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "authenticationRequested called.")
        }
        override fun infoReceived(core: LinphoneCore?, call: LinphoneCall?, info: LinphoneInfoMessage?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "infoReceived called.")
        }
        override fun notifyPresenceReceived(core: LinphoneCore?, friend: LinphoneFriend?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "notifyPresenceReceived called.")
        }
        override fun friendListCreated(core: LinphoneCore?, friendList: LinphoneFriendList?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "friendListCreated called.")
        }
        override fun registrationState(core: LinphoneCore?, proxyConfig: LinphoneProxyConfig?, state: LinphoneCore.RegistrationState?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "registrationState called.")
        }
        override fun dtmfReceived(core: LinphoneCore?, call: LinphoneCall?, dtmf: Int) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "dtmfReceived called.")
        }
        override fun messageReceived(core: LinphoneCore?, chatRoom: LinphoneChatRoom?, message: LinphoneChatMessage?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "messageReceived called.")
        }
        override fun transferState(core: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "transferState called.")
        }
        override fun friendListRemoved(core: LinphoneCore?, friendList: LinphoneFriendList?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "friendListRemoved called.")
        }
        override fun subscriptionStateChanged(core: LinphoneCore?, event: LinphoneEvent?, state: SubscriptionState?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "subscriptionStateChanged called.")
        }
        override fun show(core: LinphoneCore?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "show called.")
        }
        /**
         * The only callback that logs its arguments, including the new call state.
         */
        override fun callState(core: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "callState($core, $call, $state, $message) called.")
        }
        override fun messageReceivedUnableToDecrypted(core: LinphoneCore?, chatRoom: LinphoneChatRoom?, message: LinphoneChatMessage?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "messageReceivedUnableToDecrypted called.")
        }
        override fun ecCalibrationStatus(core: LinphoneCore?, status: LinphoneCore.EcCalibratorStatus?, delay: Int, data: Any?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "ecCalibrationStatus called.")
        }
        override fun uploadProgressIndication(core: LinphoneCore?, offset: Int, total: Int) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "uploadProgressIndication called.")
        }
        /**
         * Logs only; reachability is pushed to the core by updateNetworkReachability rather than
         * read from this callback.
         */
        override fun networkReachableChanged(core: LinphoneCore?, reachable: Boolean) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "networkReachableChanged called.")
        }
        override fun displayWarning(core: LinphoneCore?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "displayWarning called.")
        }
        override fun globalState(core: LinphoneCore?, state: LinphoneCore.GlobalState?, message: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "globalState called.")
        }
        override fun uploadStateChanged(core: LinphoneCore?, state: LinphoneCore.LogCollectionUploadState?, info: String?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "uploadStateChanged called.")
        }
        override fun fileTransferRecv(core: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteArray?, size: Int) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "fileTransferRecv called.")
        }
        override fun publishStateChanged(core: LinphoneCore?, event: LinphoneEvent?, state: PublishState?) {
            Logger.log(Logger.Level.DEBUG, "LinphoneCoreListener", "publishStateChanged called.")
        }
    }
}
