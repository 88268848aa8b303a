/*
 * Handles the lock's result certificates and keeps the command exchange going after the first
 * command. processResultCertificate stores the certificate's serialization version and passes the
 * certificate down a chain of result handlers. sendNextCommand then either ends the session with a
 * zero-type certificate or polls the next queued command, then builds, signs and sends it. The two
 * methods share the queue, the version and the one-time-key flags, so a result is processed before
 * each send. A RetryAfterCertUpdateException from the chain puts the current command back at the
 * head of the queue so it is resent with identity data.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc;

import android.util.Base64;

import com.nortafen.sdk.core.exception.RetryAfterCertUpdateException;
import com.nortafen.sdk.core.statemachine.Machine;
import com.nortafen.sdk.common.Pair;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockSettingsUpdateCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.identitycert.IdentityCertificateAppender;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.BoltPositionResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.ChainedResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.DoorOpenResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.KillConnectionResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.LockActionResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.LockEnrollResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.LockHistoryResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.LockInfoCertResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.LockInformationCertHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.ResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.SharedSecretResultHandler;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result.UpgradeImageVerifiedResultHandler;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.FirmwareChunker;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate;
import com.nortafen.sdk.support.protocol.model.certificate.DeviceSettingsReader;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;
import com.nortafen.sdk.support.protocol.model.commands.Command;
import com.nortafen.sdk.support.protocol.model.commands.CommandValue;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommands;
import com.nortafen.sdk.support.util.CertificateWrapper;
import com.nortafen.sdk.support.util.Dispatcher;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class ResultCertificateDelegate {
    private final UniKeyProtocolCallbackManager callbackManager;
    private final DataDelegate dataDelegate;
    private final ConnectionInfo connectionInfo;
    private final CertProvider certProvider;
    private final LoggingCertificateSigner certSigner;
    private final MessageBuffer transport;
    /**
     * Holds the commands after the first pending one. The history handler and the timing-info
     * subscription also add to it, and polling takes from the front.
     */
    private final Deque<Command> commandQueue;
    private final SdkDataStore dataStore;

    /**
     * Comes from the last result certificate; sendNextCommand ends communication when it is below
     * 3.
     */
    private Integer serializationVersion;
    /**
     * Base64 text of the first server timing certificate, decoded into tag 96 when the type-24
     * command is sent.
     */
    private String serverTimingInfo;
    /**
     * Set when the handler chain asks for a retry; the next sendNextCommand uses it and clears it.
     */
    private boolean retryWithOneTimeKey = false;
    /**
     * Passed to SharedSecretResultHandler each time a chain is built, so that handler knows
     * whether identity data has already gone out.
     */
    private boolean oneTimeKeySent = false;

    public ResultCertificateDelegate(UniKeyProtocolCallbackManager callbackManager, MessageBuffer transport,
                                     DataDelegate dataDelegate, ConnectionInfo connectionInfo,
                                     CertProvider certProvider, LoggingCertificateSigner certSigner,
                                     PendingCommands pendingCommands,
                                     SdkDataStore dataStore) {
        this.transport = transport;
        this.callbackManager = callbackManager;
        this.dataDelegate = dataDelegate;
        this.connectionInfo = connectionInfo;
        this.certProvider = certProvider;
        this.certSigner = certSigner;
        this.dataStore = dataStore;

        // A null PendingCommands gives an empty queue, so the first sendNextCommand ends the
        // session.
        commandQueue = pendingCommands != null ? pendingCommands.getRest() : new LinkedList<>() ;
    }

    /**
     * Takes the head of the queue. If that command is to be cancelled, every later command is
     * dropped too, and the flag is returned alongside so the caller can mark the connection.
     */
    private Pair<Command, Boolean> pollNextCommand() {
        Command next = commandQueue.poll();
        //noinspection ConstantConditions
        boolean cancelledCommand = next.shouldCancel(connectionInfo);

        if (cancelledCommand) {
            commandQueue.clear();
        }

        return Pair.create(next, cancelledCommand);
    }

    /**
     * Builds a new chain for each result in a fixed order: shared secret, kill connection, lock
     * info, enroll, bolt position, lock action, history, upgrade image verification, door open,
     * information certificate, then the inline settings handler. Only the head is returned, so the
     * chain is always entered at the shared secret handler.
     */
    private ResultHandler buildResultHandlerChain(Machine machine, FirmwareChunker chunker) {
        ResultHandler sharedSecretHandler = new SharedSecretResultHandler(connectionInfo,
                certSigner, oneTimeKeySent);

        ResultHandler killConnectionResultHandler = new KillConnectionResultHandler(callbackManager,
                transport, dataStore, connectionInfo, certProvider, certSigner, machine);

        ResultHandler lockInfoResultHandler = new LockInfoCertResultHandler(connectionInfo);

        ResultHandler enrollCertHandler = new LockEnrollResultHandler(callbackManager,
                dataDelegate, connectionInfo);

        ResultHandler boltHandler = new BoltPositionResultHandler(callbackManager, connectionInfo);

        ResultHandler lockActionHandler = new LockActionResultHandler(callbackManager,
                connectionInfo, dataDelegate);

        ResultHandler lockHistoryHandler = new LockHistoryResultHandler(callbackManager,
                connectionInfo, commandQueue);

        ResultHandler upgradeImageVerificationHandler = new UpgradeImageVerifiedResultHandler(
                callbackManager, dataDelegate, connectionInfo, chunker);

        ResultHandler certHandler = new LockInformationCertHandler(
                callbackManager, connectionInfo, dataDelegate);

        // The last link fires a settings update only when the command just sent was type -80 and
        // the result carries tag -73.
        ChainedResultHandler lockSettingsHandler = new ChainedResultHandler() {
            @Override
            public void handleResult(DeviceStatusCertificate cert) {
                if (connectionInfo.getSingleByteCommand().getType() == -80
                        && cert.getData((byte) -73) != null) {
                    callbackManager.fireCallback(LockSettingsUpdateCallback.class,
                            DeviceSettingsReader.readSettings(cert));
                }
            }
        };

        ResultHandler firmwareUpgradeResultHandler = new DoorOpenResultHandler(callbackManager,
                connectionInfo);

        sharedSecretHandler.setSuccessor(killConnectionResultHandler);
        killConnectionResultHandler.setSuccessor(lockInfoResultHandler);
        lockInfoResultHandler.setSuccessor(enrollCertHandler);
        enrollCertHandler.setSuccessor(boltHandler);
        boltHandler.setSuccessor(lockActionHandler);
        lockActionHandler.setSuccessor(lockHistoryHandler);
        lockHistoryHandler.setSuccessor(upgradeImageVerificationHandler);
        upgradeImageVerificationHandler.setSuccessor(firmwareUpgradeResultHandler);
        firmwareUpgradeResultHandler.setSuccessor(certHandler);
        certHandler.setSuccessor(lockSettingsHandler);

        return sharedSecretHandler;
    }

    /**
     * Clears the retry flag so a pending retry does not outlive the session. It then sends a
     * zero-type certificate and disconnects the machine.
     */
    private void endCommunication(Machine machine) {
        retryWithOneTimeKey = false;
        UniKeyCertificate endComCert = certProvider.buildCertificateWithZeroType();

        Dispatcher.dispatch(new CertificateWrapper(endComCert));

        transport.send(endComCert.asByteArray());
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Ending communication with UniKey-Powered Device");

        machine.disconnect();
    }

    private boolean hasPermissionCertificate() {
        return dataDelegate.getPermissionCertificateForUniKeyDevice(
                connectionInfo.getClientId()).isValid();
    }

    /**
     * Fetches server timing info first. A non-empty list stores its first entry and pushes a
     * type-24 command to the front of the queue; a failed or empty fetch clears the stored text.
     */
    public void sendNextCommand(Machine machine) {
        Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Sending new command to lock");
        //on complete destroy serverTimingInfo
        dataDelegate.getServerTimingInfoCertMaybe().subscribe(new MaybeObserver<List<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<String> timingCerts) {
                if (!timingCerts.isEmpty()) {
                    serverTimingInfo = timingCerts.get(0);
                    CommandValue stiCommand = new CommandValue((byte) 24, null);
                    commandQueue.addFirst(stiCommand);
                }
            }

            @Override
            public void onError(Throwable e) {
                serverTimingInfo = null;
            }

            @Override
            public void onComplete() {
                serverTimingInfo = null;
            }
        });

        Unilog.w("qaUser ResultCertification Delegate - SerializationVersion Version: " + (serializationVersion < 3));
        // Communication ends when nothing is queued, the serialization version is below 3, or no
        // valid permission certificate exists. Any queued commands are then left unsent.
        if (commandQueue.isEmpty() || serializationVersion < 3 || !hasPermissionCertificate()) {
            Unilog.w("qaUser ResultCertification Delegate - Command queue empty. Terminating connection");
            Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Command queue empty");
            endCommunication(machine);
        } else {
            final Pair<Command, Boolean> commandPair = pollNextCommand();
            Command command = commandPair.first;
            byte commandType = command.getType();

            // The cancel flag and the command are stored on the connection before the certificate
            // is built, so the handlers for the reply can see which command was sent.
            connectionInfo.setContainsCanceledCommands(commandPair.second);
            connectionInfo.setSingleByteCommand(command);
            UniKeyCertificate cmdCertificate = certProvider.buildCertificate();

            // Type 24 carries the decoded timing info in tag 96. Other commands get the cancel
            // marker, tag -80 set to 0, or write their own data.
            if (commandType == 24) {
                Unilog.v("Sending STI to lock");
                cmdCertificate.putData((byte) 96, Base64.decode(serverTimingInfo, Base64.DEFAULT));
            } else {
                if (command.shouldCancel(connectionInfo)) {
                    cmdCertificate.putData((byte) -80, (byte) 0x00);
                } else {
                    command.populateDiqr(cmdCertificate, connectionInfo);
                }
            }

            // Identity data is added once per retry. The flag is cleared here, while
            // oneTimeKeySent stays true for the rest of this delegate's life.
            if (retryWithOneTimeKey) {
                oneTimeKeySent = true;
                retryWithOneTimeKey = false;
                IdentityCertificateAppender.appendForKeyPresent(cmdCertificate,
                        connectionInfo.getClientId(), dataDelegate);
            }

            certSigner.signCertificate(cmdCertificate);
            transport.send(cmdCertificate.asByteArray());
        }
    }

    /**
     * The version byte is stored before the chain runs because sendNextCommand compares it with 3.
     */
    public void processResultCertificate(Machine machine, byte[] payload, FirmwareChunker chunker) {
        Unilog.i(UnikeyLogTags.DATA_STATE, "Processing result certificate");
        DeviceStatusCertificate cert = new DeviceStatusCertificate(payload);
        serializationVersion = cert.getOptionalByte();

        ResultHandler resultHandler = buildResultHandlerChain(machine, chunker);

        try {
            // Process until unhandled result
            resultHandler.handleResult(cert);
        } catch (RetryAfterCertUpdateException e) {
            Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE,
                    "Authorization failure on touch-to-open attempt with existing secrets. " +
                            "Retrying with a one-time key present");

            // Retry with ~identity characteristic
            retryWithOneTimeKey = true;
            // Requeues the command just sent at the head, so the next sendNextCommand resends it
            // with identity data.
            commandQueue.addFirst(connectionInfo.getSingleByteCommand());
        }
    }

}
