/*
 * Fetches the signed-in user's keys from the permission service and keeps the last result in
 * memory. retrieveKeys reads the session from the data store, checks it, and sends the stored etag
 * and FCM token with the request. It then converts the response into Key objects, records the new
 * Etag header, and asks the store to persist the response in the background. When there is no new
 * data or the network fails, the keys cached by an earlier call are returned, so a failing first
 * call throws while later failures fall back to the cache.
 */
package com.nortafen.sdk.residential.key;

import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.error.DuplicateException;
import com.nortafen.sdk.residential.error.LimitReachedException;
import com.nortafen.sdk.residential.error.NetworkUnavailableException;
import com.nortafen.sdk.residential.error.NotAuthorizedException;
import com.nortafen.sdk.residential.error.UnknownErrorException;
import com.nortafen.sdk.residential.key.network.LockJsonAdapter;
import com.nortafen.sdk.residential.key.network.MultiLockJson;
import com.nortafen.sdk.residential.key.network.NoNewDataException;
import com.nortafen.sdk.residential.key.network.PermissionClient;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Response;

public class KeyService {
  private final SdkDataStore sdkDataStore;
  private final PermissionClient permissionClient;
  private final LockJsonAdapter lockJsonAdapter = new LockJsonAdapter();

  /**
   * Holds the last successfully adapted key set, and is null until the first successful call.
   */
  private Collection<Key> cachedKeys;
  private String fcmToken;
  /**
   * Holds the Etag header from the last successful response, which is sent on the next request; it
   * is null on the first request.
   */
  private String etag;


  @Inject
  protected KeyService(SdkDataStore store, PermissionClient permissionClient) {
    this.sdkDataStore = store;
    this.permissionClient = permissionClient;
  }

  /**
   * A missing session, a session without a certificate, or a missing client each count as not
   * authorized.
   */
  private void verifyAuthentication(SessionAuthentication sessionAuthentication)
      throws NotAuthorizedException {
    if (sessionAuthentication == null) {
      throw new NotAuthorizedException();
    }
    if (sessionAuthentication.certificate() == null) {
      throw new NotAuthorizedException();
    }
    if (permissionClient == null) {
      throw new NotAuthorizedException();
    }
  }

  public Collection<Key> retrieveKeys(String lockId)
      throws NetworkUnavailableException, UnknownErrorException, NotAuthorizedException {
    // blockingGet holds the calling thread until the store emits the session.
    SessionAuthentication sessionAuthentication =
        sdkDataStore.getSessionAuthentication().blockingGet();

    verifyAuthentication(sessionAuthentication);

    Call<MultiLockJson> call =
        permissionClient.getPermissions(etag, fcmToken, lockId, sessionAuthentication.userId());

    try {
      Response<MultiLockJson> response = call.execute();
      // The cache and etag are replaced only after adaptation succeeds, so if the adapter throws,
      // both keep their values from the previous call.
      cachedKeys = lockJsonAdapter.adaptMultiLockResponse(sessionAuthentication, response);
      this.etag = response.headers().get("Etag");

      // The outcome of persisting is only logged, so a storage error does not change the returned
      // keys, and the subscription is not kept.
      sdkDataStore.getStoreKeysCompletable(response).subscribe(new CompletableObserver() {
        @Override
        public void onSubscribe(Disposable d) {
          Unilog.i("Storing keys from network response");
        }

        @Override
        public void onComplete() {
          Unilog.i("Successfully stored keys");
        }

        @Override
        public void onError(Throwable e) {
          Unilog.e(e);
        }
      });

      // Callers get a read-only view of the cached collection.
      return Collections.unmodifiableCollection(cachedKeys);
    } catch (NoNewDataException e) {
      // With no new data the earlier key set is returned; if no call has succeeded yet there is
      // nothing to return, so the error surfaces instead.
      if (cachedKeys == null) {
        throw new UnknownErrorException();
      }

      return Collections.unmodifiableCollection(cachedKeys);
    } catch (DuplicateException | LimitReachedException e) {
      throw new UnknownErrorException();
    } catch (IOException e) {
      // An IO failure falls back to the cached keys, and it surfaces as
      // NetworkUnavailableException only when there is no cache yet.
      if (cachedKeys == null) {
        throw new NetworkUnavailableException(e);
      }

      return Collections.unmodifiableCollection(cachedKeys);
    }

  }



  /**
   * The token is sent with every later retrieveKeys request, and null is passed through unchanged.
   */
  public void setFCMToken(String fcmToken) {
    this.fcmToken = fcmToken;
  }
}
