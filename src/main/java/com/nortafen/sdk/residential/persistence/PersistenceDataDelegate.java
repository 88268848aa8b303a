package com.nortafen.sdk.residential.persistence;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;
import com.nortafen.sdk.residential.persistence.impl.LockFeature;
import com.nortafen.sdk.residential.persistence.impl.Permission;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.certificate.PermissionCertificate;

import dagger.Lazy;

import java.util.Set;
import java.util.UUID;

/**
 * Reads device credentials and per-lock records from the local Database tables.
 */
public abstract class PersistenceDataDelegate implements DataDelegate {

	protected Context context;
	private final Database database;
	/**
	 * Lazy defers building the LockManager until a permission id is first requested.
	 */
	private final Lazy<LockManager> lazyLockManager;
	private AccountProvider accountProvider;

	public PersistenceDataDelegate(Context context, AccountProvider accountProvider, Lazy<LockManager> lazyLockManager, Database database) {
		this.accountProvider = accountProvider;
		this.context = context;
		this.lazyLockManager = lazyLockManager;
		this.database = database;
	}

	@Override
	public Set<LockFeatureInterface> getLockFeatures(UUID lockId) {
		// The cursor is closed only after LockFeature.fromCursor has read it into the returned
		// set.
		Cursor cursor = database.query("LockFeatures", null, "lock_id='" + lockId.toString() + "'");
		Set<LockFeatureInterface> features = LockFeature.fromCursor(cursor);
		cursor.close();
		return features;
	}

	/**
	 * Retrieve the device mobile private key
	 *
	 * @return the private key in bytes ( null if none found )
	 */
	@Override
	public byte[] getMobileDevicePrivateEncryptionKey() {
		String[] columns = {"PrivateKey"};
		// Only the first Certificates row is read. Stored values are Base64 text, decoded with
		// DEFAULT flags.
		Cursor cursor = database.query("Certificates", columns, null);

		byte[] key = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				key = Base64.decode(cursor.getString(cursor.getColumnIndex("PrivateKey")), Base64.DEFAULT);
			}
			cursor.close();
		}
		return key;
	}

	/**
	 * Retrieve the device signed public certificate
	 *
	 * @return the public certificate in bytes ( null if none found )
	 */
	@Override
	public byte[] getMobileDevicePublicCertificate() {
		String[] columns = {"SignedPublicCertificate"};
		Cursor cursor = database.query("Certificates", columns, null);

		byte[] key = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				key = Base64.decode(cursor.getString(cursor.getColumnIndex("SignedPublicCertificate")), Base64.DEFAULT);
			}
			cursor.close();
		}
		return key;
	}

	/**
	 * Retrieve the device ID for registered device
	 *
	 * @return the device UUID ( null if none found )
	 */
	@Override
	public UUID getMobileDeviceUUID() {
		String[] columns = {"UUID"};
		Cursor cursor = database.query("Certificates", columns, null);

		UUID deviceUUID = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A malformed stored UUID string makes UUID.fromString throw
				// IllegalArgumentException.
				deviceUUID = UUID.fromString(cursor.getString(cursor.getColumnIndex("UUID")));
			}
			cursor.close();
		}
		return deviceUUID;
	}

	/**
	 * Returns the permission certificate for the supplied UniKey device.
	 *
	 * @param deviceId the lock id
	 * @return the permission certificate
	 */
	@Override
	public PermissionCertificate getPermissionCertificateForUniKeyDevice(UUID deviceId) {
		String[] columns = {"lock_id", "certificate"};
		Cursor cursor = database.query("Devices", columns, "lock_id='" + deviceId.toString() + "'");

		byte[] permissionCertificate = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A certificate object is always returned. When the cursor is null or no row
				// matches, it wraps null, and a warning is logged for the no-row case.
				permissionCertificate = Base64.decode(cursor.getString(cursor.getColumnIndex("certificate")), Base64.DEFAULT);
			} else {
				Unilog.w(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "Something went wrong getting the permission certificate!");
			}

			cursor.close();
		}
		return new PermissionCertificate(permissionCertificate);
	}

	/**
	 * Returns the verification token shared between this device and the given hardware.
	 *
	 * @param hardwareId the lock id
	 * @return deviceToHardwareSecret ( null if none found )
	 */
	@Override
	public byte[] getSecretBetweenDeviceAndHardwareEncryptedForHardware(UUID hardwareId) {
		// Requires a device UUID already stored in Certificates. The row must match both the lock
		// and this device.
		UUID deviceUUID = getMobileDeviceUUID();
		if (deviceUUID == null) {
			return null;
		}
		String deviceId = deviceUUID.toString();

		byte[] secretBetweenDeviceAndHardwareEncryptedForHardware = null;
		String[] columns = {"lock_id", "grantee_device_id", "deviceVerificationToken"};
		// SQLite table names ignore case, so "devices" names the same table as "Devices".
		Cursor cursor = database.query("devices", columns, "lock_id='" + hardwareId.toString() + "' AND " + "grantee_device_id='" + deviceId + "'");
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				secretBetweenDeviceAndHardwareEncryptedForHardware = Base64.decode(cursor.getString(cursor.getColumnIndex("deviceVerificationToken")), Base64.DEFAULT);
			}

			cursor.close();
		}

		return secretBetweenDeviceAndHardwareEncryptedForHardware;
	}

	/**
	 * Returns the UniKey Account PermissionId for the specified UniKey Device
	 *
	 * @param deviceId the lock id
	 * @return permissionId
	 */
	@Override
	public String getUniKeyDevicePermissionId(UUID deviceId) {

		String permissionId = null;

		// Get the UniKey Device Permission Id
		LockInterface lock = this.lazyLockManager.get().getLock(deviceId);
		// The lock lookup above runs first, so the LockManager is built even when no account
		// exists.
		Account account = this.accountProvider.getAccount(context);
		if (account == null) {
			return null;
		}
		String userId = account.getUserId();
		// Null when the lock is unknown or the user holds no permission on it.
		if (lock != null) {
			Permission permission = lock.getPermissionForUser(userId);
			if (permission != null) {
				permissionId = permission.getId();
			}
		}
		return permissionId;
	}

}
