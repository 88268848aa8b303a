/*
 * Acts as the mobile-device data source for commercial readers: it decides which command the
 * Bluetooth exchange will send next and supplies firmware, certificate and upgrade data to it.
 * Most methods only swap the command held by the injected PendingCommandsBuilder and start or stop
 * the scan. Between calls the instance keeps the fetched upgradeInfo, the current PendingSettings
 * and a TTO-cancel flag. A firmware update chains the reader's upgrade stream, a delayed bolt
 * query that checks the new version, and a server report of that version, then returns the builder
 * to the lock/unlock command, which also clears upgradeInfo.
 */
package com.nortafen.sdk.commercial.bluetooth;

import android.content.Context;
import android.util.Base64;

import com.nortafen.sdk.commercial.ReaderService;
import com.nortafen.sdk.commercial.model.LockUpgradeFailedException;
import com.nortafen.sdk.commercial.model.Reader;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.commercial.network.admin.AdminClient;
import com.nortafen.sdk.commercial.network.admin.values.ReaderVersionInfo;
import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.residential.GetBoltPosition;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.PersistenceDataDelegate;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockVerifyPermissionCallback;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.HardwareInfo;
import com.nortafen.sdk.support.protocol.model.commands.Command;
import com.nortafen.sdk.support.protocol.model.commands.CommandValue;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder;
import com.nortafen.sdk.support.protocol.model.commands.SetSettingsCommand;

import dagger.Lazy;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

@Singleton
public class DataDelegateUniKeyMobileDevice extends PersistenceDataDelegate implements UniKeyMobileDevice {

    private static final int UPC_FIRMWARE_CHUNK_SIZE = 900;

    /**
     * Set when an update's upgrade info arrives and reset to null whenever the lock/unlock command
     * is restored; the three getUpgrade methods return null while it is unset.
     */
    private UniKeyMobileDevice.UpgradeInfo upgradeInfo;

    //region Pending Commands

    private final Command firmwareStartCommand = new CommandValue((byte) -101);
    /**
     * isTtoCancelled is passed as a bound method reference, so shouldCancelTTO is read each time
     * the command calls it rather than captured when the command is built.
     */
    private final Command lockToggleCommand = new CommandValue((byte) 16, this::isTtoCancelled);
    private final Command enrollCommand = new CommandValue((byte) 21);

    /**
     * Holds the last settings object returned by setPendingLockCommandAsConfigure; it is finished
     * before a new one replaces it.
     */
    private PendingSettings pendingSettings;

    //endregion

    //region Injected Services
    private final UniKeyCertificateStore certificateStore;
    private final IBluetoothServiceClient bluetoothServiceClient;
    private final UniKeyMobileDevice.UpgradeInfoSource upgradeInfoSource;
    private final PendingCommandsBuilder pendingCommandsBuilder;
    private final AdminClient adminClient;
    //endregion

    private boolean shouldCancelTTO = false;

    /**
     * Context, account provider, the lazily resolved LockManager and the database go to
     * PersistenceDataDelegate; the remaining dependencies are kept in this class.
     */
    @Inject DataDelegateUniKeyMobileDevice(Context context,
                                           AccountProvider accountProvider,
                                           IBluetoothServiceClient bluetoothServiceClient,
                                           UniKeyCertificateStore certificateStore,
                                           UpgradeInfoSource upgradeInfoSource,
                                           PendingCommandsBuilder commandsBuilder,
                                           AdminClient adminClient,
                                           Lazy<LockManager> lockManager,
                                           Database database) {
        super(context, accountProvider, lockManager, database);

        this.certificateStore = certificateStore;
        this.bluetoothServiceClient = bluetoothServiceClient;
        this.upgradeInfoSource = upgradeInfoSource;
        this.pendingCommandsBuilder = commandsBuilder;
        this.adminClient = adminClient;
    }

    @Override
    public void connectToHardwareDevice(UUID hardwareDeviceId) {
        bluetoothServiceClient.startScan(hardwareDeviceId);
    }

    @Override
    public void disableTTO() {
        Unilog.v(UnikeyLogTags.UNIKEY_SDK, "Disabling TTO");
        // Only the flag changes here; the pending command is left as it is, and the toggle command
        // sees the new value the next time it calls isTtoCancelled.
        shouldCancelTTO = true;
    }

