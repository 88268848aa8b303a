/*
 * Handles server verification for a ServerVerificationProtocolMachine. Bytes received from the
 * lock are collected, then passed with the device permission id to
 * DataDelegate.verifyLockPermission. Its callback stores a Base64 challenge hash and tells the
 * machine the result is ready, after which sendChallengeHash decodes the hash and sends it.
 * session holds the latest machine passed in, and the asynchronous callback reports through it.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import android.util.Base64;

import com.nortafen.sdk.protocol.machine.ServerVerificationProtocolDelegate;
import com.nortafen.sdk.protocol.machine.ServerVerificationProtocolMachine;
import com.nortafen.sdk.support.protocol.callback.LockVerifyPermissionCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.callback.model.LockVerifyPermissionResult;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.util.ByteUtil;

class LockVerifyPermissionMachineDelegate implements ServerVerificationProtocolDelegate {

    /**
     * Filled by appendResponseBytes; it must be complete before startVerification hands it to the
     * server check.
     */
    private byte[] receivedBytes;
    /**
     * Set only in the verification callback, so sendChallengeHash must run after
     * verificationResultReady.
     */
    private String challengeHash;

    private DataDelegate dataDelegate;
    private ConnectionInfo connectionInfo;
    private MessageBuffer transport;
    private ServerVerificationProtocolMachine session;
    private LockVerifyPermissionCallback verifyCallback;

	LockVerifyPermissionMachineDelegate(DataDelegate dataDelegate,
	                        MessageBuffer transport,
	                        ConnectionInfo connectionInfo,
	                        UniKeyProtocolCallbackManager callbackManager) {

        this.dataDelegate = dataDelegate;
        this.transport = transport;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public void startVerification(ServerVerificationProtocolMachine machine) {
        this.session = machine;

        String permId = dataDelegate.getUniKeyDevicePermissionId(connectionInfo.getClientId());

        // The callback reports through the session field rather than the machine parameter, so
        // whichever machine was stored last receives verificationResultReady.
        verifyCallback = new LockVerifyPermissionCallback() {
            @Override
            public void onResult(LockVerifyPermissionResult result) {
                LockVerifyPermissionMachineDelegate.this.challengeHash = result.getChallengeHash();
                LockVerifyPermissionMachineDelegate.this.session.verificationResultReady();
            }
        };

        dataDelegate.verifyLockPermission(connectionInfo.getClientId(),
                permId,
                receivedBytes,
                verifyCallback
        );
    }
    @Override
    public void sendChallengeHash(ServerVerificationProtocolMachine machine) {
        this.session = machine;
        // The hash arrives as Base64 text and is decoded with default flags before sending.
        byte[] decodedBytes = Base64.decode(challengeHash, Base64.DEFAULT);
        transport.send(decodedBytes);
    }

    @Override
    public void sendEmptyResponse(ServerVerificationProtocolMachine machine) {
        this.session = machine;
        transport.send(new byte[]{});
    }

    @Override
    public void appendResponseBytes(ServerVerificationProtocolMachine machine) {
        receivedBytes = ByteUtil.appendBytes(receivedBytes, transport.getData());
    }

    @Override
    public void sendEmptyPrompt(ServerVerificationProtocolMachine machine) {
        this.session = machine;
        transport.send(new byte[]{});
    }

    @Override
    public void sendMultiByteCommand(ServerVerificationProtocolMachine machine) {
        this.session = machine;
        byte[] multiByteCommand = connectionInfo.getMultiByteCommand();
        // The machine is advanced before the command bytes are sent.
        machine.next();
        transport.send(multiByteCommand);
    }

    @Override
    public void processResponse(ServerVerificationProtocolMachine machine, final int step) {
        // Byte 3 of the reply selects its kind and byte 0 its status. 0x38 with status 1 accepts,
        // 0x39 with status 1 advances, and everything else is ignored.
        byte[] responseBuf = transport.getData();
        byte firstByte = responseBuf[3];
        byte secondByte = responseBuf[0];

        switch (firstByte) {
            case (byte) 0x38:
                if (secondByte == (byte) 0x01) { machine.onAccepted(); } break;
            case (byte) 0x39:
                if (secondByte == (byte) 0x01) { machine.next(); } break;
            default:
                break;
        }

    }
}
