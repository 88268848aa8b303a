package com.nortafen.sdk.residential

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.nortafen.sdk.Configuration
import com.nortafen.sdk.common.ext.startServiceSafe
import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.common.persistence.UniKeyDatabase
import com.nortafen.sdk.residential.auth.AuthenticationService
import com.nortafen.sdk.residential.error.NetworkUnavailableException
import com.nortafen.sdk.residential.error.NotAuthorizedException
import com.nortafen.sdk.residential.error.UnknownErrorException
import com.nortafen.sdk.residential.hardware.EnrollInteractionMode
import com.nortafen.sdk.residential.hardware.HardwareService
import com.nortafen.sdk.residential.hardware.RemoteLockService
import com.nortafen.sdk.residential.key.Key
import com.nortafen.sdk.residential.key.KeyService
import com.nortafen.sdk.residential.legacy.KevoLockChangeAdminEkeyPermissionRequest
import com.nortafen.sdk.residential.legacy.KevoLockChangeNameRequest
import com.nortafen.sdk.residential.legacy.KevoLockSendEkeyRequest
import com.nortafen.sdk.residential.legacy.KevoPermissionScheduleChangeRequest
import com.nortafen.sdk.residential.legacy.model.Ekey
import com.nortafen.sdk.residential.model.UniKeyMobileDevice
import com.nortafen.sdk.residential.network.legacy.LockEventProvider
import com.nortafen.sdk.residential.network.legacy.NetworkManager
import com.nortafen.sdk.residential.network.legacy.NetworkService
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import com.nortafen.sdk.residential.network.legacy.request.LockGetFirmwareRequest
import com.nortafen.sdk.residential.network.legacy.request.UserGetWebtokenRequest
import com.nortafen.sdk.residential.network.legacy.request.UserPutPasswordRequest
import com.nortafen.sdk.residential.network.legacy.request.UserResendEmailRequest
import com.nortafen.sdk.residential.persistence.LockInterface
import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore
import com.nortafen.sdk.service.CompatibilityService
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.EstablishConnectionFailureCallback
import com.nortafen.sdk.support.protocol.callback.GetLockBoltPositionCallback
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineDisconnectCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.delegate.DataDelegate
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import com.nortafen.sdk.support.protocol.model.commands.Command
import com.nortafen.sdk.support.protocol.model.commands.CommandValue
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder
import com.nortafen.sdk.support.util.Assert

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Residential API.
 * Contains methods and helpers to interact with the residential backend
 */
@Suppress("unused")
object RUniKey {

    /**
     * Container object for account related SDK methods
     */
    object AccountManager {

        /**
         * Retrieve the account currently logged into the SDK
         */
        val account: Account?
            get() = accountManager.account

        /**
         * Log into the SDK with the supplied credentials
         */
        fun login(userId: String, username: String, authId: String, authToken: String) {
            val account = Account.unsafeCreateAccount(userId, username, authId, authToken)
            accountManager.login(account)

            // The database is initialized only once an account is logged in. initialize() does the
            // same for an account that is already stored.
            uniKeyDatabase.initialize()
        }

        /**
         * Log out of the SDK
         */
        fun logout() {
            accountManager.logout()
        }

        /**
         * Retrieve the first name of the currently logged in account
         */
        val firstName: String?
            get() = accountManager.firstName

        /**
         * Helper to check if the Email Verification step has been completed
         * for the provided account
         *
         * @param account Account to verify
         * @return Whether or not the provided account has completed the
         * e-mail verification step during onboarding
         */
        fun emailVerified(account: Account): Boolean {
            // Any stored verification code other than 0 counts as email-verified.
            return uniKeyDatabase.getVerificationCode(account.userId) != 0
        }

        /**
         * Helper to check if the Security Questions step has been completed
         * for the provided account
         *
         * @param account Account to verify
         * @return Whether or not the provided account has completed the
         * security question step during onboarding
         */
        fun securityQuestionsVerified(account: Account): Boolean {
            // Any stored verification code other than 1 counts as security-questions-verified,
            // including 0.
            return uniKeyDatabase.getVerificationCode(account.userId) != 1
        }

    }

