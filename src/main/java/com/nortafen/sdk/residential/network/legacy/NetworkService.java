/*
 * Runs queued intents on a background worker and turns each recognized action string into one
 * authenticated HTTP request, then reports the outcome as local broadcasts inside the app.
 * onHandleIntent hands each intent to a fresh single-thread executor and waits at most 20 seconds.
 * processIntent checks the extras, loads the account, picks a path and HTTP method for the action,
 * runs a UniKeyConnection and sends a success, fail or generic connection-fail broadcast.
 * initialize must run before any intent is handled, because processIntent calls accountProvider
 * without a null check. clear resets connection-level nonces and etags and cancels scheduled jobs.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.app.IntentService;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.Log;
import com.nortafen.sdk.residential.legacy.DefaultRequestConfig;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;
import com.nortafen.sdk.residential.network.legacy.header.AuthenticatedHeaderProvider;
import com.nortafen.sdk.support.crypto.KeyPairFactory;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.util.Assert;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends IntentService {

    /**
     * Action strings are matched against Intent.getAction in processIntent, SUCCESS and FAIL
     * strings become the actions of outgoing broadcasts, and KEY strings name extras. Receivers
     * and senders must use these exact values.
     */
    public static final String USER_GET_PROFILE_ACTION = "com.nortafen.kevo.USER_GET_PROFILE_ACTION";
    public static final String USER_GET_PROFILE_SUCCESS_BROADCAST = "com.nortafen.kevo.USER_GET_PROFILE_SUCCESS_BROADCAST";
    public static final String USER_GET_PROFILE_FAIL_BROADCAST = "com.nortafen.kevo.USER_GET_PROFILE_FAIL_BROADCAST";
    public static final String USER_ID_KEY = "com.nortafen.kevo.USER_ID_KEY";
    public static final String LOCK_ID_KEY = "com.nortafen.kevo.LOCK_ID_KEY";
    public static final String LOCK_PERMISSION_ID_KEY = "com.nortafen.kevo.LOCK_PERMISSION_ID_KEY";
    public static final String LOCK_STATUS_KEY = "com.nortafen.kevo.LOCK_STATUS_KEY";
    public static final String LOCK_STATUS_CHANGE_ACTION = "com.nortafen.kevo.LOCK_STATUS_CHANGE_ACTION";
    public static final String LOCK_STATUS_CHANGE_SUCCESS_BROADCAST = "com.nortafen.kevo.LOCK_STATUS_CHANGE_SUCCESS_BROADCAST";
    public static final String LOCK_STATUS_CHANGE_FAIL_BROADCAST = "com.nortafen.kevo.LOCK_STATUS_CHANGE_FAIL_BROADCAST";
    public static final String USER_WEBTOKEN_KEY = "com.nortafen.kevo.USER_WEBTOKEN_KEY";
    public static final String USER_WEBTOKEN_ID_KEY = "com.nortafen.kevo.USER_WEBTOKEN_ID_KEY";
    public static final String USER_GET_WEBTOKEN_ACTION = "com.nortafen.kevo.USER_GET_WEBTOKEN_ACTION";
    public static final String USER_GET_WEBTOKEN_SUCCESS_BROADCAST = "com.nortafen.kevo.USER_GET_WEBTOKEN_SUCCESS_BROADCAST";
    public static final String USER_GET_WEBTOKEN_FAIL_BROADCAST = "com.nortafen.kevo.USER_GET_WEBTOKEN_FAIL_BROADCAST";
    public static final String CONNECTION_FAIL_BROADCAST = "com.nortafen.kevo.CONNECTION_FAIL_BROADCAST";
    public static final String TARGET = "com.nortafen.kevo.NetworkService.TARGET";
    @Deprecated
    public static final String LOCK_EVENT = "com.nortafen.kevo.LOCK_EVENT";
    public static final String LOCK_UPGRADE_STATUS_KEY = "com.nortafen.kevo.LOCK_UPGRADE_STATUS";
    public static final String LOCK_VERSION_KEY = "com.nortafen.kevo.LOCK_VERSION_KEY";
    public static final String BROADCAST_WHEN_FINISHED_KEY = "com.nortafen.kevo.BROADCAST_WHEN_FINISHED_KEY";
    public static final String USER_PUT_ADVERTISING_ERROR_ACTION = "com.nortafen.kevo.USER_PUT_ADVERTISING_ERROR_ACTION";
    public static final String ADVERTISING_ERROR_KEY = "com.nortafen.kevo.ADVERTISING_ERROR_KEY";
    /**
     * The value uses HISTORY wording while the constant name says EVENTS; the string value is what
     * gets matched.
     */
    public static final String USER_GET_LOCK_EVENTS_ACTION = "com.nortafen.kevo.USER_GET_LOCK_HISTORY_ACTION";
    public static final String USER_GET_LOCK_EVENTS_SUCCESS_BROADCAST = "com.nortafen.kevo.USER_GET_LOCK_HISTORY_SUCCESS_BROADCAST";
    public static final String USER_GET_LOCK_EVENTS_FAIL_BROADCAST = "com.nortafen.kevo.USER_GET_LOCK_HISTORY_FAIL_BROADCAST";
    public static final String LOCK_EVENT_KEY = "com.nortafen.kevo.LOCK_EVENT_KEY";
    public static final String USER_RESEND_EMAIL_CONFIRMATION_ACTION =
            "com.nortafen.kevo.USER_RESEND_EMAIL_CONFIRMATION_ACTION";
    public static final String USER_RESEND_EMAIL_CONFIRMATION_SUCCESS_BROADCAST =
            "com.nortafen.kevo.USER_RESEND_EMAIL_CONFIRMATION_SUCCESS_BROADCAST";
    public static final String USER_RESEND_EMAIL_CONFIRMATION_FAIL_BROADCAST =
            "com.nortafen.kevo.USER_RESEND_EMAIL_CONFIRMATION_FAIL_BROADCAST";
    public static final String USER_GET_SECURITY_QUESTIONS_ACTION =
            "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_ACTION";
    public static final String USER_GET_SECURITY_QUESTIONS_SUCCESS_BROADCAST =
            "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_SUCCESS_BROADCAST";
    public static final String USER_GET_SECURITY_QUESTIONS_FAIL_BROADCAST =
            "com.nortafen.kevo.USER_GET_SECURITY_QUESTIONS_FAIL_BROADCAST";
    public static final String USER_SECURITY_QUESTIONS_KEY = "com.nortafen.kevo.USER_SECURITY_QUESTIONS_KEY";
    public static final String LOCK_NONCE = "com.nortafen.kevo.LOCK_NONCE";
    public static final String RPU_COMMAND_ID_KEY = "com.nortafen.kevo.RPU_COMMAND_ID_KEY";
    public static final String RPU_STATUS_KEY = "com.nortafen.kevo.RPU_STATUS_KEY";
    public static final String USER_POST_SECURITY_QUESTIONS_ACTION =
            "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_ACTION";
    public static final String USER_POST_SECURITY_QUESTIONS_SUCCESS_BROADCAST =
            "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_SUCCESS_BROADCAST";
    public static final String USER_POST_SECURITY_QUESTIONS_FAIL_BROADCAST =
            "com.nortafen.kevo.USER_POST_SECURITY_QUESTIONS_FAIL_BROADCAST";
    public static final String EVENT_PAGE_NUMBER = "com.nortafen.kevo.EVENT_PAGE_NUMBER";
    public static final String BROADCAST_RPU_COMMAND_STATUS_UPDATE =
            "com.nortafen.kevo.RPU_COMMAND_STATUS_UPDATE_BROADCAST";
    public static final String JOB_ID_KEY = "com.nortafen.kevo.JOB_ID_KEY";
    public static final String ACTION_ID_KEY = "com.nortafen.kevo.ACTION_ID_KEY";
    public static final String PROCESSED_ACTION_BROADCAST = "com.nortafen.kevo.PROCESSED_ACTION_BROADCAST";
    public static final String LOCK_EVENT_TIME_KEY = "com.nortafen.kevo.LOCK_EVENT_TIME_KEY";
    public static final String LOCK_EVENT_TIME_ZONE_OFFSET = "com.nortafen.kevo.LOCK_EVENT_TIMEZONE_OFFEST";
    public static final String LOCK_BATTERY_KEY = "com.nortafen.kevo.LOCK_BATTERY_KEY";
    public static final String LOCK_HARDWARE_CERT_KEY = "com.nortafen.kevo.LOCK_HARDWARE_CERT_KEY";
    public static final String LOCK_CHALLENGE_CERT_KEY = "com.nortafen.kevo.LOCK_CHALLENGE_CERT_KEY";
    public static final String LOCK_DEVICE_CERT_KEY = "com.nortafen.kevo.LOCK_DEVICE_CERT_KEY";
    public static final String LOCK_SESSION_CERT_KEY = "com.nortafen.kevo.LOCK_SESSION_CERT_KEY";
    public static final String LOCK_FIRMWARE_IMAGE_KEY = "com.nortafen.kevo.LOCK_FIRMWARE_IMAGE_KEY";
    public static final String LOCK_FIRMWARE_HEADER_KEY = "com.nortafen.kevo.LOCK_FIRMWARE_HEADER_KEY";
    public static final String LOCK_ZIP_CODE_KEY = "com.nortafen.kevo.LOCK_ZIP_CODE_KEY";
    /**
     * These three statics are shared by every instance and stay null until initialize sets them;
     * persister may legitimately stay null.
     */
    private static DefaultRequestConfig requestConfig;
    private static AccountProvider accountProvider;
    private static Persister persister;
    // Actions that cannot be processed without intent extras
    private static final List<String> extrasRequiredActions = Arrays.asList(
            USER_PUT_ADVERTISING_ERROR_ACTION,
            LOCK_STATUS_CHANGE_ACTION,
            USER_RESEND_EMAIL_CONFIRMATION_ACTION,
            USER_GET_PROFILE_ACTION,
            USER_GET_LOCK_EVENTS_ACTION,
            USER_POST_SECURITY_QUESTIONS_ACTION);
    /**
     * Set from the JOB_ID_KEY extra or a random value at the start of each processIntent. It is an
     * instance field, so an intent without extras keeps the previous intent's id: after an intent
     * carrying job id 5, a following extras-less intent still sees 5, and because 5 is not
     * negative no new random id is drawn.
     */
    public int mCurrentJobId = -1;

    public NetworkService() {
        super("NetworkService");
        // With redelivery off, an intent whose processing is cut short by the process being killed
        // is dropped rather than delivered again after a restart.
        this.setIntentRedelivery(false);
    }

    /**
     * The response's "token" field is Base64 ciphertext, decrypted with the Base64-decoded auth
     * token as the key, then re-encoded with NO_WRAP so the extra is one line without a trailing
     * newline. A missing "token" or "tokenId" field throws JSONException, which the caller's catch
     * turns into a connection-fail broadcast. Base64.decode throws IllegalArgumentException on
     * malformed input; processIntent does not catch that, so it surfaces through the Future in
     * onHandleIntent, which also sends the connection-fail broadcast.
     */
    private Intent buildWebTokenIntent(UniKeyConnection webTokenConnection, String authToken)
            throws JSONException {
        JSONObject response = webTokenConnection.getResponse();
        byte[] key = Base64.decode(authToken, Base64.DEFAULT);

        byte[] encToken = Base64.decode(response.getString("token"), Base64.DEFAULT);
        byte[] token = KeyPairFactory.decrypt(encToken, key);
        String tokenString = Base64.encodeToString(token, 0, token.length, Base64.NO_WRAP);
        String id = response.getString("tokenId");

        Intent result = new Intent(USER_GET_WEBTOKEN_SUCCESS_BROADCAST);
        result.putExtra(USER_WEBTOKEN_KEY, tokenString);
        result.putExtra(USER_WEBTOKEN_ID_KEY, id);
        return result;
    }

    /**
     * Handles exactly one intent per call, on the executor thread. Early returns for bad arguments
     * or a missing account skip the final PROCESSED_ACTION_BROADCAST; every other path, including
     * caught exceptions and unrecognized actions, reaches it when the caller asked for it.
     */
    private void processIntent(Intent incomingData) {
        String action = incomingData.getAction();
        Bundle data = incomingData.getExtras();
        // Without extras the job id keeps its previous value, which may be the -1 default or an
        // earlier intent's id.
        if (data != null) {
            mCurrentJobId = data.getInt(JOB_ID_KEY, -1);
        }

        if (mCurrentJobId < 0) {
            SecureRandom r = new SecureRandom();
            mCurrentJobId = r.nextInt();
        }

        // A null action is always rejected. A null extras bundle is rejected only for actions
        // listed in extrasRequiredActions, so the web-token and security-question fetches still
        // run without extras. No broadcast of any kind is sent on this path.
        if (action == null || (data == null && requiresExtras(action))) {
            String message = "Illegal arguments for: " + incomingData;
            Assert.never(new IllegalArgumentException(message));
            Unilog.d(message);
            return;
        }

        Log.verbose("Action Received: " + action);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        UniKeyConnection connection = null;
        // Read before the try block, because the web-token branch reassigns incomingData to the
        // outgoing broadcast intent and the original flag would otherwise be lost.
        boolean broadcast = incomingData.getBooleanExtra(BROADCAST_WHEN_FINISHED_KEY, false);

        AuthenticatedHeaderProvider headerProvider = new AuthenticatedHeaderProvider(
                accountProvider, this.getApplicationContext());
        try {
            // A null account returns early with only the generic failure broadcast; the finally
            // block still runs but has no connection to close.
            Account account = accountProvider.getAccount(this);
            if (account == null) {
                Unilog.w(UnikeyLogTags.DATA_FAILURE, "Failed to get account information");
                broadcastConnectionFail(incomingData);
                return;
            }

            // POSTs an empty body to the account's Tokens collection. The account's auth token is
            // used twice: by the header provider for authentication and here as the key that
            // decrypts the returned token.
            if (action.equals(USER_GET_WEBTOKEN_ACTION)) {
                final String key = account.getAuthToken();
                final String authId = account.getAuthId();
                String target = "/Authentications/" + authId + "/Tokens";
                UniKeyConnection webTokenConnection = new UniKeyConnection(this, target, "",
                        UniKeyConnection.HTTP_REQUEST_POST, headerProvider, requestConfig);
                connection = webTokenConnection;
                if (webTokenConnection.connect()) {
                    // If buildWebTokenIntent throws, this assignment never happens and
                    // incomingData still holds the original request when the catch block uses it.
                    incomingData = buildWebTokenIntent(webTokenConnection, key);
                } else {
                    incomingData = new Intent(USER_GET_WEBTOKEN_FAIL_BROADCAST);
                }
                lbm.sendBroadcast(incomingData);
            } else if (action.equals(USER_PUT_ADVERTISING_ERROR_ACTION)) {
                // getInt returns 0 when the key is absent, so a missing error code is reported as
                // "0". The number is placed into the JSON body by string concatenation.
                int error = data.getInt(ADVERTISING_ERROR_KEY);
                final String userId = account.getUserId();
                String errorData = "{ \"attributes\":[{ \"event\":\"AndroidDiagnostics\", \"attribute\":\"AdvertisementError\", \"attributeValue\":\"" + error + "\" }]}";
                String target = "/Users/" + userId;
                UniKeyConnection advertisingConnection = new UniKeyConnection(this, target, errorData,
                        UniKeyConnection.HTTP_REQUEST_PUT, headerProvider, requestConfig);
                connection = advertisingConnection;
                // The connect result is not checked and no success or fail broadcast exists for
                // this action; the only possible signal is the optional
                // PROCESSED_ACTION_BROADCAST.
                advertisingConnection.connect();
            } else if (action.equals(LOCK_STATUS_CHANGE_ACTION)) {
                // A missing lock id or permission id becomes the text "null" in the path, because
                // string concatenation prints null references that way.
                final UUID lockId = (UUID) data.getSerializable(LOCK_ID_KEY);
                final String permissionId = data.getString(LOCK_PERMISSION_ID_KEY);
                final String status = data.getString(LOCK_STATUS_KEY);
                String putData = "{ \"status\":\"" + status + "\" }";

                String target = "/Locks/" + lockId + "/Permissions/" + permissionId;
                UniKeyConnection lockStateChangeConnection = new UniKeyConnection(this, target,
                        putData, UniKeyConnection.HTTP_REQUEST_PUT, headerProvider, requestConfig);
                connection = lockStateChangeConnection;
                // Create the intent and pass the status change intent through
                Intent broadcastIntent = new Intent(incomingData);
                if (lockStateChangeConnection.connect()) {
                    broadcastIntent.setAction(LOCK_STATUS_CHANGE_SUCCESS_BROADCAST);
                } else {
                    broadcastIntent.setAction(LOCK_STATUS_CHANGE_FAIL_BROADCAST);
                }
                if (persister != null) {
                    // Runs after either outcome, so the persister receives getResponse even when
                    // connect returned false. The boolean argument is passed as false on this
                    // path.
                    persister.persistLock(this, lockStateChangeConnection.getResponse(), false);
                }
                lbm.sendBroadcast(broadcastIntent);
            } else if (action.equals(USER_RESEND_EMAIL_CONFIRMATION_ACTION)) {
                // The user id comes from the intent extras here, unlike the advertising-error
                // branch, which takes it from the account.
                final String userId = data.getString(USER_ID_KEY);
                String actionData = "{ \"action\":\"Confirm\" }";

                String target = "/Users/" + userId + "/Emails";
                UniKeyConnection emailConfirmationConnection = new UniKeyConnection(this, target,
                        actionData, UniKeyConnection.HTTP_REQUEST_PUT, headerProvider, requestConfig);
                connection = emailConfirmationConnection;
                if (emailConfirmationConnection.connect()) {
                    lbm.sendBroadcast(new Intent(USER_RESEND_EMAIL_CONFIRMATION_SUCCESS_BROADCAST));
                } else {
                    lbm.sendBroadcast(new Intent(USER_RESEND_EMAIL_CONFIRMATION_FAIL_BROADCAST));
                }
            } else if (action.equals(USER_GET_PROFILE_ACTION)) {
                final String userId = data.getString(USER_ID_KEY);

                String target = "/Users/" + userId;
                UniKeyConnection profileConnection = new UniKeyConnection(this, target, "",
                        UniKeyConnection.HTTP_REQUEST_GET, headerProvider, requestConfig);
                connection = profileConnection;
                if (profileConnection.connect()) {
                    JSONObject serverData = profileConnection.getResponse();
                    // Persisting happens before the success broadcast, so the stored profile is
                    // already written by the time receivers are notified. A null persister means
                    // the fetched profile is discarded and only the broadcast is sent.
                    if (persister != null) {
                        persister.persistProfile(this, serverData);
                    }
                    lbm.sendBroadcast(new Intent(USER_GET_PROFILE_SUCCESS_BROADCAST));
                } else {
                    lbm.sendBroadcast(new Intent(USER_GET_PROFILE_FAIL_BROADCAST));
                }
            } else if (action.equalsIgnoreCase(USER_GET_LOCK_EVENTS_ACTION)) {
                final UUID lockId = (UUID) data.getSerializable(LOCK_ID_KEY);
                int pageNumber = data.getInt(EVENT_PAGE_NUMBER);
                // This path uses a lowercase "locks" segment and a page query parameter; a missing
                // page extra makes getInt return 0, so page=0 is requested.
                String target = "/locks/" + lockId + "/Events?page=" + pageNumber;
                UniKeyConnection getLockEventsConnection = new UniKeyConnection(this, target, "",
                        UniKeyConnection.HTTP_REQUEST_GET, headerProvider, requestConfig);
                connection = getLockEventsConnection;
                if (getLockEventsConnection.connect()) {
                    JSONObject serverData = getLockEventsConnection.getResponse();
                    Intent result = new Intent(USER_GET_LOCK_EVENTS_SUCCESS_BROADCAST);
                    result.putExtra(LOCK_EVENT_KEY, serverData.toString());
                    // The lock id is echoed back so a receiver handling several locks can match
                    // each page of events to its lock.
                    result.putExtra(LOCK_ID_KEY, lockId);
                    lbm.sendBroadcast(result);
                } else {
                    lbm.sendBroadcast(new Intent(USER_GET_LOCK_EVENTS_FAIL_BROADCAST));
                }
            } else if (action.equalsIgnoreCase(USER_GET_SECURITY_QUESTIONS_ACTION)) {
                // Needs no extras and no user id, which is why this action is absent from
                // extrasRequiredActions.
                String target = "/SecurityQuestions";
                UniKeyConnection getSecurityQuestionsConnection = new UniKeyConnection(this, target, "",
                        UniKeyConnection.HTTP_REQUEST_GET, headerProvider, requestConfig);
                connection = getSecurityQuestionsConnection;
                if (getSecurityQuestionsConnection.connect()) {
                    JSONObject serverData = getSecurityQuestionsConnection.getResponse();
                    Intent result = new Intent(USER_GET_SECURITY_QUESTIONS_SUCCESS_BROADCAST);
                    result.putExtra(USER_SECURITY_QUESTIONS_KEY, serverData.toString());
                    lbm.sendBroadcast(result);
                } else {
                    lbm.sendBroadcast(new Intent(USER_GET_SECURITY_QUESTIONS_FAIL_BROADCAST));
                }
            } else if (action.equalsIgnoreCase(USER_POST_SECURITY_QUESTIONS_ACTION)) {
                // The answers extra is sent as the raw request body without any checking or
                // wrapping here.
                String answers = data.getString(USER_SECURITY_QUESTIONS_KEY);
                String userId = data.getString(USER_ID_KEY);
                String target = "/Users/" + userId + "/SecurityQuestions";
                UniKeyConnection postSecurityQuestionsConnection =
                        new UniKeyConnection(this, target, answers, UniKeyConnection.HTTP_REQUEST_POST, headerProvider,
                                requestConfig);
                connection = postSecurityQuestionsConnection;
                if (postSecurityQuestionsConnection.connect()) {
                    Intent result = new Intent(USER_POST_SECURITY_QUESTIONS_SUCCESS_BROADCAST);
                    lbm.sendBroadcast(result);
                } else {
                    lbm.sendBroadcast(new Intent(USER_POST_SECURITY_QUESTIONS_FAIL_BROADCAST));
                }
            }
        } catch (JSONException e) {
            // Both handlers send the same generic CONNECTION_FAIL_BROADCAST, so receivers cannot
            // tell a parse failure from an I/O failure; only the log level differs.
            Unilog.e(e);
            broadcastConnectionFail(incomingData);
        } catch (IOException e) {
            Unilog.wtf(e);
            broadcastConnectionFail(incomingData);
        } finally {
            // Closes whichever single connection the chosen branch created, whether that branch
            // succeeded, failed or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // ACTION_ID_KEY is read from the original extras captured at the start. If extras exist
        // but lack the key, getInt returns 0; -1 is sent only when the intent had no extras at
        // all.
        if (broadcast) {
            Intent returnIntent = new Intent(PROCESSED_ACTION_BROADCAST);
            returnIntent.putExtra(ACTION_ID_KEY, data != null ? data.getInt(ACTION_ID_KEY) : -1);
            lbm.sendBroadcast(returnIntent);
        }
    }

    /**
     * Uses exact, case-sensitive equality against the list, so the check depends on the action
     * string matching a constant character for character.
     */
    private boolean requiresExtras(String action) {
        return extrasRequiredActions.stream().anyMatch(action::equals);
    }

    private void runIntent(Intent intent) {
        processIntent(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A new executor per intent gives each request its own thread and a hard 20-second wait. A
        // timeout, an uncaught exception from processIntent wrapped in ExecutionException, or an
        // interrupt all land in the catch block and produce one connection-fail broadcast.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Future<?> task = exec.submit(() -> runIntent(intent));
        try {
            task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.wtf("Network request timed out!", e);
            broadcastConnectionFail(intent);
        }
        // shutdownNow interrupts the worker thread and returns at once without waiting for it, so
        // a request still running after the timeout may finish later and send its own broadcasts.
        exec.shutdownNow();
    }

    @Deprecated()
    private void broadcastConnectionFail(Intent incomingData) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(new Intent(CONNECTION_FAIL_BROADCAST));
    }

    /**
     * Clears the stored nonces and etags and cancels all scheduled jobs.
     *
     * @param applicationContext context
     */
    public static synchronized void clear(Context applicationContext) {
        // The class-level synchronized lock only keeps concurrent clear calls apart; processIntent
        // takes no lock, so a request already running is not paused while nonces and etags are
        // cleared.
        UniKeyConnection.clearNonces();
        UniKeyConnection.clearEtags(applicationContext);
        JobScheduler s =
                (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler.cancelAll cancels every job registered by the calling app, including jobs
        // that other components of the app scheduled.
        s.cancelAll();
    }

    /**
     * @param requestConfig   information about the current client
     * @param accountProvider a strategy class for reading the current account
     * @param persister       Persister object or null if you wish to manage the result yourself.
     */
    @Deprecated()
    public static void initialize(DefaultRequestConfig requestConfig,
                                  AccountProvider accountProvider,
                                  Persister persister) {
        // A later call replaces all three values for intents handled afterwards; an intent already
        // inside processIntent has read some of them and may read the rest after the change.
        NetworkService.requestConfig = requestConfig;
        NetworkService.accountProvider = accountProvider;
        NetworkService.persister = persister;
    }
}
