/*
 * Acts as the delegate that the device protocol machines call back into for one connection. It
 * builds each machine around a task-specific delegate and detaches the handler again on dispose.
 * onConnect creates a fresh ConnectionInfo that the create methods hand to those delegates, so
 * machines should be created after onConnect. Incoming bytes arrive through the shared
 * MessageBuffer: writeLockUUID accumulates the lock id and parseStatus decodes status frames.
 * Command frames built here put the type in the last of four bytes, while nullCommand sends an
 * empty frame. Results reach the app through the callback manager.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import android.os.Bundle;
import android.os.SystemClock;

import com.nortafen.sdk.protocol.machine.ChallengeResponseMachine;
import com.nortafen.sdk.protocol.machine.ChallengeResponseProtocolMachine;
import com.nortafen.sdk.protocol.machine.DbuClientChallengeResponseMachineWrapper;
import com.nortafen.sdk.protocol.machine.DbuClientChallengeResponseProtocolMachine;
import com.nortafen.sdk.protocol.machine.DeviceProtocolMachineDelegate;
import com.nortafen.sdk.protocol.machine.FirmwareUpgradeMachineWrapper;
import com.nortafen.sdk.protocol.machine.FirmwareUpgradeProtocolMachine;
import com.nortafen.sdk.protocol.machine.KeyPresentMachineWrapper;
import com.nortafen.sdk.protocol.machine.KeyPresentProtocolMachine;
import com.nortafen.sdk.protocol.machine.MagnetometerCalibrationMachineWrapper;
import com.nortafen.sdk.protocol.machine.MagnetometerCalibrationProtocolMachine;
import com.nortafen.sdk.protocol.machine.ProtocolMachineHandler;
import com.nortafen.sdk.protocol.machine.ServerVerificationMachineWrapper;
import com.nortafen.sdk.protocol.machine.ServerVerificationProtocolMachine;
import com.nortafen.sdk.protocol.machine.TapToEnrollMachineWrapper;
import com.nortafen.sdk.protocol.machine.TapToEnrollProtocolMachine;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockEnrollFailedCallback;
import com.nortafen.sdk.support.protocol.callback.LockUpgradeBeginCallback;
import com.nortafen.sdk.support.protocol.callback.LockUpgradeFailedCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeFailedResult;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.commands.Command;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommands;
import com.nortafen.sdk.support.util.ByteUtil;
import com.nortafen.sdk.support.util.UuidUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class DeviceConnectionProtocolMachineDelegateImpl implements DeviceProtocolMachineDelegate {

    private final SdkDataStore dataStore;
    private final PendingCommands pendingCommands;
    /**
     * Must be set by onConnect before any command or status method runs, since those methods
     * dereference it.
     */
    private ConnectionInfo connectionInfo;
    private MessageBuffer commandSender;
    /**
     * Grows with each writeLockUUID call. The commands below read only its first 16 bytes as the
     * lock UUID.
     */
    private byte[] lockUuidBytes;
    private DataDelegate dataDelegate;
    private CryptoDelegate cryptoDelegate;
    private final Secret.Builder secretBuilder;
    private String clientVersion;
    private UniKeyProtocolCallbackManager callbackManager;
    /**
     * Set while a firmware upgrade machine exists and cleared on dispose. onDisconnect reads it to
     * decide whether to report an interrupted upgrade.
     */
    private FirmwareUpgradeHandler firmwareUpgradeHandler;

    public DeviceConnectionProtocolMachineDelegateImpl(DataDelegate dataDelegate,
                                                       CryptoDelegate cryptoDelegate,
                                                       MessageBuffer commandSender,
                                                       UniKeyProtocolCallbackManager callbackManager,
                                                       PendingCommands pendingCommands,
                                                       Secret.Builder secretBuilder,
                                                       SdkDataStore dataStore) {
        this.dataDelegate = dataDelegate;
        this.commandSender = commandSender;
        this.cryptoDelegate = cryptoDelegate;
        this.callbackManager = callbackManager;
        this.pendingCommands = pendingCommands;
        this.secretBuilder = secretBuilder;
        this.dataStore = dataStore;
    }

    @Override
    public ChallengeResponseProtocolMachine createDeviceChallengeResponseProtocolMachine(ProtocolMachineHandler handler, long version) {
        // The long version is narrowed to int, so values outside the int range wrap. The delegate
        // captures connectionInfo as it is now, so a later onConnect does not reach machines
        // created earlier.
        ChallengeResponseMachine machine = new ChallengeResponseMachine(
                new ChallengeResponseDelegate(connectionInfo, dataStore, commandSender, callbackManager), (int) version);
        machine.setHandler(handler);

        return machine;
    }

    @Override
    public void disposeDeviceChallengeResponseProtocolMachine(ChallengeResponseProtocolMachine dut) {
        dut.setHandler(null);
    }

    @Override
    public DbuClientChallengeResponseProtocolMachine createDeviceDbuClientChallengeResponseProtocolMachine() {
        return new DbuClientChallengeResponseMachineWrapper(
                new DbuClientChallengeDelegate(connectionInfo, cryptoDelegate, commandSender, callbackManager));
    }

    @Override
    public void disposeDeviceDbuClientChallengeResponseProtocolMachine(DbuClientChallengeResponseProtocolMachine dut) {
        dut.setHandler(null);
    }

    @Override
    public FirmwareUpgradeProtocolMachine createDeviceFirmwareUpgradeProtocolMachine(ProtocolMachineHandler handler) {

        // The handler is kept in a field as well as wrapped, so onDisconnect can check whether
        // this upgrade finished.
        firmwareUpgradeHandler = new FirmwareUpgradeHandler(commandSender, dataDelegate,
                cryptoDelegate, connectionInfo, callbackManager);

        FirmwareUpgradeProtocolMachine machine = new FirmwareUpgradeMachineWrapper(firmwareUpgradeHandler);
        machine.setHandler(handler);

        return machine;
    }

    @Override
    public void disposeDeviceFirmwareUpgradeProtocolMachine(FirmwareUpgradeProtocolMachine dut) {
        dut.setHandler(null);
        // Clearing the field stops onDisconnect from reporting a failure for an upgrade machine
        // that was already disposed.
        firmwareUpgradeHandler = null;
    }

    @Override
    public KeyPresentProtocolMachine createDeviceKeyPresentProtocolMachine(ProtocolMachineHandler handler, long version) {
        // The same ProtocolMachineHandler goes into the delegate and onto the wrapper.
        KeyPresentProtocolMachine machine = new KeyPresentMachineWrapper(
                new KeyPresentMachineDelegate(handler, dataDelegate, cryptoDelegate, commandSender,
                        dataStore, connectionInfo, callbackManager, secretBuilder), (int) version);
        machine.setHandler(handler);

        return machine;
    }

    @Override
    public void disposeDeviceKeyPresentProtocolMachine(KeyPresentProtocolMachine dut) {
        dut.setHandler(null);
    }

    public MagnetometerCalibrationProtocolMachine createDeviceMagnetometerCalibrationProtocolMachine() {
        // Built without a handler, unlike the create methods that take one. StubMachineDelegate
        // receives only the sender and the callback manager.
        return new MagnetometerCalibrationMachineWrapper(new StubMachineDelegate(commandSender, callbackManager));
    }

    public void disposeDeviceMagnetometerCalibrationProtocolMachine(MagnetometerCalibrationProtocolMachine dut) {
        dut.setHandler(null);
    }

    @Override
    public ServerVerificationProtocolMachine createDeviceServerVerificationProtocolMachine(ProtocolMachineHandler handler) {
        ServerVerificationProtocolMachine machine =  new ServerVerificationMachineWrapper(
                new LockVerifyPermissionMachineDelegate(dataDelegate, commandSender, connectionInfo, callbackManager));
        machine.setHandler(handler);

        return machine;
    }

    @Override
    public void disposeDeviceServerVerificationProtocolMachine(ServerVerificationProtocolMachine dut) {
        dut.setHandler(null);
    }

    @Override
    public TapToEnrollProtocolMachine createDeviceTapToEnrollProtocolMachine(ProtocolMachineHandler handler) {
        TapToEnrollProtocolMachine machine =  new TapToEnrollMachineWrapper(
                new LockEnrollMachineDelegate(commandSender, dataDelegate, connectionInfo, cryptoDelegate,
                        callbackManager, dataStore));
        machine.setHandler(handler);

        return machine;
    }

    @Override
    public void disposeDeviceTapToEnrollProtocolMachine(TapToEnrollProtocolMachine dut) {
        dut.setHandler(null);
    }

    public void magnetometerCalibrationSuccess() {

    }

    public void magnetometerCalibrationFailed() {

    }

    public void tapToEnrollWait() {

    }
    @Override
    public void deviceEnrolled() {

    }

    @Override
    public void firmwareUpgraded() {

    }

    public void onTimeout(ProtocolMachineHandler handler) {
        handler.abort();
    }

    @Override
    public void onDisconnect() {
        // Copying the field to a local gives one consistent read for both the null check and the
        // isComplete call.
        FirmwareUpgradeHandler upgradeHandler = firmwareUpgradeHandler;
        if (upgradeHandler != null && !upgradeHandler.isComplete()) {
            // Reports -1 when the connection drops mid-upgrade. The manager drops this event if a
            // LockUpgradeFailedCallback was already delivered within the last 500 ms, for example
            // the -3 from firmwareUpgradeCommand.
            callbackManager.fireCallback(LockUpgradeFailedCallback.class, new LockUpgradeFailedResult(-1));
        }
    }

    @Override
    public void clientChallengeResponseSuccess() {
        // Not used.
    }

    @Override
    public void challengeResponseFailed(ProtocolMachineHandler handler) {
        handler.challengeFailed();
    }

    @Override
    public void clientChallengeResponseFailed() {
        // Not used.
    }

    @Override
    public void challengeResponseSuccess() {
    }

    @Override
    public void onError(ProtocolMachineHandler handler) {
        handler.abort();
    }

    @Override
    public void onConnect() {
        // A new object per connection, so the client id, secret and version from a previous
        // connection do not carry over.
        connectionInfo = new ConnectionInfo();
    }

    @Override
    public void tapToEnrollCommand() {
        UUID clientId = null;

        // Requires lockUuidBytes to hold at least 16 bytes, or wrap throws
        // IndexOutOfBoundsException. ByteBuffer defaults to big-endian, so bytes 0–7 become the
        // UUID's high 64 bits and bytes 8–15 its low 64 bits.
        ByteBuffer lockId = ByteBuffer.wrap(lockUuidBytes, 0, 16);
        Long mostSigBits = lockId.getLong(); //msb = first 8 bytes
        Long leastSigBits = lockId.getLong(); //lsb = next 8 bytes

        clientId = new UUID(mostSigBits, leastSigBits);
        connectionInfo.setClientId(clientId);

        // Once the client id is recorded, the enroll command itself is an empty frame.
        connectionInfo.setMultiByteCommand(new byte[] {});

        commandSender.send(connectionInfo.getMultiByteCommand());
    }

    @Override
    public void readPendingCommand(ProtocolMachineHandler handler) {
        // Only the type of the first pending command is sent, as byte 3 of a four-byte frame with
        // zeros before it. For example, type 0x05 gives {0, 0, 0, 0x05}. The handler is then told
        // the command was sent with 0.
        Command completedCommand = pendingCommands.getFirst();

        byte commandType = completedCommand.getType();
        connectionInfo.setMultiByteCommand(new byte[]{0, 0, 0, commandType});
        commandSender.send(connectionInfo.getMultiByteCommand());
        handler.pendingCommandSent(0);
    }

    @Override
    public void dispatchByLockUUID(ProtocolMachineHandler handler) {
        // Uses the same 16-byte, big-endian decoding of the lock id as tapToEnrollCommand.
        ByteBuffer lockId = ByteBuffer.wrap(lockUuidBytes, 0, 16);
        Long mostSigBits = lockId.getLong(); //msb = first 8 bytes
        Long leastSigBits = lockId.getLong(); //lsb = next 8 bytes

        UUID clientId = new UUID(mostSigBits, leastSigBits);
        connectionInfo.setClientId(clientId);

        // The secret is looked up by client id and stored on the connection even when it is empty.
        // The branch that follows depends on Secret.isEmpty alone.
        Secret secret = secretBuilder.setClientId(clientId).build();
        byte[] precomputedSecret = secret.getBytes();
        connectionInfo.setSharedSecret(precomputedSecret);

        if (!secret.isEmpty()) {
            handler.secretFound();
        } else {
            handler.secretNotFound();
        }
    }

    private boolean isSecretMissing(Secret secret, byte[] precomputedSecret) {
        // Counts the secret as missing if its bytes are null, its bytes have zero length, or the
        // Secret reports empty; any of the three leads to the failure path.
        return precomputedSecret == null ||
                precomputedSecret.length == 0 ||
                secret.isEmpty();
    }

    @Override
    public void firmwareUpgradeCommand(ProtocolMachineHandler handler) {
        ByteBuffer lockId = ByteBuffer.wrap(lockUuidBytes, 0, 16);
        Long mostSigBits = lockId.getLong(); //msb = first 8 bytes
        Long leastSigBits = lockId.getLong(); //lsb = next 8 bytes

        UUID clientId = new UUID(mostSigBits, leastSigBits);
        connectionInfo.setClientId(clientId);

        Secret secret = secretBuilder.setClientId(connectionInfo.getClientId()).build();
        byte[] precomputedSecret = secret.getBytes();
        // upgradeBegun and the begin callback fire before the secret check, so listeners see a
        // begin event even when the upgrade then fails with -3. The two events use different tags,
        // so debouncing does not drop the failure.
        handler.upgradeBegun(0);

        callbackManager.fireCallback(LockUpgradeBeginCallback.class, null);

        if (isSecretMissing(secret, precomputedSecret)) {
            // Blocks the calling thread for one second before reporting -3 and sending an empty
            // frame.
            SystemClock.sleep(1000);

            Unilog.i("precomputed shared secret for firmware upgrade command is null. Disconnecting");
            callbackManager.fireCallback(LockUpgradeFailedCallback.class,
                    new LockUpgradeFailedResult(-3));
            nullCommand();
        } else {
            connectionInfo.setSharedSecret(precomputedSecret);
            // The upgrade version needs at least three dot-separated decimal parts. Fewer parts
            // throw ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and
            // parts beyond the third are ignored. Each part is narrowed to a byte, so 200 becomes
            // -56 (the same bits, 0xC8).
            String[] version = dataDelegate.getUpgradeVersion().split("\\.");
            byte major = (byte)Integer.parseInt(version[0]);
            byte minor = (byte)Integer.parseInt(version[1]);
            byte hardening = (byte)Integer.parseInt(version[2]);

            ByteBuffer byteBuffer = ByteBuffer.allocate(3);
            // With single-byte puts, byte order has no effect; the array ends as {major, minor,
            // hardening}.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put(major);
            byteBuffer.put(minor);
            byteBuffer.put(hardening);

            byte[] bytes = byteBuffer.array();

            //send the upgrade version to firmware
            connectionInfo.setMultiByteCommand(new byte[]{bytes[2], bytes[1], bytes[0], (byte) 0x9b});
            // The frame lists the version with its last part first, so "1.2.3" is sent as {3, 2,
            // 1, 0x9b}, with 0x9b in the command-type position.
            commandSender.send(connectionInfo.getMultiByteCommand());
        }
    }

    @Override
    public void keyPresentCommand() {
        // Uses the same frame layout as readPendingCommand but does not notify a handler.
        Command completedCommand = pendingCommands.getFirst();
        byte commandType = completedCommand.getType();
        connectionInfo.setMultiByteCommand(new byte[]{0, 0, 0, commandType});
        commandSender.send(connectionInfo.getMultiByteCommand());
    }

    @Override
    public void hmacSetup() {

    }

    public void magnetometerCalibrationCommand(ProtocolMachineHandler handler, int version) {
        // Ignores both arguments and answers with an empty frame.
        this.nullCommand();
    }

    @Override
    public void nullCommand() {
        connectionInfo.setMultiByteCommand(new byte[]{});
        commandSender.send(connectionInfo.getMultiByteCommand());
    }

    @Override
    public void parseStatus(ProtocolMachineHandler handler) {
        // Expects at least four bytes; a shorter frame throws ArrayIndexOutOfBoundsException at
        // status[3].
        byte[] status = commandSender.getData();

        // The fourth byte holds the command type
        switch (status[3]) {
            // A case constant above 0x7F needs a byte cast to match the signed byte in the switch;
            // 0x9A below is one such constant.
            case (byte)0x30:
                handler.statusAcknowledged(0);
                break;
            // For type 0x01, byte 0 selects cleared (0) or set (1). Any other value is ignored,
            // and the handler is not notified.
            case 0x01:
                if (status[0] == 0x00) {
                    handler.statusCleared();
                }
                else if (status[0] == 0x01) {
                    handler.statusSet();
                }
                break;
            case 0x15:
                // Enrollment result: 0x01 means success, anything else is a failure.
                if (status[0] != 0x01) {
                    // The handler learns of the failure before the callback is posted. The Bundle
                    // carries the connection's client id under the key below.
                    handler.enrollFailed();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.nortafen.kevo.CLIENT_ID", connectionInfo.getClientId());
                    callbackManager.fireCallback(LockEnrollFailedCallback.class, bundle);
                } else {
                    handler.enrollSucceeded(0);
                }
                break;
            case (byte)0x9A:
                // Bytes 2, 1 and 0 become the dotted version in that order. This is the same
                // last-part-first layout that firmwareUpgradeCommand sends.
                this.clientVersion = ByteUtil.unsignedByteToString(status[2]) + "." +
                        ByteUtil.unsignedByteToString(status[1]) + "." +
                        ByteUtil.unsignedByteToString(status[0]);

                // Only this branch checks connectionInfo for null. The version is kept in the
                // clientVersion field either way.
                if (this.connectionInfo != null) {
                    this.connectionInfo.setClientVersion(clientVersion);
                }
                break;
            default:
                //Unrecognized command
                break;
        }
    }

    @Override
    public void writeLockUUID() {
        // Each call appends the current buffer data, so the lock id can arrive in several chunks.
        // Only the first 16 bytes are decoded later.
        lockUuidBytes = ByteUtil.appendBytes(lockUuidBytes, commandSender.getData());
    }

    @Override
    public void readDeviceUUID() {
        UUID uuid = dataDelegate.getMobileDeviceUUID();
        // Replies with the phone's UUID as bytes from UuidUtil.toBytes.
        commandSender.send(UuidUtil.toBytes(uuid));
    }
}
