package com.nortafen.sdk.commercial;

import android.content.Context;
import android.provider.Settings;

import com.nortafen.sdk.commercial.data.devicecredential.DeviceCredentialSyncedDataStore;
import com.nortafen.sdk.commercial.network.wallet.DeviceCredentialClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceNotificationsClient;
import com.nortafen.sdk.commercial.network.wallet.DeviceRegistrationClient;
import com.nortafen.sdk.commercial.network.wallet.values.Authentication;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredentialCreateRequest;
import com.nortafen.sdk.commercial.network.wallet.values.FcmToken;
import com.nortafen.sdk.commercial.network.wallet.values.PostCredentialsResponse;
import com.nortafen.sdk.commercial.network.wallet.values.PostDeviceResponse;
import com.nortafen.sdk.commercial.persistence.AccountStore;
import com.nortafen.sdk.commercial.usecase.ReconcileCredentials;
import com.nortafen.sdk.common.UniKeyException;
import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.sync.DataEvent;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;
import com.nortafen.sdk.residential.persistence.SharedPreferenceStore;
import com.nortafen.sdk.support.crypto.KeyPairFactory;
import com.nortafen.sdk.support.crypto.KeyBundle;
import com.nortafen.sdk.support.logging.Logs;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit2.HttpException;

/**
 * A notification token that could not be sent yet is kept in tokenStore under TOKEN_KEY until a
 * registration completes.
 */
@Singleton
public class DeviceCredentialService {

    public static final String RECONCILIATION_NOTIFICATION_KEY = "com.nortafen.data";

    private static final String TOKEN_KEY = "token";

    private final DeviceRegistrationClient deviceRegistrationClient;
    private final DeviceCredentialClient deviceCredentialClient;
    private final DeviceNotificationsClient deviceNotificationsClient;
    private final AccountStore accountStore;
    private final DeviceCredentialSyncedDataStore deviceCredentialSyncedDataStore;
    private final UniKeyDatabase uniKeyDatabase;
    private final SharedPreferenceStore tokenStore;
    private final Context context;
    private final ReconcileCredentials reconcileCredentials;

    @Inject
    DeviceCredentialService(DeviceRegistrationClient deviceRegistrationClient,
                            DeviceCredentialClient deviceCredentialClient,
                            DeviceNotificationsClient deviceNotificationsClient,
                            AccountStore accountStore,
                            DeviceCredentialSyncedDataStore deviceCredentialSyncedDataStore,
                            UniKeyDatabase uniKeyDatabase,
                            SharedPreferenceStore tokenStore,
                            Context context,
                            ReconcileCredentials reconcileCredentials) {
        this.deviceRegistrationClient = deviceRegistrationClient;
        this.deviceCredentialClient = deviceCredentialClient;
        this.deviceNotificationsClient = deviceNotificationsClient;
        this.accountStore = accountStore;
        this.deviceCredentialSyncedDataStore = deviceCredentialSyncedDataStore;
        this.uniKeyDatabase = uniKeyDatabase;
        this.tokenStore = tokenStore;
        this.context = context;
        this.reconcileCredentials = reconcileCredentials;
    }

    /**
     * Returns a stream containing the currently registered {@link DeviceCredential}s.
     * <p>
     * To add {@link DeviceCredential}s to the stream, use {@link #registerCredential(String)}.
     *
     * @return an {@link Observable} containing the currently registered {@link DeviceCredential}s.
     */
    public Observable<DataEvent<List<DeviceCredential>>> getCredentials() {
        return deviceCredentialSyncedDataStore.getCredentials();
    }

    /**
     * Whether or not the SDK device has been registered with UniKey servers.
     *
     * @return true if the SDK device has been registered, false otherwise.
     */
    public boolean isDeviceRegistered() {
        return accountStore.hasAccount();
    }

    /**
     * Whether there is a pending FCM token locally that hasn't yet been registered with UniKey.
     *
     * @return Whether or not an FCM token is pending registration.
     */
    public boolean isNotificationTokenRegistrationPending() {
        // Any non-null stored value counts as pending.
        return (tokenStore.getData(TOKEN_KEY) != null);
    }

    /**
     * Reconciles the local set of {@link DeviceCredential}s with the remote set.
     *
     * @return a {@link Completable} that will complete if reconciliation succeeds or error if fails.
     */
    public Completable reconciliationNotificationReceived() {
        Unilog.i(UnikeyLogTags.DATA_STATE, "Refreshing Credentials");
        return reconcileCredentials.invoke();
    }

    /**
     * Registers the provided reg code with the remote set.
     *
     * @param regCode the reg code encoded on the credential.
     * @return a {@link Single} that will emit the registered credential on success, or error if the request fails.
     */
    public Single<PostCredentialsResponse> registerCredential(String regCode) {
        return deviceCredentialClient.postCredentials(new DeviceCredentialCreateRequest(regCode))
                .onErrorResumeNext(this::onRegisterCredentialError);
    }

