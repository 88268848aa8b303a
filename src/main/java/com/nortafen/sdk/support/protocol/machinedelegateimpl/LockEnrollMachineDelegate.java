/*
 * Carries out the tap-to-enroll steps that a TapToEnrollProtocolMachine calls. It sends the web
 * server and mobile device certificates, zero padding, a counter byte and a fresh 32-byte client
 * random. Across calls it collects the device nonce, hardware certificate, device secret and
 * signed data from the transport. When the lock sends its final success reply, a LockEnrollResult
 * is built from everything gathered and reported through LockEnrollSuccessCallback. That result
 * includes a shared secret that Secret.Builder derives from the hardware certificate, client
 * random and device secret. startEnroll begins each run by clearing the received buffers and
 * fetching the mobile device certificate.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.TapToEnrollProtocolDelegate;
import com.nortafen.sdk.protocol.machine.TapToEnrollProtocolMachine;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.protocol.callback.LockEnrollBeginCallback;
import com.nortafen.sdk.support.protocol.callback.LockEnrollSuccessCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.model.LockEnrollResult;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.HardwarePublicCertificate;
import com.nortafen.sdk.support.util.ByteUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

class LockEnrollMachineDelegate implements TapToEnrollProtocolDelegate {

    /**
     * The received buffers grow through appendBytes, so one value can arrive in several chunks.
     * startEnroll clears four of them, and clientRandom is replaced each time generateClientRandom
     * runs.
     */
    private byte[] deviceSecret     = null;
    private byte[] mobileDeviceCert = null;
    private byte[] deviceNonce      = null;
    private byte[] hardwareCert     = null;
    private byte[] signedHardwareData = null;
    private byte[] clientRandom = null;

    private MessageBuffer transport;
    private DataDelegate dataDelegate;
    private ConnectionInfo connectionInfo;
    private UniKeyProtocolCallbackManager callbackManager;
    private CryptoDelegate cryptoDelegate;
    private final SdkDataStore dataStore;

    LockEnrollMachineDelegate(MessageBuffer transport,
                              DataDelegate dataDelegate,
                              ConnectionInfo connectionInfo,
                              CryptoDelegate cryptoDelegate,
                              UniKeyProtocolCallbackManager callbackManager,
                              SdkDataStore dataStore) {
        this.transport        = transport;
        this.dataDelegate     = dataDelegate;
        this.connectionInfo   = connectionInfo;
        this.callbackManager  = callbackManager;
        this.cryptoDelegate   = cryptoDelegate;
        this.dataStore = dataStore;
    }

    /**
     * Needs hardwareCert, mobileDeviceCert, signedHardwareData, clientRandom and deviceSecret all
     * collected by this point. The binary values become strings through ByteUtil.encodeToString,
     * and the hardware certificate is passed both as an object and as encoded text.
     */
    private LockEnrollResult buildEnrollResult() {
        java.util.UUID clientId = connectionInfo.getClientId();
        String mobileDevicePublicCert = ByteUtil.encodeToString(mobileDeviceCert);
        HardwarePublicCertificate hardwarePublicCert = new HardwarePublicCertificate(hardwareCert);
        String hardwarePublicCertText = ByteUtil.encodeToString(hardwarePublicCert.asByteArray());
        String signedData = ByteUtil.encodeToString(signedHardwareData);
        Secret.EnrollmentData secretBundle = new Secret.EnrollmentData(clientRandom, deviceSecret);
        // A new Secret.Builder derives the shared secret from the hardware certificate, the client
        // id and the client random paired with the device secret.
        byte[] sharedSecretBytes = new Secret.Builder(dataDelegate, cryptoDelegate, dataStore)
                            .hardwareCertificate(hardwareCert)
                            .clientId(connectionInfo.getClientId())
                            .enrollmentData(secretBundle)
                            .build().getBytes();

        String sharedSecret = ByteUtil.encodeToString(sharedSecretBytes);

        return LockEnrollResult.create(clientId,
                connectionInfo.getClientVersion(),
                mobileDevicePublicCert,
                hardwarePublicCert,
                signedData,
                sharedSecret
        );
    }

    @Override
    public void startEnroll(TapToEnrollProtocolMachine machine) {
        this.deviceSecret          = null;
        this.deviceNonce           = null;
        this.hardwareCert          = null;
        this.signedHardwareData    = null;
        // The mobile device certificate is fetched once per run and reused by
        // sendMobileDeviceCert.
        this.mobileDeviceCert      = dataDelegate.getMobileDevicePublicCertificate();

        // The begin callback fires with no payload.
        callbackManager.fireCallback(LockEnrollBeginCallback.class, null);
    }

    @Override
    public void processResponse(TapToEnrollProtocolMachine machine, int tag) {
        byte[] responseBytes = transport.getData();
        // Byte 3 of the reply selects its kind and byte 0 carries its status, so the buffer must
        // hold at least four bytes.
        byte firstByte = responseBytes[3];

        switch(firstByte) {
            case 36:
                if (responseBytes[0] == (byte) 0x01) {
                    machine.onStatusOk();
                } else if (responseBytes[0] == (byte) 0xF0) {
                    machine.onStatusError();
                }
                break;
            case 64:
                if (responseBytes[0] == (byte) 0x01) {
                    machine.onEnrollStatusOk();
                }
                break;
            case 96:
                if (responseBytes[0] == (byte) 0x01) {
                    // On kind 96 with status 1 the machine is disconnected first, then the result
                    // is built and reported; any other status is ignored.
                    machine.disconnect();

                    callbackManager.fireCallback(LockEnrollSuccessCallback.class,
                            buildEnrollResult()
                    );
                }
                break;
            case 66:
                machine.onConfirmation(); break;
            case 33:
            case 34:
                machine.disconnect(); break;
            // Unlisted reply kinds leave the machine untouched.
            default:
                break;
        }
    }

    @Override
    public void sendWebServerCert(TapToEnrollProtocolMachine machine, int step, int tag) {
        transport.send(dataDelegate.getWebServerPublicCert());
    }

    @Override
    public void sendZeroPadding(TapToEnrollProtocolMachine machine, int tag) {
        // Four zero bytes are sent in place of a counter or payload.
        byte[] zeroPadding = new byte[4];
        zeroPadding[0] = 0x00;
        zeroPadding[1] = 0x00;
        zeroPadding[2] = 0x00;
        zeroPadding[3] = 0x00;

        transport.send(zeroPadding);
    }

    @Override
    public void receiveDeviceNonce(TapToEnrollProtocolMachine machine, int step, int tag) {
        deviceNonce = ByteUtil.appendBytes(deviceNonce, transport.getData());
    }

    @Override
    public void generateClientRandom(TapToEnrollProtocolMachine machine, int step, int tag) {
        // Each call draws 32 new random bytes, keeps them for buildEnrollResult and sends them.
        clientRandom = new byte[32];
        new SecureRandom().nextBytes(clientRandom);
        transport.send(clientRandom);
    }

    @Override
    public void sendCounter(TapToEnrollProtocolMachine machine, int counter, int tag) {
        // Only the counter's lowest byte goes after three zero bytes: counter 300 (0x12C) is sent
        // as 00 00 00 2C.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byteBuffer.putInt(counter);

        byte[] sequenceHeader = new byte[4];

        sequenceHeader[0] = 0;
        sequenceHeader[1] = 0;
        sequenceHeader[2] = 0;
        sequenceHeader[3] = byteBuffer.array()[3];

        transport.send(sequenceHeader);
    }

    @Override
    public void receiveHardwareCert(TapToEnrollProtocolMachine machine, int step, int tag) {
        // Appends each received chunk to the hardware certificate gathered so far.
        hardwareCert = ByteUtil.appendBytes(hardwareCert, transport.getData());
    }

    @Override
    public void receiveDeviceSecret(TapToEnrollProtocolMachine machine, int step, int tag) {
        deviceSecret = ByteUtil.appendBytes(deviceSecret, transport.getData());
    }

    @Override
    public void receiveSignedData(TapToEnrollProtocolMachine machine, int step, int tag) {
        signedHardwareData = ByteUtil.appendBytes(signedHardwareData, transport.getData());
    }

    @Override
    public void sendMobileDeviceCert(TapToEnrollProtocolMachine machine, int step, int tag) {
        transport.send(mobileDeviceCert);
    }
}
