/*
 * Signs users in and registers new accounts through a remote user client, then keeps the resulting
 * session in a clearable store. login and register check their arguments immediately and return a
 * Completable that does nothing until subscribed; its work runs on the I/O scheduler and its
 * outcome arrives on the Android main thread. Each attempt creates a fresh key bundle, sends its
 * public certificate with the request, and adapts the response, the bundle and the email into a
 * SessionAuthentication. Login also tags logs with the user id and initializes the database once
 * the session is stored. logout clears the store.
 */
package com.nortafen.sdk.residential.auth;

import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJson;
import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJsonAdapter;
import com.nortafen.sdk.residential.auth.network.LoginRequestJson;
import com.nortafen.sdk.residential.auth.network.ProfileJson;
import com.nortafen.sdk.residential.auth.network.RegisterRequestJson;
import com.nortafen.sdk.residential.auth.network.UserClient;
import com.nortafen.sdk.residential.error.DuplicateException;
import com.nortafen.sdk.residential.error.NetworkUnavailableException;
import com.nortafen.sdk.residential.error.UnknownErrorException;
import com.nortafen.sdk.support.crypto.KeyBundle;
import com.nortafen.sdk.support.crypto.KeyPairFactory;
import com.nortafen.sdk.support.logging.Logs;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

public class AuthenticationService {

    private final UserClient userClient;
    private final ClearableDataStore<SessionAuthentication> sessionStore;
    private final UniKeyDatabase database;

    /**
     * Sent with every login and register request. It is injected from the value qualified as
     * "deviceName".
     */
    private String deviceName;

    @Inject
    protected AuthenticationService(final UserClient userClient,
                                    final @Named("deviceName") String deviceName,
                                    final ClearableDataStore<SessionAuthentication> sessionStore,
                                    final UniKeyDatabase database) {

        this.userClient = userClient;
        this.deviceName = deviceName;
        this.sessionStore = sessionStore;
        this.database = database;
    }

    /**
     * Runs before any Completable is built, so a missing client surfaces to the caller
     * synchronously as an IllegalStateException with no message, not through onError.
     */
    private void requireClient() throws IllegalStateException {
        if (this.userClient == null) {
            throw new IllegalStateException();
        }
    }

    // Force the database to be created.
    private void initializeDatabase(CompletableEmitter e) throws Exception {
        // The emitter completes only after initialize() returns, so a login subscriber sees
        // completion only once the database exists.
        database.initialize();
        e.onComplete();
    }

    private void performRegister(final String email, final String password, final UserProfile userProfile, final CompletableEmitter completableEmitter) throws Exception {
        // A new key bundle is made for every attempt. The same bundle is handed to the adapter, so
        // the stored session carries the bundle whose public certificate was sent.
        final KeyBundle certificate = KeyPairFactory.createKeyBundle();
        final RegisterRequestJson request = RegisterRequestJson.create(email,
                password,
                deviceName,
                certificate.getPublicCertificate(),
                ProfileJson.create(userProfile.firstname(), userProfile.lastname()));

        try {
            // execute() is a blocking Retrofit call; it runs off the main thread because register
            // subscribes on the I/O scheduler. A DuplicateException from the adapter is not caught
            // here, so it leaves the lambda and Completable.create reports it through onError.
            final retrofit2.Response<AuthenticationResponseJson> response = userClient.register(request).execute();
            final SessionAuthentication session = new AuthenticationResponseJsonAdapter().adapt(response, certificate, email);
            // Completion is signalled only once the store finishes; a store failure goes to the
            // caller's onError.
            sessionStore.store(session).subscribe(
                    completableEmitter::onComplete,
                    completableEmitter::onError);

        } catch (IOException e) {
            // Only IOException from the network call is wrapped as NetworkUnavailableException.
            // Other exceptions are thrown out of the lambda and reach the subscriber's onError
            // unchanged.
            completableEmitter.onError(new NetworkUnavailableException(e));
        }
    }

    private void performLogin(final String email, final String password, CompletableEmitter e) throws Exception {
        final KeyBundle certificate = KeyPairFactory.createKeyBundle();
        final LoginRequestJson requestJson = LoginRequestJson.create(email, password, deviceName, certificate.getPublicCertificate());
        try {
            retrofit2.Response<AuthenticationResponseJson> res = userClient.login(requestJson).execute();
            final SessionAuthentication session = new AuthenticationResponseJsonAdapter().adapt(res, certificate, email);

            // Logs are tagged before the store runs, so they carry the user id even if storing the
            // session then fails.
            Logs.setUserId(session.userId());

            sessionStore.store(session).subscribe(
                    // initialize the database once the session is stored
                    () -> initializeDatabase(e),
                    e::onError);
        } catch (IOException ioe) {
            e.onError(new NetworkUnavailableException(ioe));
        } catch (DuplicateException duplicateException) {
            // A duplicate error on login is reported as an unknown error.
            e.onError(new UnknownErrorException());
        }
    }

    public SessionAuthentication getSessionAuthentication() {
        // Blocks the calling thread until the store's source yields a value.
        return sessionStore.get().blockingGet();
    }


    public Completable login(String email, String password) {
        Objects.requireNonNull(email);
        Objects.requireNonNull(password);
        requireClient();
        // The null and client checks above run at call time and throw directly. Only failures from
        // the network, the adapter, the store or database initialization arrive through the
        // returned Completable.
        return Completable.create(c -> performLogin(email, password, c))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void logout() {
        requireClient();
        // Clears only the stored session; the database is not touched here.
        sessionStore.clear();
    }

    public Completable register(String email, String password, UserProfile userProfile) {

        Objects.requireNonNull(email);
        Objects.requireNonNull(password);
        Objects.requireNonNull(userProfile);
        requireClient();

        return Completable.create(c -> performRegister(email, password, userProfile, c))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


}