    /**
     * Registers the device locally against UniKey servers.
     *
     * @return a {@link Completable} that will complete if registration succeeds or error if it failed.
     */
    public Completable registerDevice() {
        // A new key pair is generated on every call. If an account already exists,
        // storeRegisteredDevice keeps the old one and this bundle is dropped.
        KeyBundle keyBundle = KeyPairFactory.generate();

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The stored token is sent only after device creation succeeds. Token errors are logged
        // and swallowed, so the result depends only on the device step.
        return deviceRegistrationClient
                .createDevice(new DeviceRegistrationClient.DeviceRegistrationRequest(
                        keyBundle.getPublicCertificate(),
                        deviceId
                ))
                .doOnSuccess(postDeviceResponse -> storeRegisteredDevice(keyBundle, postDeviceResponse))
                .ignoreElement()
                .andThen(registerStoredNotificationToken()
                        .doOnError(DeviceCredentialService::logNotificationTokenError)
                        .onErrorComplete());
    }

    /**
     * Removes the pending FCM token from storage, to prevent it from being submitted to servers.
     */
    public void removePendingNotificationToken() {
        tokenStore.setData(TOKEN_KEY, null);
    }

    /**
     * Registers a previously stored notification token.
     *
     * @return a {@link Completable} that will complete if the token was registered, or error if it fails.
     */
    public Completable requestNotificationTokenRegistration() {
        if (!isNotificationTokenRegistrationPending()) {
            // Unlike registerStoredNotificationToken, this errors rather than completing when no
            // token is pending.
            return Completable.error(new Exception("No pending token is available for registration"));
        }

        return registerStoredNotificationToken();
    }

    /**
     * Registers the FCM token provided by the caller to UniKey servers. If the device is not registered yet, or the
     * registration fails, the token is stored locally as pending.
     *
     * @param fcmToken The FCM token to register to UniKey servers.
     * @return a {@link Completable} that will complete if registration succeeds or error if it failed.
     */
    public Completable requestNotificationTokenRegistration(String fcmToken) {
        // A failed request stores the token as pending and still passes the error to the caller.
        // Success does not clear an older pending token here.
        if (isDeviceRegistered()) {
            return deviceNotificationsClient.registerFcmToken(
                    new FcmToken(fcmToken))
                    .doOnError(error -> saveNotificationToken(fcmToken, error));
        }

        Unilog.e(UnikeyLogTags.DATA_FAILURE, "You must register device before registering notification tokens.");
        // Without a device the token is only stored and the call completes; registerDevice sends
        // it once the device exists.
        tokenStore.setData(TOKEN_KEY, fcmToken);
        return Completable.complete();
    }

    private SingleSource onRegisterCredentialError(Throwable error) throws Exception {
        return Single.error(handleRegisterCredentialError(error));
    }

    private void onFcmTokenRegistered() throws Exception {
        Unilog.i(UnikeyLogTags.UNIKEY_SDK, "FCM token registration succeeded");
        removePendingNotificationToken();
    }

    private void storeRegisteredDevice(KeyBundle keyBundle, PostDeviceResponse postDeviceResponse) throws Exception {
        // A second registration does not overwrite the stored account or persisted device; the
        // server response is discarded.
        if (isDeviceRegistered()) {
            // Already registered; keep the existing account and device.
            return;
        }

        Authentication authentication = postDeviceResponse.getAuthentication();

        Logs.setUserId(authentication.getId());
        accountStore.store(Account.unsafeCreateAccount("",
                "",
                authentication.getId(),
                authentication.getSharedSecret())
        );

        // The account is stored before the database is initialized and the device persisted.
        uniKeyDatabase.initialize();
        // The certificate signed by the server replaces the local public certificate before the
        // bundle is persisted.
        KeyBundle signedKeyBundle = keyBundle.withSignedPublicCertificate(postDeviceResponse.getSignedCertificate());
        uniKeyDatabase.persistDevice(signedKeyBundle);
    }

    private void saveNotificationToken(String token, Throwable error) throws Exception {
        // Any failure keeps the token as pending, whatever the error.
        tokenStore.setData(TOKEN_KEY, token);
    }

    private static void logNotificationTokenError(Throwable error) throws Exception {
        Unilog.e(UnikeyLogTags.UNIKEY_SDK, "Notification token registration failed");
    }

    private Throwable handleRegisterCredentialError(Throwable throwable) {
        // Only HTTP failures are wrapped in UniKeyException; other errors reach the caller
        // unchanged.
        if (throwable instanceof HttpException) {
            return new UniKeyException((Exception) throwable);
        } else {
            return throwable;
        }
    }

    private Completable registerStoredNotificationToken() {
        String pendingToken = tokenStore.getData(TOKEN_KEY);
        if (pendingToken != null) {
            // The pending token is cleared only on completion, so after an error it stays stored
            // for a later retry.
            return deviceNotificationsClient.registerFcmToken(new FcmToken(pendingToken))
                    .doOnError(Unilog::e)
                    .doOnComplete(this::onFcmTokenRegistered);
        }

        // No token is stored, so there is nothing to register.
        Unilog.w("Call requestNotificationTokenRegistration to register token with UniKey servers");
        // With nothing stored there is no request, and this completes.
        return Completable.complete();
    }
}