    /**
     * Container object for network related SDK methods
     */
    object NetworkRequestManager {


        /**
         * Get (asynchronously) the questions that need to be answered by the user
         *
         * @param listener Handler notified of the status of the network request
         */
        fun fetchSecurityQuestionsAnswers(listener: (Boolean, JSONObject?) -> Unit) {
            val networkServiceIntent = Intent(context, NetworkService::class.java)

            networkServiceIntent.action = "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_ACTION"

            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            val messageReceiver = object : BroadcastReceiver() {

                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {

                        "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_SUCCESS_BROADCAST" -> {
                            // The questions arrive as a JSON string in the broadcast extra, and
                            // parsing happens here in onReceive. A parse failure throws before the
                            // listener is called or the receiver is unregistered.
                            val securityQuestionsJson = JSONObject(intent.getStringExtra("com.nortafen.kevo.USER_SECURITY_QUESTIONS_KEY"))

                            listener(true, securityQuestionsJson)
                        }

                        "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_FAIL_BROADCAST" -> listener(false, null)

                        "com.nortafen.kevo.CONNECTION_FAIL_BROADCAST" -> {
                            listener(false, null)
                        }
                    }

                    // This is a one-shot receiver. The first broadcast matching the filter ends
                    // it, whichever request produced that broadcast. A new receiver is registered
                    // on every call.
                    localBroadcastManager.unregisterReceiver(this)
                }
            }

            val broadcastFilter = IntentFilter().apply {
                addAction("com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_SUCCESS_BROADCAST")
                addAction("com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_FAIL_BROADCAST")
                addAction("com.nortafen.kevo.CONNECTION_FAIL_BROADCAST")
            }

            // The receiver is registered before the service is started, so a fast result broadcast
            // cannot be sent before anyone listens for it.
            localBroadcastManager.registerReceiver(messageReceiver, broadcastFilter)

            context.startServiceSafe(networkServiceIntent)
        }

        /**
         * Update (asynchronously) the users security question answers
         *
         * @param questionsAndAnswers HashMap containing the question id and the corresponding answer
         * @param listener Handler notified of the status of the network request
         */
        @Throws(JSONException::class)
        fun sendSecurityQuestionsAnswers(questionsAndAnswers: HashMap<Int, String>, listener: (Boolean) -> Unit) {
            val questionsAndAnswersJson = questionsAndAnswers.toSecurityQuestionsJson()

            val account = AccountManager.account

            val networkServiceIntent = Intent(context, NetworkService::class.java)

            networkServiceIntent.apply {
                action = "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_ACTION"
                putExtra("com.nortafen.kevo.USER_SECURITY_QUESTIONS_KEY", questionsAndAnswersJson.toString())
                // With no logged-in account the user ID extra is null, and the request is still
                // sent.
                putExtra("com.nortafen.kevo.USER_ID_KEY", account?.userId)
            }

            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            val messageReceiver = object : BroadcastReceiver() {

                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {

                        "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_SUCCESS_BROADCAST" -> listener(true)

                        "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_FAIL_BROADCAST" -> listener(false)
                    }

                    localBroadcastManager.unregisterReceiver(this)
                }
            }

            val broadcastFilter = IntentFilter().apply {
                addAction("com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_SUCCESS_BROADCAST")
                addAction("com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_FAIL_BROADCAST")
            }

            localBroadcastManager.registerReceiver(messageReceiver, broadcastFilter)

