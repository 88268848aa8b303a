/*
 * Runs the device-information exchange with a lock. onCertificateReceived parses the lock's
 * type-112 certificate and stores its client ID, nonce and public certificate in the shared
 * ConnectionInfo. It then derives a shared secret and picks the first pending command.
 * sendNextCommand builds, signs and sends the certificate for that command, advances the state
 * machine by command type, fires the enroll or upgrade callbacks and may store the secret. The two
 * methods share state through ConnectionInfo and the secretValid field, so onCertificateReceived
 * has to run first.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc;

import android.os.Bundle;
import android.util.Base64;

import com.nortafen.sdk.core.statemachine.Machine;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockEnrollBeginCallback;
import com.nortafen.sdk.support.protocol.callback.LockEnrollFailedCallback;
import com.nortafen.sdk.support.protocol.callback.LockUpgradeBeginCallback;
import com.nortafen.sdk.support.protocol.callback.UPCErrorResultCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.model.UPCErrorResult;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.identitycert.IdentityCertificateAppender;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.PermissionCertificate;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;
import com.nortafen.sdk.support.protocol.model.commands.Command;
import com.nortafen.sdk.support.protocol.model.commands.CommandValue;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommands;
import com.nortafen.sdk.support.util.Assert;
import com.nortafen.sdk.support.util.CertificateWrapper;
import com.nortafen.sdk.support.util.Dispatcher;
import com.nortafen.sdk.support.util.UuidUtil;

import java.util.UUID;

public class DeviceInformationQueryStateDelegate {
    private final CryptoDelegate cryptoDelegate;
    private final CertProvider certProvider;

    private final LoggingCertificateSigner certSigner;
    private final ConnectionInfo connectionInfo;
    private final MessageBuffer transport;
    private final UniKeyProtocolCallbackManager callbackManager;
    private final DataDelegate dataDelegate;
    private final PendingCommands pendingCommands;
    private final SdkDataStore dataStore;

    /**
     * Set from the Secret built in onCertificateReceived, and forced true in sendNextCommand for a
     * type-21 command that is not cancelled; while true, identity data is appended to the outgoing
     * command.
     */
    private boolean secretValid;

    public DeviceInformationQueryStateDelegate(UniKeyProtocolCallbackManager callbackManager,
                                               MessageBuffer transport, CryptoDelegate cryptoDelegate,
                                               DataDelegate dataDelegate, ConnectionInfo connectionInfo,
                                               CertProvider certProvider,
                                               LoggingCertificateSigner certSigner,
                                               PendingCommands pendingCommands, SdkDataStore dataStore) {
        this.callbackManager = callbackManager;
        this.transport = transport;
        this.cryptoDelegate = cryptoDelegate;
        this.dataDelegate = dataDelegate;
        this.connectionInfo = connectionInfo;
        this.certProvider = certProvider;
        this.certSigner = certSigner;
        this.pendingCommands = pendingCommands;
        this.dataStore = dataStore;
    }

    /**
     * Only two command types fire callbacks here: type 21 goes to fireEnrollCallback and type -101
     * announces an upgrade for the current client ID.
     */
    private void handleStatusByte(byte type) {
        switch (type) {
            case 21:
                fireEnrollCallback();
                break;
            case -101:
                callbackManager.fireCallback(LockUpgradeBeginCallback.class, connectionInfo.getClientId());
                break;
        }
    }

    /**
     * Maps the command type to the state machine event that follows sending it. Types 16, 18, 19,
     * 20 and 26 report a permitted command only when a valid permission certificate exists;
     * otherwise they fall through to onCommandSent. Unlisted types, including 0, raise no event
     * here.
     */
    private void dispatchStatus(Machine machine, boolean hasPermission, byte type) {
        switch (type) {
            case -101:
                machine.onUpgradeCommandSent();
                break;
            case -80:
                machine.onSettingsCommandSent();
                break;
            case 16:
            case 18:
            case 19:
            case 20:
            case 26:
                if (hasPermission) {
                    machine.onPermittedCommandSent();
                    break;
                }
                // falls through
            case -1:
            case 21:
            case 23:
            case 25:
                machine.onCommandSent();
                break;
        }
    }

    /**
     * A missing certificate counts as no permission, as does one whose isValid returns false.
     */
    private boolean hasPermissionCertificate() {
        PermissionCertificate permCert = dataDelegate.getPermissionCertificateForUniKeyDevice(connectionInfo.getClientId());
        return permCert != null && permCert.isValid();
    }

    /**
     * If the lock's public certificate was saved in onCertificateReceived, enrollment begins and
     * the certificate bytes travel in the bundle. Without it, enrollment fails with the client ID
     * and result code -11.
     */
    private void fireEnrollCallback() {
        Bundle payload = new Bundle();
        final Class cb;

        final byte[] hardwareCert = connectionInfo.getClientPublicCertificate();
        if (hardwareCert != null) {
            payload.putByteArray("com.nortafen.kevo.HARDWARE_CERTIFICATE_KEY", hardwareCert);
            cb = LockEnrollBeginCallback.class;
        } else {
            payload.putSerializable("com.nortafen.kevo.CLIENT_ID", connectionInfo.getClientId());
            payload.putInt("com.nortafen.kevo.CERT_RESULT_KEY", -11);
            cb = LockEnrollFailedCallback.class;
        }

        callbackManager.fireCallback(cb, payload);
    }

    /**
     * Builds the certificate for the command chosen in onCertificateReceived. The order matters:
     * the payload is filled in by type, identity data is appended, the machine is advanced,
     * callbacks fire and the secret may be stored. Only then is the certificate signed, so the
     * signature covers everything added before it is sent.
     */
    public void sendNextCommand(Machine machine) {
        boolean hasPermissionCert = hasPermissionCertificate();
        final Command command = connectionInfo.getSingleByteCommand();
        // This is the value onCertificateReceived stored, and it may be null.
        byte[] computedSecret = connectionInfo.getSharedSecret();

        UniKeyCertificate cmdCertificate = certProvider.buildCertificate();
        final byte commandType = command.getType();

        switch (commandType) {
            case -101:
                // embed the upgrade header without its field 33
                UniKeyCertificate cofuHeader = new UniKeyCertificate(dataDelegate.getUpgradeHeader());
                cofuHeader.removeData((byte) 33);
                cmdCertificate.putData((byte) 96, cofuHeader.asByteArray());
                break;
            // These types carry nothing beyond the base certificate.
            case -80:
            case -1:
            case 0:
            case 18:
            case 19:
            case 20:
                break;
            // A cancelled type-21 command gets tag -80 set to 0. Otherwise secretValid is forced
            // true, so identity data is appended below even without a permission certificate.
            case 21:
                if (command.shouldCancel(connectionInfo)) {
                    cmdCertificate.putData((byte) -80, (byte) 0);
                } else {
                    secretValid = true;
                }
                break;
            // Any other type either carries the same cancel marker or lets the command write its
            // own data into the certificate.
            default:
                if (command.shouldCancel(connectionInfo)) {
                    cmdCertificate.putData((byte) -80, (byte) 0);
                } else {
                    command.populateDiqr(cmdCertificate, connectionInfo);
                }
        }

        // Any one of three things is enough to attach identity data: a valid derived secret, the
        // type-21 override or a valid permission certificate.
        if (secretValid || hasPermissionCert) {
            IdentityCertificateAppender.appendForKeyPresent(cmdCertificate, connectionInfo.getClientId(), dataDelegate);
        }

        dispatchStatus(machine, hasPermissionCert, commandType);

        // Display callback messages if necessary
        handleStatusByte(commandType);

        // The secret is stored as Base64 without line wraps only when it exists, no permission
        // certificate is held and the command is not type 21. Both the stored result and any error
        // from the store are ignored.
        if (computedSecret != null && !hasPermissionCert && commandType != 21) {
            dataStore.getStoreSharedSecretBetweenLockAndMobileDeviceSingle(connectionInfo.getClientId(), Base64.encodeToString(computedSecret, Base64.NO_WRAP)).subscribe(stored -> { }, error -> { });
        }

        certSigner.signCertificate(cmdCertificate);
        transport.send(cmdCertificate.asByteArray());
    }

    /**
     * Prepares the connection for sendNextCommand. It saves the client ID, nonce and public
     * certificate, derives the secret and sets the first pending command as the command to send.
     */
    public void onCertificateReceived(byte[] payload) {
        Unilog.v(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Begin communication with UniKey-Powered Device");
        UniKeyCertificate certificate = new UniKeyCertificate(payload);
        Dispatcher.dispatch(new CertificateWrapper(certificate));

        Assert.that(certificate.getCertificateType() == 112,
                new IllegalStateException("if you're not processing a diq cert type, the state machine is in the wrong state"));

        byte[] clientIdData = certificate.getData((byte) 114);

        // The client ID changes only when tag 114 is present; otherwise the known ID stays. It is
        // set before the Secret is built because the builder reads it.
        if (clientIdData != null) {
            UUID clientId = UuidUtil.toUuid(clientIdData);
            connectionInfo.setClientId(clientId);
        }

        // Client response
        byte[] clientNonce = certificate.getData((byte) 23);
        connectionInfo.setLatestClientNonce(clientNonce);

        byte[] lockChallenge = connectionInfo.getLatestServerNonce();

        byte[] lockPublicCert = certificate.getData((byte) -111);
        connectionInfo.setClientPublicCertificate(lockPublicCert);

        // Pairs the latest server nonce sent earlier with the client nonce just received.
        final Secret.Nonces nonces = new Secret.Nonces(lockChallenge, clientNonce);

        final Secret secretObj = new Secret.Builder(dataDelegate, cryptoDelegate, dataStore)
                .setPublicCertificate(lockPublicCert)
                .setClientId(connectionInfo.getClientId())
                .setNonces(nonces)
                .build();

        // Replaces any earlier value, so secretValid reflects only this exchange.
        this.secretValid = secretObj.isValid();
        final byte[] secret = secretObj.getSharedSecret();

        connectionInfo.setSharedSecret(secret);

        // set the first pending command on the connection
        Command command = pendingCommands.getFirst();
        byte commandType = command.getType();

        // Without a secret, every command except type 21 is replaced by a CommandValue built from
        // byte 0x00 with no value, so the lock still gets a command. If the replaced command was
        // type 16, error 300 is also reported to the app.
        if (commandType != 21 && secret == null) {
            Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Couldn't create valid secret. Sending null command");
            command = new CommandValue((byte) 0x00, null);

            if (commandType == 16) {
                callbackManager.fireCallback(UPCErrorResultCallback.class, new UPCErrorResult(commandType, 300));
            }
        }

        connectionInfo.setSingleByteCommand(command);
    }
}
