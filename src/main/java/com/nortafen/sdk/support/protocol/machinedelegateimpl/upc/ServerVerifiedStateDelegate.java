/*
 * Runs permission verification with a lock. sendVerifyRequest sends a signed request.
 * onVerifyPermissionCertificate checks the reply, saves the lock's nonce and asks the data
 * delegate to verify the permission against the lock's challenge. onNonceCertificate tells the
 * state machine whether the challenge hash has arrived, and sendChallengeResponse sends that hash
 * back. The challengeHash field links the verification callback to these later steps.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc;

import android.util.Base64;

import com.nortafen.sdk.core.statemachine.Machine;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.protocol.callback.LockVerifyPermissionCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.model.LockVerifyPermissionResult;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;

public class ServerVerifiedStateDelegate {
    private final DataDelegate dataDelegate;
    private final ConnectionInfo connectionInfo;
    private final CertProvider certProvider;
    private final LoggingCertificateSigner certSigner;
    private final MessageBuffer transport;
    private final SdkDataStore dataStore;
    private final UniKeyProtocolCallbackManager callbackManager;

    /**
     * Null until the verification callback supplies it. It is reset to null at the start of each
     * verification, so a hash from an earlier attempt is never sent.
     */
    private String challengeHash;

    public ServerVerifiedStateDelegate(MessageBuffer transport,
                                       DataDelegate dataDelegate,
                                       UniKeyProtocolCallbackManager callbackManager,
                                       ConnectionInfo connectionInfo,
                                       CertProvider certProvider,
                                       LoggingCertificateSigner certSigner,
                                       SdkDataStore dataStore) {
        this.transport = transport;
        this.dataDelegate = dataDelegate;
        this.callbackManager = callbackManager;
        this.connectionInfo = connectionInfo;
        this.certProvider = certProvider;
        this.certSigner = certSigner;
        this.dataStore = dataStore;
    }

    /**
     * Sends the same request again, built and signed anew.
     */
    public void resendVerifyRequest() {
        sendVerifyRequest();
    }

    /**
     * A certificate that fails signature verification, or whose result code handleResultCode
     * treats as a failure, disconnects the machine before any state changes.
     */
    public void onVerifyPermissionCertificate(Machine machine, byte[] payload) {
        UniKeyCertificate cert = new UniKeyCertificate(payload);

        if (!certSigner.verifyCertificate(cert)) {
            machine.disconnect();
            return;
        }

        // disconnect when the result code is handled as a failure
        if (ResultCodeKt.handleResultCode(connectionInfo, dataStore, callbackManager, cert.getResult())) {
            machine.disconnect();
            return;
        }

        // update the latest client nonce
        byte[] clientNonce = cert.getData((byte) 23);
        connectionInfo.setLatestClientNonce(clientNonce);

        // The challenge under tag -102 goes to verifyLockPermission, and the answer is sent back
        // under the same tag in sendChallengeResponse.
        byte[] challenge = cert.getData((byte) -102);

        challengeHash = null;
        machine.onPermissionVerificationStarted();

        String permissionId = dataDelegate.getUniKeyDevicePermissionId(connectionInfo.getClientId());
        LockVerifyPermissionCallback callback = new LockVerifyPermissionCallback() {
            @Override
            public void onResult(LockVerifyPermissionResult result) {
                challengeHash = result.getChallengeHash();
            }
        };
        dataDelegate.verifyLockPermission(connectionInfo.getClientId(), permissionId, challenge, callback);
    }

    /**
     * Needs challengeHash to be set; it is decoded from Base64 without wraps into tag -102 before
     * signing.
     */
    public void sendChallengeResponse() {
        UniKeyCertificate certificate = certProvider.buildCertificate();

        certificate.putData((byte) -102, Base64.decode(challengeHash, Base64.NO_WRAP));
        certSigner.signCertificate(certificate);
        transport.send(certificate.asByteArray());
    }

    public void onNonceCertificate(Machine machine, byte[] payload) {
        UniKeyCertificate cert = new UniKeyCertificate(payload);

        if (!certSigner.verifyCertificate(cert)) {
            machine.disconnect();
            return;
        }

        if (ResultCodeKt.handleResultCode(connectionInfo, dataStore, callbackManager, cert.getResult())) {
            machine.disconnect();
            return;
        }

        // update the latest client nonce
        byte[] clientNonce = cert.getData((byte) 23);
        connectionInfo.setLatestClientNonce(clientNonce);

        // The machine decides what to do while the hash is still missing; this method only reports
        // whether it has arrived.
        if (challengeHash == null) {
            machine.onChallengeHashMissing();
        } else {
            machine.onChallengeHashReady();
        }
    }

    public void sendVerifyRequest() {
        UniKeyCertificate certificate = certProvider.buildCertificate();

        // The request is just tag -74 with value 58 on the base certificate, signed and sent.
        certificate.putData((byte) -74, (byte) 58);

        certSigner.signCertificate(certificate);
        transport.send(certificate.asByteArray());
    }
}