            context.startServiceSafe(networkServiceIntent)
        }

        /**
         * Ask (asynchronously) the server to resend the confirmation e-mail to the user
         *
         * @param userId ID of the user to resend the confirmation to
         * @param listener Handler notified of the status of the network request
         */
        fun resendUserEmail(userId: String, listener: (Boolean) -> Unit) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
                val messageReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        when (intent.action) {
                            UserResendEmailRequest.SUCCESS_BROADCAST -> {
                                listener(true)
                            }

                            UserResendEmailRequest.FAILURE_BROADCAST -> {
                                listener(false)
                            }
                        }

                        localBroadcastManager.unregisterReceiver(this)
                    }
                }

                val broadcastFilter = IntentFilter().apply {
                    addAction(UserResendEmailRequest.SUCCESS_BROADCAST)
                    addAction(UserResendEmailRequest.FAILURE_BROADCAST)
                }

                localBroadcastManager.registerReceiver(messageReceiver, broadcastFilter)

                // This request goes through NetworkManager, not a NetworkService intent, and
                // reports through its own success and failure broadcasts.
                NetworkManager.sendRequest(context, UserResendEmailRequest(userId))
        }

        /**
         * Generates a webtoken (asynchronously) based on the currently logged in users' account information
         *
         * @param listener Handler notified of the status of the network request
         */
        fun requestUserWebToken(listener: (Boolean, Bundle?) -> Unit) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            val messageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    UserGetWebtokenRequest.SUCCESS_BROADCAST -> {
                        listener(true, intent.extras)
                    }

                    // A request failure and a general connection failure both report false, each
                    // with the extras of the broadcast that arrived.
                    UserGetWebtokenRequest.FAILURE_BROADCAST,
                    "com.nortafen.kevo.CONNECTION_FAIL_BROADCAST" -> {
                        listener(false, intent.extras)
                    }
                }

                localBroadcastManager.unregisterReceiver(this)
            }
        }

            val broadcastFilter = IntentFilter().apply {
                addAction(UserGetWebtokenRequest.SUCCESS_BROADCAST)
                addAction(UserGetWebtokenRequest.FAILURE_BROADCAST)
                addAction("com.nortafen.kevo.CONNECTION_FAIL_BROADCAST")
            }

            localBroadcastManager.registerReceiver(messageReceiver, broadcastFilter)

            NetworkManager.sendRequest(context, UserGetWebtokenRequest())
        }

        /**
         * This builds {"questions":[...]} with one object per entry. For example, {3: "Rex"} gives
         * {"questions":[{"questionId":3,"answer":"Rex"}]}. Entries follow HashMap iteration order,
         * not insertion order, and an empty map gives an empty array.
         */
        @Throws(JSONException::class)
        private fun HashMap<Int, String>.toSecurityQuestionsJson(): JSONObject {
                val questionsAndAnswersJson = JSONObject()
                val questionsArray = JSONArray()

                for (question in keys) {
                    val questionAndAnswerJson = JSONObject()

                    questionAndAnswerJson.put("questionId", question)
                    questionAndAnswerJson.put("answer", this[question])

                    questionsArray.put(questionAndAnswerJson)
                }

                questionsAndAnswersJson.put("questions", questionsArray)

                return questionsAndAnswersJson
            }
    }

    /**
     * All of these are assigned in initialize(configuration). Reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var dataDelegate: DataDelegate
    lateinit var pendingCommandsBuilder: PendingCommandsBuilder
        private set
    lateinit var callbackManager: UniKeyProtocolCallbackManager
        private set
    lateinit var bluetoothServiceClient: IBluetoothServiceClient
        private set
    lateinit var hardwareService: HardwareService
        private set
    lateinit var keyService: KeyService
        private set
    lateinit var authenticationService: AuthenticationService
        private set
    lateinit var lockManager: LockManager
        private set
    lateinit var accountManager: com.nortafen.sdk.residential.legacy.AccountManager
        private set
    lateinit var uniKeyDatabase: UniKeyDatabase
        private set
    lateinit var database: Database
        private set
    private lateinit var lockAndPermissionStore: LockAndPermissionStore
    lateinit var compatibilityService: CompatibilityService
        private set
    lateinit var lockEventProvider: LockEventProvider

    /* applicationContext assigned in initialize */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context

    /**
     * This is resolved on first access, not in initialize. If the services provide no device at
     * that moment, requireNotNull throws IllegalArgumentException and the next access tries again.
     */
    val unikeyMobileDevice: UniKeyMobileDevice by lazy {
        requireNotNull(UniKey.services.unikeyMobileDevice)
    }

    val remoteUnikeyMobileDevice: UniKeyMobileDevice by lazy {
        requireNotNull(UniKey.services.remoteUnikeyMobileDevice)
    }

    val remoteLockService: RemoteLockService by lazy {
        requireNotNull(UniKey.services.remoteLockService)
    }

    /**
     * Revokes an existing Key
     *
     * @param lockId Lock ID to revoke the Key on
     * @param permissionID ID of the permission to delete
     */
    fun deleteKey(lockId: UUID, permissionID: String) {
        val intent = Intent(context, NetworkService::class.java)

        intent.action = "com.nortafen.kevo.LOCK_STATUS_CHANGE_ACTION"

        intent.putExtra("com.nortafen.kevo.LOCK_PERMISSION_ID_KEY", permissionID)
        // The lock ID is stored as a Serializable UUID. refreshPendingEkey reads it back with
        // getSerializable.
        intent.putExtra("com.nortafen.kevo.LOCK_ID_KEY", lockId)
        // Revoking a key is the same status-change request that refreshPendingEkey sends, with the
        // fixed status "Revoked".
        intent.putExtra("com.nortafen.kevo.LOCK_STATUS_KEY", "Revoked")

        context.startServiceSafe(intent)
    }

    /**
     * Retrieves the most up-to-date information about the current user
     */
    fun fetchProfile() {
        val account = AccountManager.account

        // The request below is sent only when an account exists; with none, nothing is sent.
        Assert.notNull(account)

        account?.run {
            val intent = Intent(context, NetworkService::class.java)

            intent.action = "com.nortafen.kevo.USER_GET_PROFILE_ACTION"
            intent.putExtra("com.nortafen.kevo.USER_ID_KEY", userId)

            context.startServiceSafe(intent)
        }
    }

    /**
     * Returns a known lock from the users' current installation, if it exists
     *
     * @param lockId Lock to search for
     */
    fun getLock(lockId: UUID): LockInterface? {
        // Locks are looked up by the string form of the UUID.
        return lockManager.getLock(lockId.toString())
    }

    /**
     * Retrieves the most up-to-date list of lock events on the specified lock
     *
     * @param lockId Lock to search for
     * @param pageNumber Page number of results
     * @param listener Handler for request completion
     *
     * @return A handler to use to remove the existing listener from future callback notifications
     */
    fun getLockEvents(lockId: UUID, pageNumber: Int, listener: LockEventProvider.LockEventListener): () -> Unit {
        // The listener is registered before the request is sent, so events from this page cannot
        // arrive unheard.
        lockEventProvider.registerListener(listener)

        requestLockHistory(lockId, pageNumber)

        // The returned function calls unregisterListener on this provider and takes no argument.
        return lockEventProvider::unregisterListener
    }

    /**
     * Initializes the residential SDK with the supplied [Configuration].
     */
    fun initialize(configuration: Configuration) {
        // UniKey.services must exist before the fields below copy their references from it, so
        // this call comes first.
        UniKey.initializeServices(configuration)

        pendingCommandsBuilder = UniKey.services.pendingCommandsBuilder
        callbackManager = UniKey.services.callbackManager
        dataDelegate = UniKey.services.dataDelegate
        bluetoothServiceClient = UniKey.services.bluetoothClient
        hardwareService = UniKey.services.hardwareService
        keyService = UniKey.services.keyService
        authenticationService = UniKey.services.authenticationService
        lockManager = UniKey.services.lockManager
        lockAndPermissionStore = UniKey.services.lockAndPermissionStore
        accountManager = UniKey.services.accountManager
        uniKeyDatabase = UniKey.services.uniKeyDatabase
        database = UniKey.services.database
        compatibilityService = UniKey.services.compatibilityService

        // Only the application context is kept. It is held in a static field, and an Activity
        // context would be kept alive with it.
        context = configuration.context.applicationContext
        // LockEventProvider needs the context, so it is created only after the line above.
        lockEventProvider = LockEventProvider(context)

        dataDelegate.init()

        Unilog.i("INITIALIZE THAT BLUETOOTH!")

        // Without a logged-in account the database is left alone until AccountManager.login
        // initializes it.
        if (accountManager.account != null) {
            uniKeyDatabase.initialize()
        }

        // This runs asynchronously; initialize returns before scheduling is decided. When the
        // override is enabled, scheduling is not touched. Otherwise the configuration flag enables
        // or disables it. Errors are only logged.
        compatibilityService.isOverrideEnabledSingle()
            .flatMapCompletable { overrideEnabled ->
                if (!overrideEnabled) {
                    if (configuration.isCompatibilitySchedulingEnabled) {
                        compatibilityService.enableScheduling()
                    } else {
                        compatibilityService.disableScheduling()
                        Completable.complete()
                    }
                } else {
                    Completable.complete()
                }
            }
            .subscribeBy(
                onError = { Unilog.e(it) },
                onComplete = { Unilog.i("SDK compatibility scheduling successful") }
            )
    }

    /**
     * Updates the status of an ekey
     *
     * @param status New status
     * @param bundle Existing data contained within the key
     */
    fun refreshPendingEkey(status: String, bundle: Bundle) {
        // The bundle must hold a UUID under this key. If it is missing or of another type, the
        // cast throws before any request is made.
        val lockId = bundle.getSerializable("com.nortafen.kevo.LOCK_ID_KEY") as UUID
        val permissionID = bundle.getString("com.nortafen.kevo.LOCK_PERMISSION_ID_KEY")

        val intent = Intent(context, NetworkService::class.java)

        intent.action = "com.nortafen.kevo.LOCK_STATUS_CHANGE_ACTION"

        intent.putExtra("com.nortafen.kevo.LOCK_PERMISSION_ID_KEY", permissionID)
        intent.putExtra("com.nortafen.kevo.LOCK_ID_KEY", lockId)
        intent.putExtra("com.nortafen.kevo.LOCK_STATUS_KEY", status)

        context.startServiceSafe(intent)
    }

    /**
     * Retrieves the most up-to-date list of keys [Key] associated with the current application
     *
     * @param apiVersion API version to request the keys with
     *
     * @return List of keys the application holds
     */
    @Throws(NetworkUnavailableException::class, NotAuthorizedException::class, UnknownErrorException::class)
    fun retrieveKeys(apiVersion: String?): Collection<Key> {
        return keyService.retrieveKeys(apiVersion)
    }

    /**
     * Sends an e-key to another recipient
     *
     * @param ekey E-key object to send
     */
    fun sendEKey(ekey: Ekey) {
        NetworkManager.sendRequest(context, KevoLockSendEkeyRequest(ekey))
    }

    /**
     * Registers a FCM token for the application
     *
     * @param token Token value
     */
    fun setFCMToken(token: String?) {
        keyService.setFCMToken(token)
    }

    /**
     * Enqueues new BLE commands.
     *
     * @param commands Commands to enqueue
     */
    fun setCommands(vararg commands: Command) {
        pendingCommandsBuilder.setTargetCommands(*commands)
    }

    /**
     * Asynchronously queries the BLE peripheral for the
     * lock's current bolt state. Scanning is stopped once
     * the bolt state has been received.
     */
    fun setPendingCommandAsLockStatusQuery(lockId: UUID): Single<HardwareInfo> {
        // Nothing runs until the returned Single is subscribed. Each subscription sets the command
        // again and starts its own scan.
        return queryBoltState(lockId)
            .doOnSubscribe {
                Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Bolt query interaction state")
                setCommands(
                    CommandValue(18.toByte())
                )

                Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Initiating connection for bolt query")

                bluetoothServiceClient.startScan(lockId, false)
            }
            .doOnSuccess {
                Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Closing central connection after bolt query")
                // Scanning stops only on success. On timeout or error the scan started above is
                // left to the caller.
                stopScanning()
            }
    }

    /**
     * Sets the default BLE commands as the pending commands.
     */
    fun setPendingCommandAsDefaultCommand() {
        // These two commands become the pending commands. setCommands(vararg) sets target commands
        // through a different builder method.
        pendingCommandsBuilder.setCommands(CommandValue(16.toByte()), CommandValue(25.toByte()))
    }

    /**
     * Stops scanning for BLE peripherals
     */
    fun stopScanning() {
        bluetoothServiceClient.stopScan()
    }

    fun enroll(
        lockName: String,
        enrollInteractionListener: EnrollInteractionMode.EnrollInteractionListener,
        zip: String?,
        brand: String,
        shouldScan: Boolean
    ) {
        val enrollInteractionMode = EnrollInteractionMode.create(
            lockName,
            enrollInteractionListener,
            zip,
            brand
        )

        hardwareService.setInteractionMode(
            enrollInteractionMode,
            shouldScan
        )
    }

    fun updateUserPassword(currentPassword: String, newPassword: String, listener: (Boolean) -> Unit) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            val messageReceiver = object : BroadcastReceiver() {

                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        UserPutPasswordRequest.SUCCESS_BROADCAST -> listener(true)

                        UserPutPasswordRequest.FAILURE_BROADCAST -> listener(false)
                    }

                    localBroadcastManager.unregisterReceiver(this)
                }
            }

            val broadcastFilter = IntentFilter().apply {
                addAction(UserPutPasswordRequest.SUCCESS_BROADCAST)
                addAction(UserPutPasswordRequest.FAILURE_BROADCAST)
            }

            localBroadcastManager.registerReceiver(messageReceiver, broadcastFilter)

            NetworkManager.sendRequest(context, UserPutPasswordRequest(currentPassword, newPassword))

    }

    fun isUpgradeAvailable(lockInterface: LockInterface?): Boolean {
        // A null lock or a lock with no version counts as no upgrade available.
        return lockInterface?.version?.isUpgradeAvailable ?: false
    }

    /**
     * Starts a firmware upgrade of the given lock.
     *
     * @param queue Whether the upgrade command is set as a target command or as a pending command
     * @return A handler to use to remove the upgrade listener
     */
    fun upgrade(lockId: UUID, upgradeListener: UpgradeListener, queue: Boolean): () -> Unit {
        val lockToUpgrade = getLock(lockId)
        // If the lock or its version is unknown, this is the string "null", not a null reference,
        // and it is passed on to the listener.
        val upgradeVersion = lockToUpgrade?.version?.upgradeVersion.toString()

        // The upgrade listener is registered before the firmware request and the command, so early
        // progress is not missed.
        val removeListener = UpgradeStateProvider(context)
            .registerUpgradeListener(lockId, upgradeVersion, upgradeListener)

        NetworkManager.sendRequest(context, LockGetFirmwareRequest(lockId))

        // With queue true, the upgrade command goes through setTargetCommands. With false, it is
        // set directly as the pending command.
        if (queue) setCommands(CommandValue((-101).toByte())) else pendingCommandsBuilder.setCommands(CommandValue((-101).toByte()))

        // The remover is wrapped so that the caller gets a plain () -> Unit.
        return { removeListener() }
    }

 private fun queryBoltState(lockId: UUID): Single<HardwareInfo> {
        // Each subscription adds three callbacks. The notified flag turns the disconnect and
        // connection-failure callbacks into retries that start a new scan only until a bolt result
        // arrives. After that they do nothing. Retries have no count limit; only the 60-second
        // timeout ends the wait, with a TimeoutException.
        return Single.create<HardwareInfo> { emitter ->
            var notified = false

            val getLockBoltPositionCallback = object : GetLockBoltPositionCallback {
                override fun onResult(hardwareInfo: HardwareInfo?) {
                    // The flag is set before emitting, so a disconnect that follows the result
                    // does not start another scan.
                    notified = true
                    // RxJava 2 does not allow a null success value, so a null hardwareInfo reaches
                    // the subscriber as a NullPointerException error instead of a result.
                    emitter.onSuccess(hardwareInfo)
                }
            }

            val protocolMachineDisconnectCallback =
                object : ProtocolMachineDisconnectCallback {
                    override fun onResult(peripheralId: UUID?) {
                        if (notified) {
                            return
                        } else {
                            Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "retrying connection for bolt query")
                            bluetoothServiceClient.startScan(lockId, false)
                        }
                    }
                }

            val establishConnectionFailureCallback = object : EstablishConnectionFailureCallback {
                override fun onResult(value: Void?) {
                    if (notified) { return } else {
                        Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "retrying connection for bolt query")
                        bluetoothServiceClient.startScan(lockId, false)
                    }
                }
            }

            callbackManager.addCallback(getLockBoltPositionCallback)
            callbackManager.addCallback(protocolMachineDisconnectCallback)
            callbackManager.addCallback(establishConnectionFailureCallback)

            // The Single.create emitter runs this on dispose and also after it emits success or
            // error, including the timeout. So all three callbacks are removed however the query
            // ends, and no later disconnect triggers a rescan.
            emitter.setCancellable {
                callbackManager.removeCallback(getLockBoltPositionCallback)
                callbackManager.removeCallback(protocolMachineDisconnectCallback)
                callbackManager.removeCallback(establishConnectionFailureCallback)
            }
        }.timeout(60, TimeUnit.SECONDS)
    }

    /**
     * Starts BLE advertising
     */
    fun startAdvertising() {
        bluetoothServiceClient.startAdvertising()
    }

    private fun requestLockHistory(lockId: UUID, pageNumber: Int) {
        val networkServiceIntent = Intent(context, NetworkService::class.java)
        networkServiceIntent.action = "com.nortafen.kevo.USER_GET_LOCK_HISTORY_ACTION"
        networkServiceIntent.putExtra("com.nortafen.kevo.LOCK_ID_KEY", lockId)
        // The page number is passed through as given; it is not checked here.
        networkServiceIntent.putExtra("com.nortafen.kevo.EVENT_PAGE_NUMBER", pageNumber)

        context.startServiceSafe(networkServiceIntent)
    }

    /**
     * Changes the name of a key for the current account.
     *
     * @param lockId Lock to change name of
     * @param name Updated name
     * @param permissionID ID of permission associated with key
     */
    fun editKeyName(lockId: UUID, name: String, permissionID: String) {
        NetworkManager.sendRequest(
                context,
                KevoLockChangeNameRequest(lockId, name, permissionID, lockAndPermissionStore)
        )
    }

    /**
     * Changes the permission type of a key.
     *
     * @param lockId Lock to change permissions on
     * @param permissionID Permission to change
     * @param permissionType New permission type
     */
    fun editKeyPermission(lockId: UUID, permissionID: String, permissionType: String) {
        NetworkManager.sendRequest(
                context,
                KevoLockChangeAdminEkeyPermissionRequest(lockId, permissionID, permissionType, lockAndPermissionStore)
        )
    }

    /**
     * Changes the schedule of a key for the current account.
     *
     * @param lockId Lock to change schedule of
     * @param permissionID Permission
     * @param startofSchedule Start of the schedule
     * @param endofSchedule End of the schedule
     */
    fun editKeySchedule(lockId: UUID, permissionID: String, startofSchedule: String, endofSchedule: String) {
        NetworkManager.sendRequest(
                context,
                KevoPermissionScheduleChangeRequest(lockId, permissionID, lockAndPermissionStore, startofSchedule, endofSchedule)
        )
    }
}
