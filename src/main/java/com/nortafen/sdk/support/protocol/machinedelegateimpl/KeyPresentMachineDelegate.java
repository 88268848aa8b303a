/*
 * Carries out the key-present protocol steps that a KeyPresentProtocolMachine calls. It sends the
 * web server, mobile device and permission certificates, a sequence counter, the encrypted secret
 * and an HMAC, and it reads the lock's replies. State carries over between calls:
 * sendSequenceCounter sets sequenceHeader for sendHmac, appendMacInput builds macInput for
 * computeHmac, and loadSharedSecret clears the MAC state and puts the shared secret into
 * ConnectionInfo. So loadSharedSecret, appendMacInput and sendSequenceCounter must all run before
 * sendHmac.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import android.util.Base64;

import com.nortafen.sdk.protocol.machine.KeyPresentProtocolDelegate;
import com.nortafen.sdk.protocol.machine.KeyPresentProtocolMachine;
import com.nortafen.sdk.protocol.machine.ProtocolMachineHandler;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.KeyPresentSuccessCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;
import com.nortafen.sdk.support.util.Assert;
import com.nortafen.sdk.support.util.ByteUtil;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

class KeyPresentMachineDelegate implements KeyPresentProtocolDelegate {

	private DataDelegate dataDelegate;
	private MessageBuffer transport;
	private ConnectionInfo connectionInfo;
	private ProtocolMachineHandler lockSession;
	private UniKeyProtocolCallbackManager callbackManager;

	/**
	 * Holds the last four-byte counter header sent; sendHmac XORs it into the MAC input.
	 */
	private byte[] sequenceHeader;
	/**
	 * Collects received bytes across appendMacInput calls. loadSharedSecret clears it, and
	 * computeHmac changes it in place.
	 */
	private byte[] macInput;
	private byte[] macResult;
	private final SdkDataStore dataStore;
	/**
	 * Builds the stored Secret for the current client id in loadSharedSecret.
	 */
	private final Secret.Builder secretBuilder;

	@Inject
	KeyPresentMachineDelegate(ProtocolMachineHandler lockSession,
	                          DataDelegate dataDelegate,
	                          CryptoDelegate cryptoDelegate,
	                          MessageBuffer transport,
	                          SdkDataStore dataStore,
	                          ConnectionInfo connectionInfo,
	                          UniKeyProtocolCallbackManager callbackManager,
	                          Secret.Builder secretBuilder) {
		this.lockSession = lockSession;
		this.dataDelegate = dataDelegate;
		this.transport = transport;
		this.dataStore = dataStore;
		this.connectionInfo = connectionInfo;
		this.callbackManager = callbackManager;
		this.secretBuilder = secretBuilder;
	}

	@Override
	public void sendWebServerCert(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {
		transport.send(dataDelegate.getWebServerPublicCert());
	}

	@Override
	public void sendMobileDeviceCert(KeyPresentProtocolMachine vKeyPresent,
	                                 int step,
	                                 int tag) {
		byte[] mobileDeviceCertificate = dataDelegate.getMobileDevicePublicCertificate();
		transport.send(mobileDeviceCertificate);
	}

	@Override
	public void sendPermissionCert(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {
		UniKeyCertificate permissionCertificate = dataDelegate.getPermissionCertificateForUniKeyDevice(connectionInfo.getClientId());
		transport.send(permissionCertificate.asByteArray());
	}

	@Override
	public void sendSequenceCounter(KeyPresentProtocolMachine vKeyPresent, long counterValue, int tag) {
		// The long is narrowed to int, and only its lowest byte is sent after three zero bytes.
		// ByteBuffer writes big-endian, so index 3 holds the least significant byte: counterValue
		// 258 (0x102) is sent as 00 00 00 02.
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
		byteBuffer.putInt((int) counterValue);

		sequenceHeader = new byte[4];

		sequenceHeader[0] = 0;
		sequenceHeader[1] = 0;
		sequenceHeader[2] = 0;
		sequenceHeader[3] = byteBuffer.array()[3];

		transport.send(sequenceHeader);
	}

	@Override
	public void sendSecretForHardware(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {
		byte[] encryptedSharedSecret = dataDelegate.getSecretBetweenDeviceAndHardwareEncryptedForHardware(connectionInfo.getClientId());

		transport.send(encryptedSharedSecret);
		// The machine hears that the secret was sent only after the bytes are handed to the
		// transport.
		vKeyPresent.secretSent();
	}

	@Override
        public void sendHmac(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {
		// Uses the header from the last sendSequenceCounter and the secret from loadSharedSecret;
		// the 32-byte HMAC-SHA256 result is sent unchanged.
		macResult = computeHmac(sequenceHeader, connectionInfo.getSharedSecret());

		transport.send(macResult);
	}

	@Override
	public void appendMacInput(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {
		// Each call appends the transport's current data, so the MAC input can span several
		// received chunks.
		macInput = ByteUtil.appendBytes(macInput, transport.getData());
	}

	/**
	 * Status 1 maps to key OK and -16 (0xF0) to key error; any other byte leaves the machine
	 * untouched.
	 */
	private void handleStatusByte(KeyPresentProtocolMachine vKeyPresent, byte status) {
		switch (status) {
			case 1:
				vKeyPresent.onKeyStatusOk(); break;
			case -16:
				vKeyPresent.onKeyStatusError(); break;
		}
	}
	
	@Override
	public void processResponse(KeyPresentProtocolMachine vKeyPresent, int tag) {
		final byte[] responseBuffer = transport.getData();
		// Byte 3 of the reply selects its kind and byte 0 carries the status for the kinds that
		// have one, so the buffer must hold at least four bytes.
		byte firstResponse = responseBuffer[3];

		switch (firstResponse){
			case 3:
				vKeyPresent.onAcknowledged(); break;
			case 33:
			case 34:
				vKeyPresent.disconnect(); break;
			case 36:
				if (responseBuffer[0] == 1) {
					vKeyPresent.onStatusOk();
				} else if (responseBuffer[0] == -16) {
					vKeyPresent.onStatusError();
				}
				break;
			case 49:
				handleStatusByte(vKeyPresent, responseBuffer[0]); break;
			case 56:
				lockSession.keyPresentNotified(); break;
			case 0x42:
				// This reply stores the shared secret, reports success and completes the machine.
				storeSharedSecret(vKeyPresent); break;
			case 64:
				// Kind 64 completes only when the status byte is 0xF2; other status values, and
				// any unlisted kind, do nothing.
				if (responseBuffer[0] == (byte) 0xF2) {
					callbackManager.fireCallback(KeyPresentSuccessCallback.class, null);
					vKeyPresent.complete();
				}
		}
	}

	private void storeSharedSecret(KeyPresentProtocolMachine vKeyPresent) {
		byte[] sharedSecret = connectionInfo.getSharedSecret();
		String encoded = Base64.encodeToString(sharedSecret, 0, sharedSecret.length, Base64.NO_WRAP);
		// The store returns a Single, which is subscribed to with empty handlers so it runs but
		// neither its result nor an error affects the flow. Success and completion fire right away
		// without waiting for the store.
		dataStore.getStoreSharedSecretBetweenLockAndMobileDeviceSingle(connectionInfo.getClientId(), encoded).subscribe(stored -> { }, error -> { });
		callbackManager.fireCallback(KeyPresentSuccessCallback.class, null);
		vKeyPresent.complete();
	}

	// XORs the data into the received MAC input, then signs it with the shared secret.
	private byte[] computeHmac(byte[] data, byte[] sharedSecret) {
		byte[] result = null;

		// Each byte of data is XORed into the matching leading byte of macInput, in place. For
		// example, header 00 00 00 05 changes only the fourth byte. macInput must be at least as
		// long as data.
		for (int i = 0; i < data.length; i++) macInput[i] = (byte)(macInput[i] ^ data[i]);

		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKey secret_key = new SecretKeySpec(sharedSecret, sha256_HMAC.getAlgorithm());
			sha256_HMAC.init(secret_key);

			result = sha256_HMAC.doFinal(macInput);
		} catch (Exception e) {
			Unilog.e(e);
		}
		return result;
	}

	/**
	 * This step and skipStep below both leave all state untouched.
	 */
	@Override
	public void ignoreStep(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {}

	@Override
	public void skipStep(KeyPresentProtocolMachine vKeyPresent, int step, int tag) {  }
	@Override
	public void loadSharedSecret(KeyPresentProtocolMachine vKeyPresent) {
		// Clears the MAC state left from any earlier run before a new secret is loaded.
		macResult = null;
		macInput = null;

		Secret secret = secretBuilder
				.clientId(connectionInfo.getClientId())
				.build();

		Assert.that(secret.isValid());
		byte[] secretBytes = secret.getBytes();

		// With no bytes or an invalid secret the machine is told noSharedSecret, and
		// ConnectionInfo keeps whatever shared secret it already had.
		if (secretBytes == null || !secret.isValid()) {
			vKeyPresent.noSharedSecret();
		} else {
			connectionInfo.setSharedSecret(secretBytes);
		}

	}

}
