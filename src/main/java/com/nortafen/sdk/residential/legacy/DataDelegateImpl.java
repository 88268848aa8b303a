/*
 * Serves the lock protocol's data needs: firmware upgrade bytes, pending settings, the server's
 * public certificate and timing certificates, and lock permission verification. Firmware data
 * arrives through a local broadcast receiver and stays in fields until it is replaced or cleared.
 * init() registers that receiver and the verification receiver. The constructor hooks the
 * time-sync and lock-history services to the shared callback manager, and verifyLockPermission
 * sends a network request and hands its callback to that same manager.
 */
package com.nortafen.sdk.residential.legacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.residential.GetFirmwareBroadcastReceiver;
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.LockHistoryService;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.network.legacy.NetworkManager;
import com.nortafen.sdk.residential.persistence.LockManager;
import com.nortafen.sdk.residential.persistence.PersistenceDataDelegate;
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.protocol.callback.LockVerifyPermissionCallback;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings;

import dagger.Lazy;

import io.reactivex.Maybe;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the firmware upgrade data, pending settings and server certificates used by the protocol,
 * and forwards lock permission verification to the network.
 */
@Singleton
public class DataDelegateImpl extends PersistenceDataDelegate implements DataDelegate {

  private final Database database;

  /**
   * These stay null until a firmware broadcast with extras arrives, and return to null when one
   * arrives without extras.
   */
  @Nullable private byte[] upgradeHeader;
  @Nullable private byte[] upgradeImage;
  @Nullable private String upgradeVersion;
  /**
   * Null until makeNewPendingSettings is first called.
   */
  @Nullable private PendingSettings pendingSettings;

  private final LocalBroadcastManager localBroadcastManager;
  private final UniKeyProtocolCallbackManager callbackManager;
  private final GetFirmwareBroadcastReceiver firmwareReceiver;
  private final ServerVerificationBroadcastReceiver verificationReceiver;
  private final TimeSyncService timeSyncService;
  private final UniKeyCertificateStore certificateStore;

  @Inject
  public DataDelegateImpl(Context context,
                          UniKeyProtocolCallbackManager callbackManager,
                          AccountProvider accountProvider,
                          LocalBroadcastManager localBroadcastManager,
                          TimeSyncService timeSyncService,
                          LockHistoryService lockHistoryService,
                          UniKeyCertificateStore certificateStore,
                          Database database,
                          Lazy<LockManager> lockManagerLazy) {
    // Parent setup runs first. The context that verifyLockPermission uses comes from the parent.
    super(context, accountProvider, lockManagerLazy, database);

    // The method reference ties incoming firmware data to this instance's fields. init() registers
    // the receiver with the local broadcast manager.
    this.firmwareReceiver = new GetFirmwareBroadcastReceiver(this::onFirmwareUpgradeData);
    this.localBroadcastManager = localBroadcastManager;
    this.timeSyncService = timeSyncService;
    this.callbackManager = callbackManager;
    this.certificateStore = certificateStore;
    this.database = database;
    // Both services are hooked to the callback manager here, during construction, before init()
    // runs.
    timeSyncService.initializeTimeSync(callbackManager);
    lockHistoryService.initializeLockHistory(callbackManager);
    this.verificationReceiver = new ServerVerificationBroadcastReceiver(callbackManager);
  }

  private void clearUpgradeData() {
    this.upgradeHeader = null;
    this.upgradeImage = null;
    this.upgradeVersion = null;
  }

  /**
   * A null bundle clears header, image and version together, so the three are replaced or cleared
   * as a set.
   */
  private void onFirmwareUpgradeData(@Nullable Bundle extras) {
    Unilog.v("Received firmware upgrade data");
    if (extras == null) {
      clearUpgradeData();
    } else {
      storeUpgradeData(extras);
    }
  }

  /**
   * Header and image arrive as Base64 text in the bundle and are decoded to bytes here. The
   * version string is kept as it is.
   */
  private void storeUpgradeData(Bundle extras) {
    String upgradeHeader = extras.getString("com.nortafen.kevo.LOCK_FIRMWARE_HEADER_KEY");
    String upgradeImage = extras.getString("com.nortafen.kevo.LOCK_FIRMWARE_IMAGE_KEY");
    this.upgradeHeader = Base64.decode(upgradeHeader, Base64.DEFAULT);
    this.upgradeImage = Base64.decode(upgradeImage, Base64.DEFAULT);
    Unilog.v("Setting upgrade data in data delegate");
    this.upgradeVersion = extras.getString("com.nortafen.kevo.LOCK_VERSION_KEY");
  }

  @Nullable
  @Override
  public PendingSettings getPendingSettings() {
    return pendingSettings;
  }

  @Override
  public Maybe<List<String>> getServerTimingInfoCertMaybe() {
    return timeSyncService.getServerTimingInfoCertMaybe();
  }

  @Override
  public int getUPCFirmwareChunkSize() {
    // A fixed constant that does not depend on the lock or the image.
    return 900;
  }

  @Nullable
  @Override
  public byte[] getUpgradeHeader() {
    return this.upgradeHeader;
  }

  @Nullable
  @Override
  public byte[] getUpgradeImage() {
    return this.upgradeImage;
  }

  @Nullable
  @Override
  public String getUpgradeVersion() {
    return this.upgradeVersion;
  }

  @Override
  public byte[] getWebServerPublicCert() {
    // Decodes the stored Base64 certificate on each call, so every caller gets a new byte array.
    return Base64
        .decode(certificateStore.getServerPublicCertificate(), Base64.DEFAULT);
  }

  @Override
  public void init() {
    // Parent initialization runs before the database is initialized and before the two receivers
    // are registered.
    super.init();

    database.initialize();

    verificationReceiver.register(localBroadcastManager);
    firmwareReceiver.register(localBroadcastManager);
  }

  /**
   * Replaces any earlier settings object, and getPendingSettings returns the new one from then on.
   */
  public PendingSettings makeNewPendingSettings() {
    pendingSettings = new PendingSettings();
    return pendingSettings;
  }

  @Override
  public void verifyLockPermission(UUID hardwareId,
                                   String permissionId,
                                   byte[] lockPermissionResponse,
                                   LockVerifyPermissionCallback callback) {
    // NO_WRAP keeps the Base64 text on one line with no line breaks.
    java.lang.String encodedPermissionResponse =
        Base64.encodeToString(lockPermissionResponse, 0, lockPermissionResponse.length,
            Base64.NO_WRAP);

    // The request is sent first, and the callback is added to the callback manager afterwards.
    NetworkManager.sendRequest(context,
        new KevoLockVerifyPermissionRequest(hardwareId, permissionId, encodedPermissionResponse));

    callbackManager.addCallback(callback);
  }

}