    @Override
    public void enableTTO() {
        Unilog.v(UnikeyLogTags.UNIKEY_SDK, "Enabling TTO");
        // Restoring lock/unlock first also sets upgradeInfo to null, so the upgrade getters return
        // null after TTO is enabled.
        setPendingLockCommandAsLockUnlock();
        shouldCancelTTO = false;
    }

    @Override
    public PendingSettings getPendingSettings() {
        return this.pendingSettings;
    }

    @Override
    public Maybe<List<String>> getServerTimingInfoCertMaybe() {
        // Completes without emitting a value, so subscribers receive no timing certificate from
        // this delegate.
        return Maybe.empty();
    }

    @Override
    public int getUPCFirmwareChunkSize() {
        return UPC_FIRMWARE_CHUNK_SIZE;
    }

    @Override
    public byte[] getUpgradeHeader() {
        return upgradeInfo == null ? null : upgradeInfo.getUpgradeHeader();
    }

    @Override
    public byte[] getUpgradeImage() {
        return upgradeInfo == null ? null : upgradeInfo.getUpgradeImage();
    }

    @Override
    public String getUpgradeVersion() {
        return upgradeInfo == null ? null : upgradeInfo.getUpgradeVersion();
    }

    @Override
    public byte[] getWebServerPublicCert() {
        // A stored certificate string is Base64-decoded with DEFAULT flags; when none is stored
        // the caller gets an empty array rather than null.
        if (certificateStore.getServerPublicCertificate() != null) {
            return Base64.decode(certificateStore.getServerPublicCertificate(), Base64.DEFAULT);
        }
        Unilog.e(UnikeyLogTags.DATA_CONTENTS, "Server public certificate not found!");
        return new byte[0];
    }

    @Override
    public PendingSettings setPendingLockCommandAsConfigure(UUID mobileDeviceId) {
        // Any earlier settings object is finished before it is replaced; on the first call
        // pendingSettings is null and nothing is finished.
        if (pendingSettings != null) {
            pendingSettings.finish();
        }

        SmartReaderPendingSettings settings = new SmartReaderPendingSettings();
        pendingSettings = settings;

        // The SetSettingsCommand wraps the same object this method returns, so the caller and the
        // command refer to one settings instance.
        pendingCommandsBuilder.setTargetCommands(new SetSettingsCommand(settings));
        return pendingSettings;
    }

    @Override
    public Single<HardwareInfo> setPendingLockCommandAsLockStatusQuery(Reader reader) {
        // doOnSubscribe runs on every subscription, retries included, so each attempt sets the
        // bolt query command again and restarts the scan. The scan is stopped on success, error or
        // disposal.
        return reader
            .queryBoltState()
            .doOnSubscribe(disposable -> startBoltQuery(reader, disposable))
            .doOnSuccess(this::onBoltQueryComplete)
            .doOnError(throwable -> bluetoothServiceClient.stopScan())
            .doOnDispose(bluetoothServiceClient::stopScan);
    }

    @Override
    public void setPendingLockCommandAsLockUnlock() {
        pendingCommandsBuilder.setCommands(lockToggleCommand);
        upgradeInfo = null;
    }

