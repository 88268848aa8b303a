/*
 * Exposes reader operations (pairing, listing, touch-to-open, firmware upgrade, settings
 * configuration and renaming) as RxJava streams built over a protocol callback registry. Most
 * streams come from Observable.create: each subscription registers one or more callbacks with
 * callbackManager and removes them when the emitter is cancelled, so a callback lives only as long
 * as its subscriber. Before a Bluetooth operation, optionalBluetoothErrorObservable is checked,
 * and when advertising is unavailable an AdvertiseException stream is returned instead. Pairing
 * sets uniKeyMobileDevice's pending command to pair for the stream's lifetime, posts the
 * enrollment to the admin server and stores the reader. It also pushes the new reader into
 * readerAddedSubject, which the observable getReaders merges into the lists it emits.
 */
package com.nortafen.sdk.commercial

import android.os.Bundle
import com.nortafen.sdk.ble.advertising.error.AdvertiseException
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource
import com.nortafen.sdk.commercial.model.Bluetooth
import com.nortafen.sdk.commercial.model.Reader
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice
import com.nortafen.sdk.commercial.network.admin.AdminClient
import com.nortafen.sdk.commercial.network.admin.values.Organization
import com.nortafen.sdk.commercial.network.wallet.values.Session
import com.nortafen.sdk.commercial.usecase.UpdateReaderName
import com.nortafen.sdk.commercial.values.AutoValueReader
import com.nortafen.sdk.commercial.values.ReaderValue
import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.common.ExceptionType
import com.nortafen.sdk.common.Pair
import com.nortafen.sdk.common.UniKeyException
import com.nortafen.sdk.common.persistence.UniKeyDatabase
import com.nortafen.sdk.common.rxadapter.Notification
import com.nortafen.sdk.common.sync.DataEvent
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory
import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.residential.persistence.SharedSecretBetweenLockAndMobileDeviceStore
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.BaseCallback
import com.nortafen.sdk.support.protocol.callback.CommandTimeoutCallback
import com.nortafen.sdk.support.protocol.callback.EstablishConnectionFailureCallback
import com.nortafen.sdk.support.protocol.callback.LockActionSuccessCallback
import com.nortafen.sdk.support.protocol.callback.LockEnrollBeginCallback
import com.nortafen.sdk.support.protocol.callback.LockEnrollFailedCallback
import com.nortafen.sdk.support.protocol.callback.LockEnrollSuccessCallback
import com.nortafen.sdk.support.protocol.callback.LockSettingsUpdateCallback
import com.nortafen.sdk.support.protocol.callback.ProtocolMachineDisconnectCallback
import com.nortafen.sdk.support.protocol.callback.TouchToOpenBeginCallback
import com.nortafen.sdk.support.protocol.callback.UPCErrorResultCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockEnrollResult
import com.nortafen.sdk.support.protocol.callback.model.UPCErrorResult
import com.nortafen.sdk.support.protocol.machinedelegateimpl.LockSettingsQueryResultCallback
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings
import com.nortafen.sdk.support.protocol.model.HardwareInfo
import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/**
 * As a singleton, one instance holds readerAddedSubject, so a reader paired through any caller
 * reaches every open subscription of the observable getReaders.
 */
@Singleton
class ReaderService @Inject internal constructor(
    private val bluetooth: Bluetooth,
    internal val callbackManager: UniKeyProtocolCallbackManager,
    internal val uniKeyMobileDevice: UniKeyMobileDevice,
    private val adminClient: AdminClient,
    private val sdkDataStore: SdkDataStore,
    private val readerSyncedDataSource: ReaderSyncedDataSource,
    private val uniKeyDatabase: UniKeyDatabase,
    internal val advertisingService: AdvertisingService,
    private val updateReaderName: UpdateReaderName) {

    /**
     * A PublishSubject replays nothing, so it only carries readers added after a getReaders scan
     * has subscribed to it. ReaderListMergeBiFunction folds each of them into the current list.
     */
    private val readerAddedSubject = PublishSubject.create<Reader>()

    /**
     * Subscribes on the io scheduler and delivers on the Android main thread. Used by updateName.
     */
    private fun applyCompletableSchedulers(): CompletableTransformer {
        return CompletableTransformer {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Observable version of the same io-to-main-thread switch, used by both getReaders overloads
     * and by upgrade.
     */
    private fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Emits BEGUN for each enroll-begin callback. The bundle is only logged, and a null bundle is
     * replaced by an empty one because RxJava emitters reject null values.
     */
    private fun getLockEnrollBeginObservable(): Observable<Reader.EnrollmentState> {
        return Observable.create(CallbackManagerAdapterObservableOnSubscribe(
                object : BaseCallbackFactory<Bundle, LockEnrollBeginCallback> {
                    override fun make(emitter: ObservableEmitter<Bundle>): LockEnrollBeginCallback {
                        return object : LockEnrollBeginCallback {
                            override fun onResult(bundle: Bundle?) {
                                Unilog.v(UnikeyLogTags.BLUETOOTH_STATE, "enrollBegan callback called with: bundle = [$bundle]")
                                emitter.onNext(bundle ?: Bundle())
                            }
                        }
                    }
                }
        )).map<Reader.EnrollmentState> { Reader.EnrollmentState.BEGUN }
    }

    /**
     * Never emits a value: a failed-enrollment callback ends the stream with
     * LockEnrollFailedException, and through the merge in getPairObservable that fails the whole
     * pairing stream.
     */
    private fun getLockEnrollFailedObservable(): Observable<Reader.EnrollmentState> {
        return Observable.create { e ->
            val failedCallback = object: LockEnrollFailedCallback {
                override fun onResult(bundle: Bundle) {
                    Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "onResult() called with: bundle = [$bundle]")
                    // Bundle.getInt returns 0 when the key is absent, so a missing code falls to
                    // UNKNOWN. Example: -11 gives ALREADY_PAIRED, and 0 or any other code gives
                    // UNKNOWN.
                    val errorCode = bundle.getInt("com.nortafen.kevo.CERT_RESULT_KEY")
                    val reason: LockEnrollFailedException.Reason =
                        if (errorCode == -11)
                            LockEnrollFailedException.Reason.ALREADY_PAIRED
                        else
                            LockEnrollFailedException.Reason.UNKNOWN
                    e.onError(LockEnrollFailedException(reason))
                }
            }

            callbackManager.addCallback(failedCallback)


            // Runs on dispose and after the error, so the failed-enrollment callback is removed
            // from the manager in both cases.
            e.setCancellable { callbackManager.removeCallback(failedCallback) }
        }
    }

    /**
     * Emits the first success result and completes at once. Completion triggers the adapter's
     * cancellable, which unregisters the callback, so a subscription sees at most one enrollment
     * result.
     */
    private fun getLockEnrollResultObservable(): Observable<LockEnrollResult> {
        return Observable.create(CallbackManagerAdapterObservableOnSubscribe(
                object: BaseCallbackFactory<LockEnrollResult, LockEnrollSuccessCallback>{
                    override fun make(emitter: ObservableEmitter<LockEnrollResult>): LockEnrollSuccessCallback {
                        return object : LockEnrollSuccessCallback {
                            override fun onResult(lockEnrollResult: LockEnrollResult) {
                                Unilog.v(UnikeyLogTags.BLUETOOTH_STATE, "lockEnrollResult callback called with: lockenrollresult = [$lockEnrollResult]")
                                emitter.onNext(lockEnrollResult)
                                emitter.onComplete()
                            }
                        }
                    }

                }
        ))
    }

    /**
     * Chains the work after a successful enrollment. The name is attached to the result, the admin
     * server pairs the session, getReaders subscribers get the reader through readerAddedSubject,
     * and the reader is persisted. NOTIFIED_SERVER is emitted only after the store completes, and
     * a failure at any step errors the pairing stream.
     */
    private fun getLockEnrollSuccessObservable(sharedLockEnrollResultObservable: Observable<LockEnrollResult>, name: String, organization: Organization): Observable<Reader.EnrollmentState> {
        return sharedLockEnrollResultObservable.flatMapSingle { lockEnrollResult ->
            makeNameEnrollmentObservable(lockEnrollResult, name)
        }.flatMapSingle { stringLockEnrollResultPair ->
            makeCreateLock(stringLockEnrollResultPair, organization)
        }.doOnNext {
            Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "notifying getReaders consumers of new reader")
            readerAddedSubject.onNext(it)
        }.flatMapCompletable {
            readerSyncedDataSource.store(it)
        }.andThen(Observable.just(Reader.EnrollmentState.NOTIFIED_SERVER))
    }

    /**
     * Merges the four enrollment sources, and take(3) ends the stream after three states. In the
     * expected run these are BEGUN from the begin callback, PAIRED when the result arrives, and
     * NOTIFIED_SERVER once the server call and store finish. The disposal done by take then
     * unregisters every callback.
     */
    private fun getPairObservable(sharedLockEnrollResultObservable: Observable<LockEnrollResult>, readerName: String, organization: Organization): Observable<Reader.EnrollmentState>{
        return getLockEnrollBeginObservable()
                .mergeWith(getLockEnrollFailedObservable())
                .mergeWith(getPairedStateObservable(sharedLockEnrollResultObservable))
                .mergeWith(getLockEnrollSuccessObservable(sharedLockEnrollResultObservable, readerName, organization))
                .take(3)
                .doOnSubscribe {
                    // The pair command is pending only while subscribed. doFinally restores
                    // lock/unlock on completion, error, timeout or dispose alike.
                    uniKeyMobileDevice.setPendingLockCommandAsPair()
                }.doFinally {
                    uniKeyMobileDevice.setPendingLockCommandAsLockUnlock()
                }
    }

    /**
     * Maps the same shared result to PAIRED. It is emitted immediately, while the success branch
     * is still waiting on the server.
     */
    private fun getPairedStateObservable(sharedLockEnrollResultObservable: Observable<LockEnrollResult>): Observable<Reader.EnrollmentState>{
        return sharedLockEnrollResultObservable
                .map { _ -> Reader.EnrollmentState.PAIRED };
    }

    /**
     * Builds a Session from the chosen name and the enrollment certificates and version, with an
     * empty string and 0 before the organization id. It pairs that session with the admin server
     * on the io scheduler, saves the returned permission, and maps the result to a new Reader for
     * the enrolled lock id.
     */
    private fun makeCreateLock(stringLockEnrollResultPair: Pair<String, LockEnrollResult>, organization: Organization) : Single<Reader>{
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "makeCreateLockMaybe() called with: stringLockEnrollResultPair = [makeCreateLockMaybe() called with: stringLockEnrollResultPair = [$stringLockEnrollResultPair], organization = [$organization]")
        val name = stringLockEnrollResultPair.first
        val lockEnrollResult = stringLockEnrollResultPair.second
        val store: SharedSecretBetweenLockAndMobileDeviceStore = sdkDataStore

        val session = Session(
                name,
                lockEnrollResult.hardwareCert.asBase64EncodedString(),
                lockEnrollResult.deviceCert,
                lockEnrollResult.deviceVersion,
                lockEnrollResult.sessionCert,
                "", 0, organization.id)


        return adminClient
                .pair(lockEnrollResult.lockId, session)
                .subscribeOn(Schedulers.io())
                .flatMap<Notification> { postReaderSessionsResponse ->
                    val permission = postReaderSessionsResponse.permission
                    Unilog.v(UnikeyLogTags.DATA_STATE, "storing permission from server")
                    // Clears any stored shared secret for this lock id in a separate subscription
                    // whose success and error are both ignored. It is not awaited before the
                    // permission is saved.
                    store.getClearSharedSecretBetweenLockAndMobileDeviceSingle(lockEnrollResult.lockId).subscribe({ }, { })

                    // A response without a permission throws here, and that exception errors the
                    // pairing stream.
                    uniKeyDatabase.savePermission(permission!!)
                    Single.just(Notification)
                }.map<Reader> { aVoid ->
                    Unilog.v("mapping to reader")
                    // The reader value uses the enrolled lock id as its id, the chosen name, a
                    // newly created Organization holding the same id and name, the device version,
                    // an empty string and false.
                    val value = AutoValueReader.create(
                            lockEnrollResult.lockId,
                            name,
                            Organization.create(organization.id, organization.name),
                            lockEnrollResult.deviceVersion,
                            "",
                            false)
                    // The reader receives the service's callbackManager and the current Bluetooth
                    // status observable, as the list conversion does for stored readers.
                    Reader(value, callbackManager, bluetooth.statusObservable())
                }
    }

    /**
     * Bundles the name with the enrollment result so the next flatMapSingle step receives both as
     * one value.
     */
    private fun makeNameEnrollmentObservable(lockEnrollResult: LockEnrollResult, name: String): Single<Pair<String, LockEnrollResult>>{
        return Single.just(Pair(name, lockEnrollResult));
    }

    /**
     * Runs one configure session, doing its work on subscribe. It stops advertising, connects to
     * the reader hardware by UUID and registers five callbacks. Query and update results are
     * emitted as settings lists, while a disconnect, a connection failure or a command timeout
     * ends the stream with an error. Nothing in the stream completes it, so the caller ends a
     * session by disposing, which runs the cancellable.
     */
    private fun makeUpdatedSettingsObservable(pendingSettings: PendingSettings, uuid: UUID): Observable<List<DeviceSetting>> {
        return Observable.create { e ->
            Unilog.i("qWren Creating Updated Settings Observable")
            // The flag returned by stop() is kept so that the cancellable restarts advertising
            // only when the flag was true.
            val prevAdvState = advertisingService.stop()
            uniKeyMobileDevice.connectToHardwareDevice(uuid)
            val lockSettingsQueryResultCallback = object : LockSettingsQueryResultCallback {
                override fun onResult(value: List<DeviceSetting>) {
                    Unilog.i("qWren LockSettings Query Result Value: $value")
                    e.onNext(value)
                }
            }

            val lockSettingsUpdateCallback = object : LockSettingsUpdateCallback {
                override fun onResult(value: List<DeviceSetting>) {
                    Unilog.i("qWren LockSettings Update Result Value: $value")
                    e.onNext(value)
                }
            }

            val protocolMachineDisconnectCallback = object: ProtocolMachineDisconnectCallback {
                override fun onResult(result: UUID?) {
                    Unilog.i("qWren ProtocolMachine Disconnect Current  UUID: $uuid")
                    Unilog.i("qWren ProtocolMachine Disconnect Callback UUID: $result")
                    // Skips the error once the subscriber has disposed, so it is not delivered to
                    // RxJava's global error handler.
                    if (!e.isDisposed) {
                        Unilog.e("qWren ProtocolMachine Disconnect error: ${UniKeyException(ExceptionType.UNEXPECTED_DISCONNECT)}")
                        e.onError(com.nortafen.sdk.common.UniKeyException(ExceptionType.UNEXPECTED_DISCONNECT))
                    }
                }
            }

            val establishConnectionFailureCallback = object : EstablishConnectionFailureCallback {
                override fun onResult(value: Void?) {
                    // Same disposed guard as the disconnect callback, here for a failed connection
                    // attempt.
                    if (!e.isDisposed) {
                        Unilog.e("qWren EstablishConnection Failure: ${UniKeyException(ExceptionType.FAILED_TO_CONNECT)}")
                        e.onError(com.nortafen.sdk.common.UniKeyException(ExceptionType.FAILED_TO_CONNECT))
                    }
                }
            }

            val commandTimeoutCallback = object : CommandTimeoutCallback {
                override fun onResult(result: Unit) {
                    e.onError(IllegalAccessError("Reader Connection Timeout"))
                }
            }

            callbackManager.addCallback(lockSettingsQueryResultCallback)
            callbackManager.addCallback(protocolMachineDisconnectCallback)
            callbackManager.addCallback(lockSettingsUpdateCallback)
            callbackManager.addCallback(establishConnectionFailureCallback)
            callbackManager.addCallback(commandTimeoutCallback)

            // Runs on dispose or after an error. It removes all five callbacks, finishes the
            // pending settings, stops scanning and, when advertising was on before the session,
            // starts it again.
            e.setCancellable {
                callbackManager.removeCallback(lockSettingsQueryResultCallback)
                callbackManager.removeCallback(lockSettingsUpdateCallback)
                callbackManager.removeCallback(protocolMachineDisconnectCallback)
                callbackManager.removeCallback(commandTimeoutCallback)
                callbackManager.removeCallback(establishConnectionFailureCallback)
                pendingSettings.finish()
                uniKeyMobileDevice.stopScanning()
                Unilog.i("qWren Previous Advertising State: $prevAdvState")
                if (prevAdvState) {
                    advertisingService.start()
                    Unilog.i("qWren Starting Advertising")
                }
            }
        }
    }

    /**
     * Starts advertising only when isAdvertising is false and does nothing otherwise.
     */
    private fun makeUpdatedSettingsPublishSubject(uuid: UUID) {
        if (!advertisingService.isAdvertising) {
            advertisingService.start()
        }
    }

    /**
     * Returns an error observable when advertising is not available, otherwise null.
     */
    private fun <T> optionalBluetoothErrorObservable(): Observable<T>? {
        // Callers treat null as the signal to build their own stream, and otherwise return this
        // one unchanged. Its subscribers then receive AdvertiseException immediately.
        if (!bluetooth.isAdvertisingAvailable) {
            Unilog.e("qWren Bluetooth Error Observable: Not available")
            return Observable.error(AdvertiseException())
        }
        return null
    }

    fun disableTouchToOpen() {
        uniKeyMobileDevice.disableTTO()
    }

    /**
     * Sets the lock/unlock pending command first, as the pairing stream's doFinally does, and then
     * enables touch-to-open.
     */
    fun enableTouchToOpen() {
        uniKeyMobileDevice.setPendingLockCommandAsLockUnlock()
        uniKeyMobileDevice.enableTTO()
    }

    /**
     * Convenience method. This is equivalent to getting the list of readers from [.getReaders]
     * and searching the list for the a matching id.
     */
    fun getReader(organization: Organization, readerId: UUID): Observable<DataEvent<Reader>> {
        // Emits a single-reader DataEvent for each list event that contains the id, keeping that
        // list's source and error. List events without the reader produce nothing, so an absent id
        // gives a stream that never emits.
        return getReaders(organization)
                .flatMap { readerListDataEvent ->
                    Observable.fromIterable<Reader>(readerListDataEvent.data)
                            .filter { reader -> reader.id == readerId }
                            .map { reader -> DataEvent<Reader>(reader, readerListDataEvent.from, readerListDataEvent.error) }
                }
    }

    /**
     * Single.fromObservable needs exactly one item. No matching reader gives
     * NoSuchElementException, and more than one match across the filtered events gives
     * IllegalArgumentException.
     */
    fun getReader(organization: Organization, readerId: UUID, fromNetwork: Boolean = false): Single<DataEvent<Reader>> {
        return Single.fromObservable(
                getReaders(organization, fromNetwork).toObservable()
                        .flatMap { readerListDataEvent ->
                            Observable.fromIterable<Reader>(readerListDataEvent.data)
                                    .filter { reader -> reader.id == readerId }
                                    .map { reader -> DataEvent<Reader>(reader, readerListDataEvent.from, readerListDataEvent.error) }
                        })
    }

    /**
     * Gets the list of readers for the given organization.
     */
    fun getReaders(organization: Organization): Observable<DataEvent<List<Reader>>> {
        // Converts stored or network reader values into Reader models, and an empty source becomes
        // one empty list tagged SOURCE. Each list event then starts a scan over
        // readerAddedSubject. The scan first emits the list itself, then one merged list tagged UI
        // for each reader paired afterwards.
        return readerSyncedDataSource.getReaders(organization)
                .flatMap(FlatMapReaderValuesToReaderModelsFunction(callbackManager, bluetooth))
                .defaultIfEmpty(DataEvent(arrayListOf(), SyncedDataSourceObservableFactory.From.SOURCE))
                .flatMap { readersFromPair -> readerAddedSubject.scan(readersFromPair, ReaderListMergeBiFunction()) }
                .compose(applySchedulers())
    }

    /**
     * Keeps only network events when fromNetwork is true and only stored events otherwise. Zero
     * such events gives NoSuchElementException and more than one gives IllegalArgumentException.
     * readerAddedSubject is not consulted, so later pairings are not included.
     */
    fun getReaders(organization: Organization, fromNetwork: Boolean = false): Single<DataEvent<List<Reader>>> {
        return Single.fromObservable(
                readerSyncedDataSource.getReaders(organization)
                        .filter { readersFromPair -> readersFromPair.from == if (fromNetwork) SyncedDataSourceObservableFactory.From.SOURCE else SyncedDataSourceObservableFactory.From.STORE }
                        .flatMap(FlatMapReaderValuesToReaderModelsFunction(callbackManager, bluetooth))
                        .compose(applySchedulers())
        )
    }

    /**
     * observable isn't hot
     */
    fun pair(readerName: String, organization: Organization): Observable<Reader.EnrollmentState> {

        // share() lets the PAIRED mapping and the server branch use one success-callback
        // registration and receive the same result. Without it, each would register a callback of
        // its own.
        val lockEnrollResultObservable = getLockEnrollResultObservable().share()
        var returnObservable: Observable<Reader.EnrollmentState>?
        if ((optionalBluetoothErrorObservable<Reader.EnrollmentState>()).also{returnObservable = it} == null) {
            // timeout errors the stream when 60 s pass without an item since subscription or the
            // last state. The disposal that follows runs doFinally and unregisters the callbacks.
            returnObservable = getPairObservable(lockEnrollResultObservable, readerName, organization)
                    .timeout(60, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())

            // make sure advertising is on
            advertisingService.start()
        }
        // Both branches assign returnObservable, so the non-null assertion holds.
        return returnObservable!!
    }

    /**
     * Merges three callback-backed streams into touch-to-open states. None of them completes, so
     * the result runs until disposed, and disposing unregisters all three callbacks.
     */
    fun touchToOpen(): Observable<TouchToOpenAttempt> {
        val beginObservable = Observable.create<TouchToOpenAttempt>(CallbackManagerAdapterObservableOnSubscribe(
                object : BaseCallbackFactory<TouchToOpenAttempt, TouchToOpenBeginCallback> {
                    override fun make(emitter: ObservableEmitter<TouchToOpenAttempt>): TouchToOpenBeginCallback {
                        return object : TouchToOpenBeginCallback {
                            override fun onResult(value: Void?) {
                                emitter.onNext(TouchToOpenAttempt.BEGIN)
                            }
                        }
                    }
                }
        ))

        val credentialPresentObservable = Observable.create<TouchToOpenAttempt>(CallbackManagerAdapterObservableOnSubscribe(
                object : BaseCallbackFactory<TouchToOpenAttempt, LockActionSuccessCallback> {
                    override fun make(emitter: ObservableEmitter<TouchToOpenAttempt>): LockActionSuccessCallback {
                        return object : LockActionSuccessCallback {
                            /**
                             * Any lock-action success is reported as CREDENTIAL_PRESENTED, and the
                             * hardware info is not read.
                             */
                            override fun onResult(info: HardwareInfo?) {
                                emitter.onNext(TouchToOpenAttempt.CREDENTIAL_PRESENTED)
                            }
                        }
                    }
                }
        ))

        val upcErrorResultCallbackObservable = Observable.create<TouchToOpenAttempt>(CallbackManagerAdapterObservableOnSubscribe(
                object : BaseCallbackFactory<TouchToOpenAttempt, UPCErrorResultCallback> {
                    override fun make(emitter: ObservableEmitter<TouchToOpenAttempt>): UPCErrorResultCallback {
                        return object : UPCErrorResultCallback {
                            override fun onResult(result: UPCErrorResult) {
                                // only touch-to-open begin command errors are of interest
                                if (result.commandType == null || result.commandType == null || result.commandType != 16.toByte())
                                    return

                                // Example: command type 16 with result code -13 or -16 emits
                                // INVALID_CREDENTIAL, and 300 emits MISSING_CREDENTIAL. Any other
                                // code emits nothing.
                                when (result.resultCode) {
                                    -16, -13 -> emitter.onNext(TouchToOpenAttempt.INVALID_CREDENTIAL)
                                    300 -> emitter.onNext(TouchToOpenAttempt.MISSING_CREDENTIAL)
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                }
        ))

        // As in pair, advertising and touch-to-open are switched on when the method is called, not
        // when the returned stream is subscribed. Both are skipped when advertising is
        // unavailable.
        val observable = optionalBluetoothErrorObservable<TouchToOpenAttempt>()
        if (observable == null) {
            val returnObservable = Observable
                    .merge(
                            beginObservable,
                            credentialPresentObservable,
                            upcErrorResultCallbackObservable
                    )

            // make sure advertising is on
            advertisingService.start()
            uniKeyMobileDevice.enableTTO()
            return returnObservable
        }
        return observable
    }

    /**
     * BEGIN and CREDENTIAL_PRESENTED come from the begin and lock-action callbacks. The last two
     * come from error result codes of the touch-to-open begin command.
     */
    enum class TouchToOpenAttempt {
        BEGIN,
        CREDENTIAL_PRESENTED,
        INVALID_CREDENTIAL,
        MISSING_CREDENTIAL
    }

    /**
     * Passes the organization id, reader id and new name to UpdateReaderName, subscribing on io
     * and completing on the main thread.
     */
    fun updateName(organization: Organization, readerId: UUID, readerName: String): Completable {
        return updateReaderName.invoke(organization.id, readerId, readerName)
                .compose(applyCompletableSchedulers())
    }

    /**
     * Throws synchronously, before any stream exists, when no upgrade is available.
     * setPendingLockCommandAsUpdate is called before the Bluetooth check, so it runs even when the
     * error stream is returned.
     */
    @Throws(UniKeyException::class)
    fun upgrade(reader: Reader, onProgressUpdateListener: OnProgressUpdateListener?): Observable<Reader.UpgradeState> {
        if (!reader.isUpgradeAvailable) {
            throw UniKeyException(ExceptionType.UPGRADE_UNAVAILABLE)
        }
        val observable = uniKeyMobileDevice.setPendingLockCommandAsUpdate(reader, onProgressUpdateListener)
        val returnObservable = optionalBluetoothErrorObservable<Reader.UpgradeState>()
        if (returnObservable == null) {
            return observable.compose(applySchedulers())
        }
        return returnObservable
    }


    /**
     * The advertising check runs first, so nothing is sent to the device when advertising is
     * unavailable. Otherwise the caller's settings are forwarded to PendingSettings at once, by a
     * subscription that is separate from the returned stream.
     */
    fun configure(settingsFromMobileDevice: Observable<DeviceSetting>, reader: Reader): Observable<List<DeviceSetting>> {
        val returnObservable: Observable<List<DeviceSetting>>? = optionalBluetoothErrorObservable<List<DeviceSetting>> ()
        if (returnObservable != null) return returnObservable

        // The same PendingSettings is finished by PendingSettingsObserver when the caller's
        // settings end, and by the session's cancellable when the returned stream is disposed.
        val pendingSettings = uniKeyMobileDevice.setPendingLockCommandAsConfigure(reader.id)

        // we need to pass the settings to pending settings when it publishes settings to us.
        settingsFromMobileDevice.subscribe(PendingSettingsObserver(pendingSettings, uniKeyMobileDevice))

        return returnObservable ?: makeUpdatedSettingsObservable(pendingSettings, reader.id)
    }

    /**
     * Takes the same steps as configure in another order. The configure command and the settings
     * subscription are set up before the advertising check, so both happen even when the error
     * stream is returned.
     */
    fun configureFix(settingsFromMobileDevice: Observable<DeviceSetting>, reader: Reader): Observable<List<DeviceSetting>> {
        val pendingSettings = uniKeyMobileDevice.setPendingLockCommandAsConfigure(reader.id)

        // we need to pass the settings to pending settings when it publishes settings to us.
        settingsFromMobileDevice.subscribe(PendingSettingsObserver(pendingSettings, uniKeyMobileDevice))

        val returnObservable: Observable<List<DeviceSetting>>? = optionalBluetoothErrorObservable<List<DeviceSetting>> ()
        return returnObservable ?: makeUpdatedSettingsObservable(pendingSettings, reader.id)
    }

    /**
     * Returns a new BehaviorSubject with no initial value on every call.
     */
    fun configureSettings(organization: Organization, readerId: UUID): Subject<List<DeviceSetting>> {
        return BehaviorSubject.create<List<DeviceSetting>>()
    }
    /**
     * Ends the pairing stream with an error whose message is taken from the chosen Reason.
     */
    class LockEnrollFailedException(val reason: Reason) : Throwable(reason.message) {

        enum class Reason(val message: String) {
            ALREADY_PAIRED("Reader Pairing Failed: Reader Is Already Paired!"),
            UNKNOWN("Reader Pairing Failed: Reason Unknown")
        }
    }

    /**
     * Passed through upgrade to setPendingLockCommandAsUpdate along with the reader.
     */
    interface OnProgressUpdateListener {
        fun onProgressUpdate(percentage: Int)
    }

    /**
     * Adds each setting from the caller to PendingSettings, and on completion or error finishes
     * them and stops scanning. onSubscribe keeps no Disposable, so this subscription cannot be
     * cancelled from here.
     */
    private class PendingSettingsObserver(private val pendingSettings: PendingSettings, private val uniKeyMobileDevice: UniKeyMobileDevice) : Observer<DeviceSetting> {

        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(deviceSetting: DeviceSetting) {
            pendingSettings.add(deviceSetting)
        }

        private fun terminateConnection() {
            pendingSettings.finish()
            uniKeyMobileDevice.stopScanning()
        }

        override fun onError(e: Throwable) {
            terminateConnection()
        }

        override fun onComplete() {
            terminateConnection()
        }
    }

    /**
     * Converts a data event of stored reader values into Reader models, one per value, each given
     * a fresh observable from the provider. A null list is passed on as a null list with the same
     * source.
     */
    private class FlatMapReaderValuesToReaderModelsFunction(
            private val callbackManager: UniKeyProtocolCallbackManager,
            private val bluetoothDisabledObservableProvider: @JvmSuppressWildcards Provider<Observable<Notification>>) : Function<DataEvent<List<ReaderValue>>, Observable<DataEvent<List<Reader>>>> {

        override fun apply(readersFromPair: DataEvent<List<ReaderValue>>): Observable<DataEvent<List<Reader>>> {
            return if (readersFromPair.data != null) {
                Observable
                        .fromIterable<ReaderValue>(readersFromPair.data)
                        .map<Reader> { readerValue -> Reader(readerValue, callbackManager, bluetoothDisabledObservableProvider.get()) }
                        .toList()
                        .map { readers -> DataEvent(readers, readersFromPair.from) }
                        .toObservable()
            } else {
                Observable.just(DataEvent(null, readersFromPair.from))
            }
        }
    }

    /**
     * Accumulator for the scan in getReaders. A reader with a new id is appended, and a reader
     * whose id is already listed replaces the old entry.
     */
    private class ReaderListMergeBiFunction : BiFunction<DataEvent<List<Reader>>, Reader, DataEvent<List<Reader>>> {
        private fun hasReaderWithId(readers: List<Reader?>, reader: Reader): Boolean {
            return readerWithId(readers, reader.id) != null
        }

        private fun readerWithId(readers: List<Reader?>, uuid: UUID?): Reader? {
            for (reader in readers) {
                if (reader!!.id == uuid) {
                    return reader
                }
            }

            return null
        }

        /**
         * The old entry is removed and the new one appended, so order changes. Example: [A, B, C]
         * with B' carrying B's id gives [A, C, B'].
         */
        private fun replaceReader(readers: MutableList<Reader>, reader: Reader) {
            val readerById = readerWithId(readers, reader.id)
            if (readerById != null) {
                readers.remove(readerById)
            }

            readers.add(reader)
        }

        override fun apply(readerListDataEvent: DataEvent<List<Reader>>, reader: Reader): DataEvent<List<Reader>> {
            // The incoming list is copied and the copy modified. The copy is returned in a
            // new event tagged From.UI.
            val readers = readerListDataEvent.data.orEmpty().toMutableList()
            if (!hasReaderWithId(readers, reader)) {
                readers.add(reader)
            } else {
                replaceReader(readers, reader)
            }

            // Every merged list is tagged UI, whatever the source of the seed list.
            return DataEvent(readers, SyncedDataSourceObservableFactory.From.UI)
        }
    }

    /**
     * Builds a callback bound to one subscriber's emitter, so each subscription gets its own
     * callback instance.
     */
    internal interface BaseCallbackFactory<T, U: BaseCallback<*>> {
        fun make(emitter: ObservableEmitter<T>): U
    }

    /**
     * Inner class so it can reach the service's callbackManager. Each subscription registers a
     * fresh callback and unregisters it on cancel, which covers disposal and terminal events sent
     * through the emitter.
     */
    internal inner class CallbackManagerAdapterObservableOnSubscribe<T, U: BaseCallback<*>>(private val baseCallbackFactory: BaseCallbackFactory<T, U>) : ObservableOnSubscribe<T> {

        override fun subscribe(e: ObservableEmitter<T>) {
            val baseCallback = baseCallbackFactory.make(e)

            callbackManager.addCallback(baseCallback)

            e.setCancellable { callbackManager.removeCallback(baseCallback) }
        }
    }

}