    @Override
    public void setPendingLockCommandAsPair() {
        pendingCommandsBuilder.setCommands(enrollCommand);

        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "enrollment interaction state");
    }

    @Override
    public Observable<Reader.UpgradeState> setPendingLockCommandAsUpdate(
        Reader reader, ReaderService.OnProgressUpdateListener progressListener) {

        // cache() runs the fetch once and replays its result, so the subscription below and
        // reader.upgrade share a single request instead of each starting one.
        Single<UpgradeInfo> upgradeInfoSingle = upgradeInfoSource
            .makeUpgradeInfoSingle(reader.getId().toString())
            .cache();

        // Subscribing here starts the fetch at once; on success upgradeInfo is stored and the
        // firmware-start command becomes pending, and on failure only a log line is written.
        upgradeInfoSingle.subscribe(this::onUpgradeInfoReceived, DataDelegateUniKeyMobileDevice::logFirmwareVersionError);

        String readerId = reader.getId().toString();

        Observable<Reader.UpgradeState> lockStatusQuery = makeLockStatusQueryObservable(reader);

        // concatWith subscribes each stage only after the previous one completes: upgrade states,
        // then the version check, then the server report. doOnComplete restores lock/unlock last,
        // after the report has read upgradeInfo; an error in any stage skips the later stages and
        // does not restore lock/unlock.
        return reader
            .upgrade(upgradeInfoSingle, progressListener)
            .concatWith(lockStatusQuery)
            .concatWith(getNotifyServerUpgradeStateObservable(readerId))
            .doOnComplete(this::setPendingLockCommandAsLockUnlock);
    }

    @Override
    public void stopScanning() {
        bluetoothServiceClient.stopScan();
    }

    @Override
    public void verifyLockPermission(UUID hardwareDeviceId,
                                     String signature,
                                     byte[] readerData,
                                     LockVerifyPermissionCallback verifyPermissionCallback) {
    }

    //region StatusQueryUtils

    private boolean isTtoCancelled(ConnectionInfo connectionInfo) {
        return shouldCancelTTO;
    }

    private Observable<Reader.UpgradeState> getNotifyServerUpgradeStateObservable(String readerId) {
        // defer postpones putUpgradeVersion until the stream reaches this stage, so it reads
        // upgradeInfo as stored by then rather than when setPendingLockCommandAsUpdate assembled
        // the chain.
        return Observable.defer(() -> putUpgradeVersion(readerId));
    }

    private static Reader.UpgradeState checkUpgradedImageVersion(Reader reader, HardwareInfo hardwareInfo) throws Exception {
        // Objects.equals makes the comparison null-safe: two nulls count as a match, while one
        // null is a mismatch and fails the update with IMAGE_NOT_VERIFIED.
        if (Objects.equals(reader.getUpgradedDeviceVersionString(), hardwareInfo.getDeviceVersion())) {
            return Reader.UpgradeState.IMAGE_VERIFIED;
        } else {
            throw new LockUpgradeFailedException(LockUpgradeFailedException.Reason.IMAGE_NOT_VERIFIED);
        }
    }

    /**
     * Only the arrival of a response matters; its body is ignored.
     */
    private static Reader.UpgradeState toNotifiedServerState(ResponseBody __) throws Exception {
        return Reader.UpgradeState.NOTIFIED_SERVER;
    }

    private ObservableSource putUpgradeVersion(String readerId) throws Exception {
        // The PUT runs on the io scheduler and its response is mapped to a single NOTIFIED_SERVER
        // emission.
        return adminClient.putReaderVersion(readerId, new ReaderVersionInfo(upgradeInfo.getUpgradeVersion()))
            .subscribeOn(Schedulers.io())
            .map(DataDelegateUniKeyMobileDevice::toNotifiedServerState)
            .toObservable();
    }

    private Observable<Reader.UpgradeState> makeLockStatusQueryObservable(Reader reader) {

        // The query starts 25 s after the upgrade stream completes, each attempt may run 10 s, and
        // retry(2) allows two resubscriptions, so the worst case before an error is 25 + 3 × 10 =
        // 55 s. Each retry passes through doOnSubscribe again and restarts the scan. The version
        // check is mapped after retry, so IMAGE_NOT_VERIFIED is not retried.
        return setPendingLockCommandAsLockStatusQuery(reader)
            .timeout(10, TimeUnit.SECONDS)
            .retry(2)
            .delaySubscription(25, TimeUnit.SECONDS)
            .map(hardwareInfo -> checkUpgradedImageVersion(reader, hardwareInfo))
            .toObservable();
    }

    private void startBoltQuery(Reader reader, Disposable disposable) throws Exception {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,"bolt query interaction state");

        // The bolt-position command is set before the scan starts, so it is already in place when
        // scanning begins.
        pendingCommandsBuilder.setTargetCommands(new GetBoltPosition());

        Unilog.d(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,"initiating connection for bolt query");
        bluetoothServiceClient.startScan(reader.getId());
    }

    private void onBoltQueryComplete(HardwareInfo __) throws Exception {
        Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,"closing central connection after bolt query");
        bluetoothServiceClient.stopScan();
    }

    //endregion

    //region Failure/Success Handlers

    private void onUpgradeInfoReceived(UpgradeInfo upgradeInfo) throws Exception {
        // upgradeInfo is stored before the command switch, so the getters already return the new
        // header, image and version once the firmware-start command is pending.
        this.upgradeInfo = upgradeInfo;
        pendingCommandsBuilder.setCommands(firmwareStartCommand);
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "update interaction state");
    }

    private static void logFirmwareVersionError(Throwable throwable) throws Exception {
        // Only the message is logged, without the stack trace, and the error is not rethrown.
        Unilog.e(UnikeyLogTags.NETWORK_FAILURE, "Failed to retrieve firmware versions with error: " + throwable.getMessage());
    }

    //endregion
}
